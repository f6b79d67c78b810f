package qml.mq;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.logging.Logger;

public class MQSimpleFile implements Serializable
{
  public static final String FORMAT = "SMPLFILE";
  private static final long serialVersionUID = 1L;
  /** Associated logger.
   * 
   */
  private Logger logger = null;
  
  private String fileName;
  private int length = 0;
  private byte [] buffer = null;

  /** Returns default instance of class.
   * 
   */
  public MQSimpleFile()
  {
  }

	/** Class constructor.
	 * @param l associated logger.
	 */
	public MQSimpleFile(Logger l)
	{
		logger = l;
	}

  /** Constructor initialises instance with file.
   * @param name file name - file is loaded to instance.
   * @throw IOException
   * @throw FileNotFoundException
   */
  public MQSimpleFile(String name)
    throws IOException, FileNotFoundException
  {
    load(name);
  }

	/** Constructor initialises instance with file.
	 * @param name file name - file is loaded to instance.
	 * @param l associated logger.
	 * @throw IOException
	 * @throw FileNotFoundException
	 */
	public MQSimpleFile(String name, Logger l)
		throws IOException, FileNotFoundException
	{
		logger = l;
		load(name);
  }

  /** File name getter method.
   * @return currently configured file name.
   */
  public String getFileName()
  {
    return fileName;
  }

  /** File name setter method.
   * @param fileName file name to set - the file is not loaded to instance.
   */
  public void setFileName(String fileName)
  {
    if (logger!=null)
      logger.fine(MessageFormat.format("fileName changed [{0} -> {1}]", this.fileName, fileName));
    this.fileName = fileName;
  }

  /** Length getter method.
   * @return buffer length.
   */
  public int getLength()
  {
    return length;
  }
  
  /** Size getter method.
   * @return this complete size of this instance in bytes.
   */
  public int getSize()
  {
    return ((buffer == null ? 0 : buffer.length) + fileName.getBytes().length + 8);  
  }

  /** Load method
   * @throw IOException
   * @throw FileNotFoundException
   */
  public void load(String fileName)
    throws IOException, FileNotFoundException
  {
    load(new File(fileName));
  }

  /** Load method
   * @throw IOException
   * @throw FileNotFoundException
   */
  public void load(File file)
    throws IOException, FileNotFoundException
  {
    FileInputStream is = null;
    fileName = file.getPath();
    if (logger!=null)
      logger.fine(MessageFormat.format("load({0})", fileName));
    try
    {
      is = new FileInputStream(file);
      if (file.length() > Integer.MAX_VALUE)
        throw new IOException("File \"" + file.getPath() + "\" exceeds maximum size.");
      length = (int)file.length();
      buffer = new byte[length];
      int n = is.readNBytes(buffer, 0, length);
      if (logger!=null)
        logger.fine(MessageFormat.format("Read {0} of {1} bytes from {2}", new Integer(n), new Integer(length), fileName));
    }
    finally
    {
      if (is != null)
        is.close();
    }
  }

  /** Save data to a file.
   * @param parent destination directory.
   * @param overwriteExisting if true an existing file will be removed.
   * @throw IOException
   * @throw IllegalStateException if no data present.
   */
  public void saveTo(String parent, boolean overwriteExisting)
    throws IOException, IllegalStateException
  {
    File file = new File(parent);
    if (!file.isDirectory())
      throw new IOException("Path \"" + parent + "\" is not a directory.");
    File newFile = new File(parent, ((new File(fileName)).getName()));
    save(newFile, overwriteExisting);
  }

  /** Save data to a file.
   * @param newFileName name to assign to file data is saved to.
   * @param overwriteExisting if true an existing file will be removed.
   * @throw IOException
   * @throw IllegalStateException if no data present.
   */
  public void save(String newFileName, boolean overwriteExisting)
    throws IOException, IllegalStateException
  {
    save(new File(newFileName), overwriteExisting);
  }

  public void save(File file, boolean overwriteExisting)
    throws IOException, IllegalStateException
  {
    if (buffer == null)
    {
      if (logger!=null)
        logger.severe("Cannot call save before loading.");
      throw new IllegalStateException("No data to save.");
    }
    if (!overwriteExisting && file.exists())
      throw new IOException("File [" + file.getPath() + "] already exists.");
    if (overwriteExisting && file.exists())
    {
      if (logger!=null)
        logger.severe(MessageFormat.format("Removing existing file [{0}]", file.getPath()));
      if (!file.delete())
      {
        throw new IOException("Unable to remove existing file [\"" + file.getPath() + "].");
      }
    }

    FileOutputStream os = null;
    try
    {
      os = new FileOutputStream(file);
      os.write(buffer);
    }
    finally
    {
      if (os != null)
        os.close();
    }
  }

  public void copyTo(MQMessage m)
    throws IOException
  {
    m.format = FORMAT;
    m.encoding = 273;
    m.characterSet = MQCEx.CHARSET_UTF_8;
    byte[] bb = fileName.getBytes("UTF-8");
    m.writeInt(bb.length);
    m.write(bb);
    m.writeInt(length);
    m.write(buffer);
  }

  public void copyFrom(MQMessage m)
    throws MQException, IOException
  {
    if (!m.format.equals(FORMAT))
      throw new MQException(2, 2110, this);
    m.encoding = 273;
    int nNameLen = m.readInt();
    if (nNameLen < 0 || nNameLen > m.getDataLength())
      throw new IOException("Invalid file name length [" + nNameLen + "] in message.");
    this.fileName = m.readStringOfByteLength(nNameLen);
    int dataLen = m.readInt();
    if (dataLen < 0 || dataLen > m.getDataLength())
      throw new IOException("Invalid data length [" + dataLen + "] in message.");
    length = dataLen;
    buffer = new byte[length];
    m.readFully(buffer);
  }

  public void dump(PrintStream stream)
  {
    stream.println("Name: " + fileName);
    stream.println("Length: " + length);
  }

	/** Get associated log.
	 * @return associated logger.
	 */
	public Logger getLogger()
	{
		return logger;
	}
	
	/** Set associated log.
	 * @param l logger.
	 */
	public void setLogger(Logger l)
	{
		logger = l;
	}

}
