/*
 * Prints sample parses and formats of short times to the console with SimpleDateFormat, including
 * the default lenient parse and the minute-stamp pattern.
 */
package qml;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTest {

	public static void main(String[] args) {
		
		SimpleDateFormat df = null;

		df = new SimpleDateFormat("H:m");
		System.out.println(df.parse("10:30", new ParsePosition(0)));

		df = new SimpleDateFormat("H:m");
		System.out.println(df.parse("11:05", new ParsePosition(0)));

		Calendar now = Calendar.getInstance();
		now.set(Calendar.HOUR, 15);
		now.set(Calendar.MINUTE, 5);
		df = new SimpleDateFormat("dd/MM H:mm");
		System.out.println(df.format(now.getTime()));

		df = new SimpleDateFormat("H:m");
		// The lenient parse rolls 24:55 over to 00:55 of the next day, so the format below prints
		// 0:55.
		java.util.Date d = df.parse("24:55", new ParsePosition(0));
		System.out.println(df.format(d));
		
		System.out.print("pit="
				+ new SimpleDateFormat("yyyyMMddHmm").format(new Date()));
	}
}
