package qml.ext;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Sends the first line of each formatted record to a LogWindow. A formatter must be set before
 * publishing.
 */
public class WindowHandler extends Handler
{
	LogWindow logWindow;
	
	boolean doneHeader = false;
	
	public WindowHandler (LogWindow lw, Formatter fmtr)
	{
		logWindow = lw;
		setFormatter (fmtr);
	}
	
	public WindowHandler (LogWindow lw)
	{
		logWindow = lw;
	}
	
	public synchronized void publish (LogRecord record)
	{
		if (isLoggable (record))
		{
			String msg = getFormatter().format (record);
			
			// only the first line of the formatted record is shown in the window
			
			int i = msg.indexOf ("\n");
			// When the first newline is at index 0 or 1, the whole message is sent. Otherwise the
			// line is cut after its newline, e.g. "a|b\n  Exception..." gives "a|b\n".
			if (i > 1)
				logWindow.appendRecord (msg.substring (0, (msg.length() > i ? i + 1 : i)));
			else
				logWindow.appendRecord (msg);
		}
	}
	
	public void flush ()
	{
		// no need for a flush buffer in the output window
	}
	
	public void close ()
	{
		// reset the header flag
		
		doneHeader = false;
	}
}
