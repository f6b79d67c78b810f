package synero;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Logging handler that forwards formatted log records
 * to a message processor.
 */
public class LogForwardingHandler extends Handler
{
  /**
   * Reset by close(); nothing else in this class reads or sets it.
   */
  boolean doneHeader = false;
  IMessageProcessor processor;
  
  public LogForwardingHandler(IMessageProcessor mp, Formatter fmtr) 
  {
    processor = mp;
    setFormatter(fmtr);
  }

  @Override
  public void publish(LogRecord record) 
  {
    // check if interested in this level of information.
    if (isLoggable(record) && processor != null)
    {
      // Records below the handler's level, or any record when no processor is set, are dropped.
      processor.onReceived(getFormatter().format(record));
    }
  }

  @Override
  public void close() throws SecurityException 
  {
    doneHeader = false;
  }

  /**
   * A no-op because records are passed on immediately, with nothing buffered.
   */
  @Override
  public void flush() 
  {  
  }
}
