/*
 * Holds the fixed values the client security exit works with: the message lengths, byte offsets
 * and type codes it checks on incoming security messages, plus key names for preferences,
 * credential data and system properties. MQAUSXJE6 uses these to recognise and decode the message
 * frames.
 */
package biz.calvovia.mqausx;

/**
 * constants shared by the MQAUSX client security exit.
 */
public class MQAUSXConstants
{
	public static final String VERSION = "1.3.0";
	public static final String BUILD_DATE = "2008/06/30";
	public static final String COPYRIGHT_YEARS = "2004-2008";

	/**
	 * The dialog starts logFile at this name, but its constructor and dialogInit replace it with
	 * the LogSettings value or a path built by LogUtils.
	 */
	public static final String DEFAULT_LOG_FILE = "MQAUSXJ.log";
	
	//protocol version constants
	public static final String PRODUCT_ID  = "MQAUSX  ";
	public static final String RELEASE_CODE = "0100";
	
	//message codes
	public static final char MSG_TYPE_REQUEST_1   = 'A';
	/**
	 * The security exit reads the byte at MSG_TYPE_OFFSET and acts only on the two request codes.
	 * 'A' starts the credential prompt and reply, and 'C' completes the exchange.
	 */
	public static final char MSG_TYPE_REQUEST_2   = 'C';
	public static final char MSG_TYPE_REPLY_1     = 'E';
	public static final char MSG_TYPE_REPLY_2_ACK = 'B';
	public static final char MSG_TYPE_REPLY_2_NAK = 'D';
	public static final char MSG_TYPE_ERROR       = 'F';
	public static final String PAD_TWO              = "  ";
	public static final String PAD_THREE            = "   ";
	public static final char SOH_CHAR             = (char)1;
	public static final char STX_CHAR             = (char)2;

  //message flow constants
  public static final int MSG_LENGTH_LONG       = 244;
  /**
   * A security message is accepted only when it is exactly 244 or 32 bytes long. 244 is the
   * 32-byte short frame followed by USER_DATA_LENGTH (212) bytes of user data.
   */
  public static final int MSG_LENGTH_SHORT      = 32;
  public static final int HEADER_LENGTH         = 16;
  /**
   * Zero-based index of the message type byte; the first six bytes must spell MQAUSX.
   */
  public static final int MSG_TYPE_OFFSET       = 12;
  public static final int USER_FIELD_OFFSET     = 13;
  public static final int REPLY_LENGTH          = 32;
  public static final int REPLY_HEADER_LENGTH   = 16;
  public static final int CHALLENGE_LENGTH      = 16;
  public static final int RESPONSE_LENGTH       = 32;
  public static final int USER_DATA_LENGTH      = 212;

	//user interface keys
	public static final String GUI_USER_ID_KEY = "GUIUserID";
	public static final String GUI_SERVER_KEY = "GUIServer";
	public static final String SAVE_SERVER_NAME_KEY = "SaveServerName";
	public static final String LOG_MODE_KEY = "LogMode";
	public static final String LOG_FILE_KEY = "LogFile";

	//credential file keys
	public static final String GROUP_KEY = "Group";
  public static final String USER_ID_KEY = "UserID";
  public static final String PASSWORD_KEY = "Password";
  public static final String SERVER_NAME_KEY = "ServerName";
  
  //properties
  public static final String ENV_USER_ID = "MQAUSX_UID";
  public static final String ENV_PASSWORD = "MQAUSX_PWD";
  public static final String ENV_SERVER = "MQAUSX_SERVER";
  /**
   * Despite the ENV prefix, these are read with System.getProperty. If ENV_USER_ID, ENV_FILE or
   * ENV_ENCRYPTED_FILE is present, the credentials parser runs even when no credential string is
   * given.
   */
  public static final String ENV_FILE = "MQAUSX_FILE";
  public static final String ENV_ENCRYPTED_FILE = "MQAUSX_ENCFILE";
  public static final String ENV_DEBUG = "MQAUSX_DEBUG";
  public static final String ENV_NO_SSO = "MQAUSX_NO_SSO";
  public static final String ENV_HOME = "MQAUSX_HOME";
  
  //constants
  public static final long TIMEOUT_MILLIS = 43200000L;	// 12 hours in milliseconds
}
