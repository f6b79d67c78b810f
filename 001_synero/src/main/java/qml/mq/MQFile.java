/*
 * Holds one file's whole contents in memory so it can move between the file system and an MQ
 * message. load reads a file into the byte buffer and records its path, and save and saveTo write
 * that buffer out. copyTo puts the buffer into a message tagged with FORMAT and the file's base
 * name, and copyFrom rebuilds the name and buffer from such a message. The buffer is null until a
 * load or copyFrom has run, and until then save refuses to write.
 */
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

/**
 * Class for reading files.
 */
public class MQFile implements Serializable
{

  /**
   * Written by copyTo and required by copyFrom; the trailing spaces pad it to eight characters.
   */
  public static final String FORMAT = "FILE    ";
  private static final long serialVersionUID = 1L;
  
  private int length;
  private String fileName;
  private byte [] buffer = null;
  
  public MQFile(String name)
    throws IOException, FileNotFoundException
  {
    load(name);
  }

  public String getFileName()
  {
    return fileName;
  }

  public void setFileName(String fileName)
  {
    this.fileName = fileName;
  }

  public int getLength()
  {
    return length;
  }

  public int getSize()
  {
    // Adds the buffer bytes, the name's bytes in the platform charset and a fixed 8, so a 100-byte
    // buffer named "a.txt" gives 113.
    return ((buffer == null ? 0 : buffer.length) + fileName.getBytes().length + 8);  
  }

  public void load(String fileName)
    throws IOException, FileNotFoundException
  {
    load(new File(fileName));
  }

  public void load(File file)
    throws IOException, FileNotFoundException
  {
    FileInputStream is = null;
    // The path is recorded before the file opens, so a failed load changes the name but leaves the
    // old buffer.
    fileName = file.getPath();
    try
    {
      is = new FileInputStream(file);
      // Checked before the cast below so that the length fits an int array.
      if (file.length() > Integer.MAX_VALUE)
        throw new IOException("File \"" + file.getPath() + "\" exceeds maximum size.");
      length = (int)file.length();
      buffer = new byte[length];
      is.readNBytes(buffer, 0, length);
    }
    finally
    {
      if (is != null)
        is.close();
    }
  }

  public void saveTo(String parent, boolean overwriteExisting)
    throws IOException, IllegalStateException
  {
    File file = new File(parent);
    if (!file.isDirectory())
      throw new IOException("Path \"" + parent + "\" is not a directory.");
    // Keeps only the last element of fileName, so "in/data.bin" saved to "out" becomes
    // "out/data.bin".
    File newFile = new File(parent, ((new File(fileName)).getName()));
    save(newFile, overwriteExisting);
  }

  public void save(String newFileName, boolean overwriteExisting)
    throws IOException, IllegalStateException
  {
    save(new File(newFileName), overwriteExisting);
  }

  public void save(File file, boolean overwriteExisting)
    throws IOException, IllegalStateException
  {
    if (buffer == null)
      throw new IllegalStateException("No data to save.");
    if (!overwriteExisting && file.exists())
      throw new IOException("File [" + file.getPath() + "] already exists.");
    // A failed delete aborts before anything is written.
    if (overwriteExisting && file.exists())
    {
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
    m.applicationIdData = (new File(fileName)).getName();
    m.write(buffer);
  }

  public void copyFrom(MQMessage m)
    throws MQException, IOException
  {
    if (!m.format.equals(FORMAT))
      throw new MQException(2, 2110, this);
    this.fileName = m.applicationIdData;
    // Rewinds so that the whole body is read, even after earlier reads.
    m.setDataOffset(0);
    length = m.getMessageLength();
    buffer = new byte[length];
    m.readFully(buffer);
  }

  public void dump(PrintStream stream)
  {
    stream.println("Name: " + fileName);
    stream.println("Length: " + length);
  }
}
