package synero.conf;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.joda.time.MutableDateTime;

import qml.ext.Time;

public class SchedulingInfo extends ConfigInfo {

	private ArrayList scheduledDays = new ArrayList();
	private Time startTime;
	private Time endTime;
	private String frequency;
	
	public SchedulingInfo() {
		Random rand = new Random(System.currentTimeMillis());
		startTime = new Time(7, rand.nextInt(60));
		endTime = new Time(17, rand.nextInt(60));
	}

	public boolean validate() {
		if (startTime == null || endTime == null || frequency == null) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * @return Returns the scheduledDays.
	 */
	public ArrayList getScheduledDays() {
		return scheduledDays;
	}

	/**
	 * @param newVal The scheduledDays to set.
	 */
	public void setScheduledDays(ArrayList newVal) {
		scheduledDays = newVal;
	}

	public void addScheduledDay(String day) {
		scheduledDays.add(day);
	}
	public void clearScheduledDays() {
		scheduledDays.clear();
	}

	/**
	 * @return Returns the startTime.
	 */
	public Time getStartTime() {
		return startTime;
	}

	/**
	 * @param newVal The startTime to set.
	 */
	public void setStartTime(Time newVal) {
		startTime = newVal;
	}

	/**
	 * @return Returns the endTime.
	 */
	public Time getEndTime() {
		return endTime;
	}

	/**
	 * @param newVal The endTime to set.
	 */
	public void setEndTime(Time newVal) {
		endTime = newVal;
	}

	/**
	 * @return Returns the frequency.
	 */
	public String getFrequency() {
		return frequency;
	}

	/**
	 * @param newVal The frequency to set.
	 */
	public void setFrequency(String newVal) {
		frequency = newVal;
	}
	
	/**
	 * 
	 * @return the next scheduled time
	 */
	public Date getNextScheduledTime() {
		DateTime now = new DateTime();
		Minutes freMinutes = Minutes.minutes(Frequency2Minutes(getFrequency()));
		DateTime startToday = getStartTime().getDateTimeToday();
		DateTime endToday = getEndTime().getDateTimeToday();
		MutableDateTime ret;
		// Days are stored by their English names, as the Scheduling tab labels them.
		boolean ticked = scheduledDays.contains(now.dayOfWeek().getAsText(Locale.ENGLISH));
		// The next frequency step from the start time that is not before now.
		MutableDateTime step = new MutableDateTime(startToday);
		do {
			step.add(freMinutes);
		} while(step.isBefore(now));

		if (ticked && startToday.isAfter(now)) {
			ret = new MutableDateTime(startToday);
		} else if (!ticked || !endToday.minusMinutes(1).isAfter(step)) {
			// The first ticked day after today, once today's steps have passed the end time; a
			// week on when none is ticked.
			ret = new MutableDateTime(now);
			int i = 0;
			do {
				ret.addDays(1);
			} while (++i < 7 && !scheduledDays.contains(ret.dayOfWeek().getAsText(Locale.ENGLISH)));
			ret = new MutableDateTime(ret.getYear(), ret.getMonthOfYear(), ret.getDayOfMonth(), getStartTime().getHour(), getStartTime().getMinute(), 0, 0);
		} else {
			ret = step;
		}
		
		return ret.toDate();
	}

	private int Frequency2Minutes(String frequency) {
		String fre = frequency.trim().toUpperCase();
		int minutes = 0;
		Pattern p = Pattern.compile("(^\\d+).*");
		Matcher m = p.matcher(fre);
		if (!m.matches()) {
			throw new Error(new StringBuffer("Invalid frequency (").append(frequency).append(").").toString());
		} else {
			if (fre.indexOf("MINUTE") != -1) {
				minutes = Integer.parseInt(m.group(1));
			} else if (fre.indexOf("HOUR") != -1) {
				minutes = Integer.parseInt(m.group(1)) * 60;
			} else {
				throw new Error(new StringBuffer("Unrecognised frequency (").append(frequency).append(").").toString());
			}
		}
		return minutes;
	}
}
