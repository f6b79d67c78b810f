package synero.conf;

import java.io.Serializable;

/**
 * A pathology provider the site may receive results from: its lab code, NATA accreditation
 * number and site code prefix.
 */
public class PathologyProvider implements Serializable {

	private String name;
	private String code;
	private String nataID;
	private String prefix;

	public PathologyProvider(String name, String code, String nataID, String prefix) {
		this.name = name;
		this.code = code;
		this.nataID = nataID;
		this.prefix = prefix;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public String getNataID() {
		return nataID;
	}

	public String getPrefix() {
		return prefix;
	}

	/** The combo box shows the name. */
	public String toString() {
		return name;
	}
}
