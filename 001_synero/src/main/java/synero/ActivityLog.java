package synero;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import qml.Flatform;

/**
 * Stores log data in an XML format. This class
 * ensures proper XML format of the log. Periodic
 * consolidation of the data file is required to ensure
 * that the XML is well formed.
 **/
public class ActivityLog
{
  public static final String ROOT_NODE = "activitylog";
  private File file;
  private PrintWriter outStream;
  /**
   * One serializer is shared by all writes; its aliases and attribute mappings are set in the
   * constructor before open() writes anything.
   */
  private XStream xstream = new XStream(new DomDriver());
  
  public ActivityLog(File file) throws IOException
  {
    this.file = file;
    xstream.alias("LoginRequest", LoginRequest.class);
    xstream.alias("LogoutRequest", LogoutRequest.class);
    xstream.alias("ErrorReport", ErrorReport.class);
    xstream.alias("SiteDetail", SiteDetail.class);
    // These fields are written as XML attributes of the record element rather than as child
    // elements.
    xstream.useAttributeFor(SiteDetail.class, "site");
    xstream.useAttributeFor(ActivityRecord.class, "site");
    xstream.useAttributeFor(ActivityRecord.class, "version");
    xstream.useAttributeFor(ActivityRecord.class, "build");
    xstream.useAttributeFor(ActivityRecord.class, "app");
    xstream.useAttributeFor(ActivityRecord.class, "time");
    xstream.useAttributeFor(LogoutRequest.class, "duration");
    open();
  }

  // Appends an ActivityRecord object.
  public void add(ActivityRecord ar)
  {
    // No XML declaration is written, so the record lands inside the open root element. The writer
    // auto-flushes on println.
    outStream.println(xstream.toXML(ar));
  }

  // Appends an ActivityRecord and returns a well-formed XML string.
  public String report(ActivityRecord ar)
  {
    // Prefixing the declaration makes the returned string a standalone document, while the file
    // copy stays a bare element.
    String out = xstream.toXML(ar);
    outStream.println(out);
    return new StringBuilder("<?xml version=\"1.0\"?>").append(out).toString();
  }
  
  public void flush()
  {
    outStream.flush();
  }

  private void open() throws IOException
  {

    if (file.exists())
    {
      long lastMod = file.lastModified();
      long ageInMillis = System.currentTimeMillis() - lastMod;

      // 24 * 3600 * 1000 = 86,400,000 ms, so a file older than a day is discarded and a fresh log
      // starts.
      if (ageInMillis > 24 * 3600 * 1000)
      {
        file.delete();
      }
    }
    
    new FileWriter(file, true).close();
    FileOutputStream fos = new FileOutputStream(file, true);
    // Auto-flush is on, so every println reaches the file.
    outStream = new PrintWriter(new BufferedOutputStream(fos), true);
    FileChannel fc = fos.getChannel();

    // A non-empty file is expected to end with the tail written by close(). A file no longer than
    // the head has no tail to strip.
    if (fc.size() > 0)
    {
      if (fc.size() > getHead().getBytes().length)
      {
        // Strip the closing tag (and its line break) so new records can be appended.
        String tail = getTail();
        // println ends the tail with the platform line separator: 2 bytes on Windows, 1 elsewhere.
        // For example, "</activitylog>" is 14 bytes, so 15 are cut with LF.
        int nlLen = Flatform.isWindowsOS() ? 2 : 1;

        try
        {
          // If truncation fails, the old closing tag stays in the file.
          fc.truncate(fc.size() - (tail.getBytes().length + nlLen));
        }
        catch (IOException ex)
        {
        }
      }
    }
    else
    {
      // An empty file gets the declaration and the opening root tag before any record.
      outStream.println(getHead());
    }
  }
  
  protected String getHead()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("<?xml version=\"1.0\"");
    String encoding = "UTF-8";
    
    try
    {
      Charset cs = Charset.forName(encoding);
      encoding = cs.name();
    }
    catch (Exception ex)
    {
    }
    
    sb.append("?>\n");
    sb.append("<");
    sb.append(ROOT_NODE);
    sb.append(">");
    
    return sb.toString();
  }
  
  protected String getTail()
  {
    return "</" + ROOT_NODE + ">";
  }
  
  @Override
  protected void finalize()
  {
    close();
  }
  
  /**
   * Writes the closing tag so the file is well-formed. Nulling the stream makes a second call,
   * such as from finalize, a no-op.
   */
  public void close()
  {
    if (outStream != null)
    {
      outStream.println(getTail());
      flush();
      outStream.close();
      outStream = null;
    }
  }
  
  public File getFile()
  {
    return file;
  }

  /**
   * Moves the current log file to another location/name and
   * starts a new log.
   * @param out The file to rename the current file to.
   */
  public void copyFileTo(File out) throws IOException
  {
    // Closing first writes the tail and releases the file before the rename. open() then starts a
    // new log at the original path.
    close(); // close the log
    boolean moved = file.renameTo(out); // rename
    open(); // generate a new one
    if (!moved)
      throw new IOException("Unable to move the log to [" + out.getPath() + "].");
  }
}
