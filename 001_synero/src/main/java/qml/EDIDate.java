package qml;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EDIDate {

	/**
	 * The hour is zero padded: 9:05 ends in "0905", 10:05 in "1005".
	 */
	static public String getPITTimeStamp() {
		return new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
	}

	/**
	 * Same layout as the PIT stamp, with seconds added.
	 */
	static public String getHL7TimeStamp() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
}
