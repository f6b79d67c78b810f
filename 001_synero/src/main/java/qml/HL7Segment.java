/*
 * Names the HL7 segment headers and splits a segment line into fields, where field 0 is the
 * header, e.g. "MSH" for "MSH|^~\&|...".
 */
package qml;

/**
 * HL7 segment, split into fields on its separators.
 */
public class HL7Segment extends DelimitedString {

    public static final String HDR_MSH = "MSH";
    public static final String HDR_ORR = "ORR";
    public static final String HDR_OBR = "OBR";
    public static final String HDR_PID = "PID";

    public static final String HL7_PRIMARY_SEPARATOR = "|";

    public HL7Segment() {
    }

    public HL7Segment(String str) {
        super(str);
    }

    public HL7Segment(String str, String seps) {
        super(str, seps);
    }

    /**
     * The no-argument constructor parses nothing, so calling this on such an instance throws
     * IndexOutOfBoundsException.
     */
    public String getHeader() throws IndexOutOfBoundsException {
        return getString(0);
    }
}
