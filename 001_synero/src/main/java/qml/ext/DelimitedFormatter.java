/*
 * Turns log records into delimiter-separated text lines for log handlers. format builds one line
 * of date, level, thread ID, optional source columns and message, then appends any exception as
 * indented labelled lines. getHead and getTail write a timestamped marker line, which is bare for
 * a WindowHandler and reads LOG OPENED or LOG CLOSED for other handlers.
 */
package qml.ext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class DelimitedFormatter extends Formatter
{
	/**
	 * Separator placed after each field; the no-argument constructor keeps this vertical bar.
	 */
	private String delimiter = "|";
	
	// One per formatter, as a SimpleDateFormat must not be shared between threads.
	private SimpleDateFormat dateFormatter = new SimpleDateFormat ("dd/MM/yy HH:mm:ss.SSS");

	public DelimitedFormatter()
	{
		super();
	}
	
	public DelimitedFormatter (String delimiter)
	{
		this.delimiter = delimiter;
	}
	
	public String format (LogRecord record)
	{
		StringBuffer sb = new StringBuffer (200);
	
		sb.append (dateFormatter.format (new Date (record.getMillis())));
		sb.append (delimiter);

		sb.append (record.getLevel().toString());
		sb.append (delimiter);

		sb.append (record.getThreadID());
		sb.append (delimiter);

		// Only FINE and finer levels add the source class and method columns, so a WARNING line
		// has four fields and a FINE line has six; a missing name leaves an empty column.
		if (record.getLevel().intValue() <= Level.FINE.intValue())
		{
			if (record.getSourceClassName() == null)
				sb.append ("");
			else
				sb.append (record.getSourceClassName());
			
			sb.append (delimiter);
			
			if (record.getSourceMethodName() == null)
				sb.append ("");
			else
				sb.append (record.getSourceMethodName());
			
			sb.append (delimiter);
		}

		if (record.getMessage() == null)
			sb.append ("");
		else
			sb.append (formatMessage (record));
		
		sb.append ("\n");

		// Each stack frame becomes a Frame line followed by Class, Method and Line lines.
		if (record.getThrown() != null)
		{
			Throwable th = record.getThrown();
			sb.append("  Exception");
			sb.append (delimiter);
			sb.append(th.toString());
			sb.append ("\n");
			StackTraceElement[] trace = th.getStackTrace();
			
			for (int i = 0; i < trace.length; i++)
			{
				StackTraceElement frame = trace[i];
				sb.append("    Frame");
				sb.append (delimiter);
				sb.append("\n");
				
				sb.append("      Class");
				sb.append (delimiter);
				sb.append(frame.getClassName());
				sb.append("\n");
				
				sb.append("      Method");
				sb.append (delimiter);
				sb.append(frame.getMethodName());
				sb.append("\n");
				
				// A negative line number means the frame has no line information, so the Line
				// entry is left out.
				if (frame.getLineNumber() >= 0)
				{
					sb.append("      Line");
					sb.append (delimiter);
					sb.append(frame.getLineNumber());
					sb.append("\n");
				}
			}
		}

		return sb.toString();
	}

	public String getHead (Handler h)
	{
		String rec;
		if (h instanceof WindowHandler)
			rec = new StringBuffer()
				.append (dateFormatter.format (new Date()))
				.append (delimiter)
				.append ("\n")
				.toString();
		else
			rec = new StringBuffer()
				.append(dateFormatter.format (new Date()))
				.append (delimiter)
				.append("LOG OPENED\n")
				.toString();

		return rec;
	}
	
	public String getTail(Handler h)
	{
		String rec;
		if (h instanceof WindowHandler)
			rec = new StringBuffer()
				.append (dateFormatter.format (new Date()))
				.append (delimiter)
				.append ("\n")
				.toString();
		else
			rec = new StringBuffer()
				.append(dateFormatter.format (new Date()))
				.append (delimiter)
				.append("LOG CLOSED\n")
				.toString();

		return rec;
	}
}
