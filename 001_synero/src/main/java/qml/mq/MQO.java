package qml.mq;

/** Custom options constants.
 *
 */
public interface MQO
{
  // Defaults ----------------------------------------------------------------
  
  /** Standard options preset for message reading. */
  public static final int MQOO_DEFAULT_GET = 8225;

  /** Standard options for a browse with get. */
  public static final int MQOO_DEFAULT_GET_BROWSE = 8233;

  /** Standard options for simple browse. */
  public static final int MQOO_DEFAULT_BROWSE = 8201;

  /** Standard options for message writing. */
  public static final int MQOO_DEFAULT_PUT = 8240;
  
  /** Standard get message options. */
  public static final int MQGMO_DEFAULT = 73729;
}
