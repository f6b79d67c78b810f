/*
 * Passes only records with a non-empty message that, ignoring case, starts with a dash or contains
 * "please wait" or "disconnected".
 */
package synero;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

public class TransferTabLogFilter implements Filter
{

  /**
   * Default constructor
   */
  public TransferTabLogFilter()
  {
  }

  public boolean isLoggable(LogRecord record)
  {
    // Tests the raw message, before any parameter substitution.
    String msg = record.getMessage();
    if(msg == null || msg.length() == 0)return false;
    msg = msg.toLowerCase();
    return msg.startsWith("-") || msg.indexOf("please wait") != -1 || msg.indexOf("disconnected") != -1;
  }
}
