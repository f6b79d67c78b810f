/*
 * Formats each log record as its message, with parameters filled in, plus a newline, and adds no
 * level or time. Fixed opening and closing lines bracket a handler's output.
 */
package synero;

import java.text.SimpleDateFormat;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class TransferTabFormatter extends Formatter
{


  private String delimiter = "|";

  private static SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yy hh:mm:ss.SSS");
  
  public TransferTabFormatter()
  {
    super();
    
  }
  
  public TransferTabFormatter(String delimiter)
  {
    super();
    this.delimiter = delimiter;
  }
  
  public String format(LogRecord record)
  {
    StringBuffer sb = new StringBuffer(200);
    // A null message gives a bare newline. Otherwise formatMessage applies the record's resource
    // bundle and {0}-style parameters.
    if(record.getMessage() == null) sb.append("");
    else
    {
      sb.append(formatMessage(record));
    }
    sb.append("\n");
    return sb.toString();
  }

  public String getHead(Handler h)
  {
    return "LOG OPENED\n";
  }

  public String getTail(Handler h)
  {
    return "LOG CLOSED\n";
  }

}
