package qml.ext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/**
 * Writes each record through a DelimitedFormatter to a file named basename plus "_dd.log" in the
 * parent folder. The head is written lazily, before the first record or at close. rollOverIf must
 * be called from outside to move to the next day's file.
 */
public class DelimitedFileHandler extends Handler
{
	MeteredWriter out;
	boolean doneHeader = false;
	private String fileName;
	int maxAgeDays = 1;
	
	public DelimitedFileHandler (String parent, String basename, int maxAgeDays) throws IOException
	{
		File file = formatFileName (parent, basename);
		fileName = file.toString();
		this.maxAgeDays = maxAgeDays;
		// The file is opened before configure, so the level and formatter are set only after the
		// file exists. The file is appended to unless open deletes it for age.
		open (file, true);
		configure ();
	}
	
	public synchronized void publish (LogRecord record)
	{
		if (!isLoggable (record))
			return;
		
		String msg = getFormatter().format (record);
		
		try
		{
			// The head goes out once, just before the first record, so a handler that logs nothing
			// leaves an empty file until close.
			if (! doneHeader)
			{
				out.write (getFormatter().getHead (this));
				doneHeader = true;
			}
			
			out.write (msg);
		}
		catch (IOException ex)
		{
			reportError (null, ex, ErrorManager.WRITE_FAILURE);
		}
		
		// Each record is flushed at once, so the file stays current if the process stops. The
		// flush runs even after a failed write.
		flush();
	}

	public void flush()
	{
		try {out.flush();}
		catch (IOException ex) {reportError (null, ex, ErrorManager.FLUSH_FAILURE);}
	}

	public synchronized void close()
	{
		try
		{
			// Ensures the tail is always preceded by a head, even when no record was published.
			if (! doneHeader)
			{
				out.write (getFormatter().getHead (this));
				doneHeader = true;
			}
			
			out.write (getFormatter().getTail (this));
			out.flush();
			out.close ();
		}
		catch (IOException ex) {reportError(null, ex, ErrorManager.CLOSE_FAILURE);}
	}

	/**
	 * Switches to a new log file when the day-of-month part of the file name has changed.
	 */
	public synchronized void rollOverIf ()
		throws IOException
	{
		File file = new File (fileName);
		String parent = file.getParent();
		String name = file.getName();
		String basename = name;

		// The name ends with "_dd.log", so cutting at the last underscore gives back the basename,
		// e.g. "app_07.log" becomes "app". A basename with its own underscores still works. A name
		// whose only underscore is at index 0 is kept whole.
		int i = name.lastIndexOf ('_'); // don't forget about the underscore inserted in the file name
		if (i > 0)
			basename = name.substring(0, i);

		File newFile = formatFileName (parent, basename);
		// Names differ only by day of month, so this switches once per day. The same day of
		// another month maps to the same file, which open clears by age.
		if (! file.equals (newFile))
		{
			close();
			open (newFile, true);
			// fileName changes only after open succeeds. If open throws, the old name stays and
			// the old writer is already closed.
			fileName = newFile.toString();
		}
	}
	
	private void open (File fname, boolean append)
		throws IOException
	{
		// if the file is older than maxAgeDays, delete it
		if (fname.exists())
		{
			// get the latest modified date of the file
			long lastMod = fname.lastModified();
			long ageInMillis = System.currentTimeMillis() - lastMod;
			// 1000L keeps the product in long arithmetic. For example, maxAgeDays 1 gives
			// 86,400,000 ms. With 0, every existing file is deleted.
			if (ageInMillis >= maxAgeDays * 1000L * 60 * 60 * 24)
				fname.delete();
		}
	
		FileOutputStream fos = new FileOutputStream(fname.toString(), append);
		BufferedWriter bwriter = new BufferedWriter(new OutputStreamWriter(fos));
		// The size is taken after any delete, so a replaced file records 0. Later writes never
		// update it.
		out = new MeteredWriter(bwriter, fname.length());	// init count
		// Each file opened gets its own head before its first record.
		doneHeader = false;
	}

	private void configure()
	{
		LogManager manager = LogManager.getLogManager();
		// The property read is "qml.ext.DelimitedFileHandler.level".
		String cname = DelimitedFileHandler.class.getName();
		
		// Get the level for DelimitedFileHandler.level property. If it is missing default to INFO.
		String level = manager.getProperty (cname + ".level");
		// An unparsable level makes Level.parse throw IllegalArgumentException out of the
		// constructor.
		setLevel (level == null? Level.INFO : Level.parse (level));
		
		// no filter by default
		setFilter (null);

		setFormatter (new DelimitedFormatter());
	}
	
	public static File formatFileName (String parent, String basename)
	{
		// 'log' is quoted as literal text. For example, basename "app" on the 7th gives
		// "app_07.log", using the default time zone.
		SimpleDateFormat df = new SimpleDateFormat ("_dd.'log'");
		String fname = basename + df.format (new Date());
		File file = new File (parent, fname);
		return file;
	}
	
	/**
	 * Holds the file size as it was at open. Writes are passed through and not counted.
	 */
	private class MeteredWriter
	{
		Writer writer;
		private long fileSize = 0;
		
		public MeteredWriter (Writer writer, long size)
		{
			this.writer = writer;
			this.fileSize = size;
		}
		
		public void write (String str)
			throws IOException
		{
			writer.write (str);
		}
		
		public void flush ()
			throws IOException
		{
			writer.flush();
		}
		
		public void close ()
			throws IOException
		{
			writer.close();
		}
		
		public long getFileSize()
		{
			return fileSize;
		}
	}
	
	// Returns the log file size recorded when the file was opened.
	public long getFileSize ()
	{
		return out.getFileSize ();
	}

	public String getFileName ()
	{
		return fileName;
	}

}
