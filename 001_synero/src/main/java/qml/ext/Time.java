package qml.ext;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.joda.time.DateTime;

/**
 * The Class Time implements time with hours and minutes as int primitives.
 */
public class Time implements Serializable, Cloneable, Comparable
{
	/**
	 * Holds only hour and minute. Constructors do not range-check them, and seconds are dropped.
	 */
	int hour;
	int minute;
	
	protected static final SimpleDateFormat  SDF_TIME = new SimpleDateFormat ("HH:mm");
	
	/**
	 * Instantiates a new time.
	 */
	public Time()
	{
		super();
	}
	
	/**
	 * Instantiates a new time.
	 *
	 * @param h the hours
	 * @param m the minutes
	 */
	public Time (int h, int m)
	{
		hour = h;
		minute = m;
	}
	
	/**
	 * Instantiates a new time.
	 *
	 * @param d the date whose hour and minute are taken
	 */
	public Time (Date d)
	{
		dateToInternalTime (d);
	}
	
	/**
	 * Parses a string representation of time and returns the time.
	 * @param time format "HH:mm"
	 * @return the parsed time
	 * @throws ParseException
	 */
	public static Time parse (String time)
		throws ParseException
	{
		// Text that does not start with a time throws; trailing text is ignored, so "12:30xyz"
		// gives 12:30.
		return new Time (SDF_TIME.parse (time));
	}
	
	/**
	 * Converts the time to a date on the default day of the time format (1970-01-01).
	 * @return the date with the hour and minute of this time
	 */
	public Date getDate ()
	{
		// Uses 1970-01-01 in the default time zone, matching dateToInternalTime, so hour and
		// minute round-trip.
		return timeToDate (hour, minute);
	}
	
	/**
	 * Gets the date time today.
	 * @return the date time
	 */
	public DateTime getDateTimeToday()
	{
		DateTime now = new DateTime();
		// Seconds and milliseconds are zero, in the default time zone.
		return new DateTime (now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(), getHour(), getMinute(), 0, 0);
	}
	
	/**
	 * Sets the date of this instance.
	 * @param d a date with year, month and day components this instance will ignore
	 */
	public void setDate (Date d)
	{
		dateToInternalTime (d);
	}
	
	/**
	 * Converts the time to a string integer format hh:mm.
	 * @return a string hh:mm
	 */
	public String getTime ()
	{
		return SDF_TIME.format (timeToDate (hour, minute));
	}
	
	/**
	 * Parses a string hh:mm and assigns the values to this time object.
	 * @param time a string hh:mm, extra characters are discarded
	 */
	public void setTime (String time)
		throws ParseException
	{
		Time t = Time.parse (time);
		hour = t.hour;
		minute = t.minute;
	}
	
	/**
	 * Gets the minute component with range [0..59].
	 * @return the minute component
	 */
	public int getMinute ()
	{
		return minute;
	}
	
	/**
	 * Gets the hour component in the range [0..23].
	 * @return the hour component
	 */
	public int getHour ()
	{
		return hour;
	}
	
	/**
	 * Compare this time to another time.
	 * @param o the time object to be compared
	 * @return -1 if this time is earlier, 0 if equal, 1 if later.
	 */
	public int compareTo (Object o)
	{
		// Both dates fall on the same day, so this orders by hour and then minute. A non-Time
		// argument throws ClassCastException.
		return getDate().compareTo (((Time)o).getDate());
	}
	
	/**
	 * Clones this time object.
	 * @return the new cloned Time object
	 */
	public Object clone ()
	{
		return new Time (hour, minute);
	}
	
	/**
	 * The function takes year, month and day components from the date returned by getDate(),
	 * and hour and minute components from the member variables.
	 * @return the calendar for this time
	 */
	public GregorianCalendar toGregorianCalendar ()
	{
		// Year, month and day are always those of 1970-01-01.
		DateTime dt = new DateTime (getDate());
		GregorianCalendar gc = new GregorianCalendar (
			dt.getYear(),
			dt.getMonthOfYear() - 1,
			dt.getDayOfMonth(),
			hour, minute
		);
		
		return gc;
	}
	
	/**
	 * The serialized form is only the "HH:mm" string. readObject parses it back.
	 */
	private void writeObject (ObjectOutputStream s)
		throws IOException
	{
		s.writeObject (getTime());
	}
	
	private void readObject (ObjectInputStream s)
		throws IOException, ClassNotFoundException, ParseException
	{
		String strt = (String)s.readObject();
		setTime (strt);
	}
	
	/**
	 * Returns hh:mm:00.000 on the default day of the time format (1970-01-01)
	 */
	protected Date timeToDate (int h, int m)
	{
		// format the string with leading zeros as needed
		String time = MessageFormat.format ("{0,number,00}:{1,number,00}", new Integer (h), new Integer (m));
		
		// "{0,number,00}" pads to two digits, e.g. 9 and 5 give "09:05". The lenient parser rolls
		// an hour of 25 into 01:00 of the next day.
		return SDF_TIME.parse (time, new ParsePosition (0));
	}

	/**
	 * Retains the hours and minutes of the given date
	 */
	protected void dateToInternalTime (Date d)
	{
		// Seconds and milliseconds of d are discarded.
		DateTime jdDate = new DateTime (d);
		
		hour = jdDate.getHourOfDay();
		minute = jdDate.getMinuteOfHour();
	}
} // end class Time
