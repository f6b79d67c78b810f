package synero;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import qml.ext.FileEx;

public class AuditLog
{
  /**
   * Each line starts with date|time|, on a 24-hour clock.
   */
  private static SimpleDateFormat dateFormatter =
    new SimpleDateFormat("yyyy/MM/dd|HH:mm:ss|");
  PrintWriter writer = null;
  private File file;
  private static AuditLog me = null;

  public synchronized static AuditLog getInstance()
  {
    if (me == null)
    {
      me = createInstance("");
    }
    
    return me;
  } 

  /**
   * Only the first successful call's path is used; later calls return the existing instance until
   * it is closed. If creation fails, null is returned and the next call tries again.
   */
  public synchronized static AuditLog createInstance(String path)
  {
    if (me == null || me.writer == null)
    {
      try
      {
        me = new AuditLog(path);
      }
      catch (IOException ex)
      {
        System.err.println("Error creating audit log.");
      }
    }
    
    return me;
  }
  
  private AuditLog(String path) throws IOException
  {
    // The name carries only the day of month, so names recur monthly. open() deletes a file older
    // than 2 days (172,800,000 ms) so a reused name starts empty.
    SimpleDateFormat df = new SimpleDateFormat("dd");
    String filename = 
      new StringBuilder("auditlog_")
          .append(df.format(new Date())).append(".log").toString();
    open(new File(path, filename));
  }
  
	public void println(String str)
  {
     
    // Does nothing once closed. Every line is flushed immediately.
    if (writer != null)
    {
       String line = new StringBuilder().append(dateFormatter.format(new Date())).append(str).toString();
			writer.println(line);
	    writer.flush();
    }
	}
  
  private void open(File file) throws IOException
  {
    this.file = file;

    if (this.file.exists())
    {
      long lastMod = this.file.lastModified();
      long ageInMillis = System.currentTimeMillis() - lastMod;

      if (ageInMillis > 2 * 24 * 3600 * 1000)
      {
        this.file.delete();
      }
    }
    
    open(new FileOutputStream(this.file, true));
  }
  
  private void open(OutputStream os) throws IOException
  {
    writer = new PrintWriter(os);
    println("LOG OPENED");
  }
  
  /**
   * Moves the current log file to another location/name and
   * starts a new log.
   * @param out The file to rename the current file to.
   */
  public void copyFileTo(File out) throws IOException
  {
    close(); // close the log
	 // Any existing target is removed first so the rename is not blocked by it.
	 if (out.exists())
    {
       out.delete();
    }
    file.renameTo(out); // rename
    open(new FileOutputStream(this.file, true)); // generate a new one
  }
  
  /**
   * Moves the current log to a sibling name with "-copy" before the suffix, replacing an earlier
   * copy, and starts a new log.
   */
  public File makeCopy() throws IOException
  {
    String barename = FileEx.getNameNoSuffix(file.getName());
    String newname = new StringBuilder(barename)
      .append("-copy.").append(FileEx.getSuffix(file.getName()))
      .toString();
    File newFile = new File(file.getParent(), newname);
    copyFileTo(newFile);
    return newFile;
  }
  
  public File getFile()
  {
    return file;
  }
  
  public void close()
  {
    if (writer != null)
    {
      println("LOG CLOSED");
      writer.close();
      writer = null;
    }
  }
}
