/*
 * Shared constants for MQ message handling. They hold IBM coded character set ids for message
 * character sets, message format names padded with spaces to 8 characters, application origin data
 * tags padded to 4 characters, and router flag strings. Three result formats share the RSLT
 * prefix, but FMT_RESULT does not.
 */
package qml.mq;

public interface MQCEx {
    public final int CHARSET_ASCII = 850;

    public final int CHARSET_ISO_ASCII = 819;

    public final int CHARSET_EBCDIC = 37;

    public final int CHARSET_UNICODE = 1200;

    public final int CHARSET_UTF_8 = 1208;
    
    public final String FMT_RSLT_PREFIX = "RSLT";
    
    public final String FMT_RSLT_PIT = "RSLTPIT ";

    public final String FMT_RSLT_HL7 = "RSLTHL7 ";

    public final String FMT_RSLT_DI = "RSLTDI  ";
    
    public final String FMT_RESULT = "RESULT  ";
    
    public final String FMT_SOFTWARE = "SOFTWARE";
    
    public final String FMT_XMLCMD = "XMLCMD  ";
    
    public final String FMT_BINFILE = "BINARY  ";
    
    public final String FMT_SMPLFILE = "SMPLFILE";
    
    public final String FMT_FILE = "FILE    ";
    
    public final String FMT_PIT_ACK = "PITACK  ";
    
    public final String FMT_HL7_ACK = "HL7ACK  ";
    
    public final String AOD_PIT = "PIT ";
    
    public final String AOD_HL7 = "HL7 ";
    
    public final String AOD_EXE = "EXE ";
    
    public final String AOD_DI = "DI  ";
    
    public final String AOD_DR = "DR  ";
    
    public final String RF_DI = "RouterFlag: DI";
    
    public final String RF_DR = "RouterFlag: DR";
    
    public final String RF_ED = "RouterFlag: ED";
}
