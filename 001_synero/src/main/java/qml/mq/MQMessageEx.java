package qml.mq;

import com.ibm.mq.MQMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Logger;

import synero.AuditLog;

import qml.DelimitedString;
import qml.EDIDate;
import qml.HL7Segment;

/** Extends basic WebSphere MQMessage functionality.
 */
public class MQMessageEx extends MQMessage
{
  /** Associated logger.
   * 
   */
  private Logger logger;
  
  static final String PIT_EXTENSION = ".pit";
  static final String HL7_EXTENSION = ".oru";

  /** Default constructor - standard extended message.
   * 
   */
  public MQMessageEx()
  {
  }
  
  /** Class constructor.
   * @param l associated logger.
   */
  public MQMessageEx(Logger l)
  {
    logger = l;
  }

  /** Message format check.
   * @param fmt format string.
   * @return true if message format corresponds to fmt.
   */
  public boolean isFormat(String fmt)
  {
    return format.equalsIgnoreCase(fmt);
  }

  /** Determine if a result message.
   * @return if format is one of the known result format types.
   */
  public boolean isPathResult()
  {
    return (format.toUpperCase().startsWith(MQCEx.FMT_RSLT_PREFIX));
  }

  /** Determine if a result message is a Path. result with PIT format.
   * @return true of PIT results.
   */
  public boolean isPITResult()
  {
    return isFormat(MQCEx.FMT_RSLT_PIT);
  }

  /** Determine if a result message is a Path. result with HL7 format.
   * @return true of HL7 results.
   */
  public boolean isHL7Result()
  {
    return isFormat(MQCEx.FMT_RSLT_HL7);
  }

  /** Determine if this is a XMLCMD format message.
   * @return true if XMLCMD.
   */
  public boolean isXmlCmdFormat()
  {
    return isFormat(MQCEx.FMT_XMLCMD);
  }

  /** Determine if this is software message.
   * @return true if SOFTWARE.
   */
  public boolean isSoftwareFormat()
  {
    return (MQCEx.FMT_SOFTWARE.equalsIgnoreCase(format));
  }

  /** Determine if this is a "Simple File" format message.
   * @return true if SMPLFILE.
   */
  public boolean isSimpleFileFormat()
  {
    return isFormat(MQCEx.FMT_SMPLFILE);
  }    

  /** Determine if this is a DI result format message.
   * @return true if RSLTDI.
   */
  public boolean isDIResult()
  {
    return isFormat(MQCEx.FMT_RSLT_DI);
  }    

  /** Determine if this message has no format.
   * @return true if the format is empty.
   */
  public boolean isNoFormat()
  {
    return (format.length()==0);
  }    

  /** Determine if this is a binary file format message.
   * @return true if BINARY.
   */
  public boolean isBinFileFormat()
  {
    return isFormat(MQCEx.FMT_BINFILE);
  }    

  /** Is data an EXE executable.
   * @return true if the application origin data is EXE.
   */
  public boolean isEXEData()
  {
    return MQCEx.AOD_EXE.equalsIgnoreCase(applicationOriginData);
  }

  /** Mark current position in stream.
   * @return current data offset.
   * @throws IOException if an IO error occurs. 
   */
  public int saveDataOffset()
    throws IOException
  {
    return getDataOffset();
  }

  /** Restore current position in stream.
   * @throws IOException if reset is not permitted or a IO error occurs. 
   */
  public void restoreDataOffset(int offSet)
    throws IOException
  {
    setDataOffset(offSet);
  }

  /** Save message contents to a file.
   * @param parent target directory.
   * @param filename target filename.
   * @param overwriteExisting if true an existing file is overwritten.
   */
  public void saveTo(String parent, String filename, boolean overwriteExisting)
    throws IOException, IllegalStateException
  {
    File file = new File(parent, filename);
    save(file, overwriteExisting);
  }

  /** Save message contents to a file.
   * @param newFileName target filename.
   * @param overwriteExisting if true an existing file is overwritten.
   */
  public void save(String newFileName, boolean overwriteExisting)
    throws IOException, IllegalStateException
  {
    save(new File(newFileName), overwriteExisting);
  }

  /** Save message contents to a file.
   * @param file target file.
   * @param overwriteExisting if true an existing file is overwritten.
   */
  public void save(File file, boolean overwriteExisting)
    throws IOException, IllegalStateException
  {
    int dataLen = getDataLength();
    if (dataLen == 0)
      throw new IllegalStateException("Cannot save empty message.");
    if (!overwriteExisting && file.exists())
      throw new IOException("File [" + file.getPath() + "] already exists.");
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
      byte[] buffer = new byte[dataLen];
      readFully(buffer);
      os = new FileOutputStream(file);
      os.write(buffer);
    }
    finally
    {
      if (os != null)
        os.close();
    }
  }

  /** Writes the contents of a file to the message.
   * @param file reference to file.
   */
  public void read(File file)
    throws IOException
  {
    FileInputStream is = null;
    byte[] buffer = new byte[1024];
    int bytesRead = 0;
    try
    {
      is = new FileInputStream(file);
      if (file.length() > 4000000L)
        throw new IOException("File \"" + file.getPath() + "\" exceeds maximum size of 4000000 bytes.");
      bytesRead = is.read(buffer);
      while (bytesRead > 0)
      {
        write(buffer, 0, bytesRead);
        bytesRead = is.read(buffer);
      }
    }
    finally
    {
      if (is != null)
        is.close();
    }
  }

  /** Get the file name stored in the message.
   * @return message file name.
   */
  public String getFileName()
  {
    return applicationIdData.trim();
  }

  /** Get the file name for the current file type.
   * @return suitable file name for the type.
   */
  public String getFileNameByType()
  {
    String temp = getFileName();
    if ((temp == null) || (temp.length() == 0))
      temp = "" + ((new java.util.Date()).getTime());
    String lcname = temp.toLowerCase();
    if (isPITResult())
    {
      if (!lcname.endsWith(PIT_EXTENSION))
        temp = temp + PIT_EXTENSION;
    }
    else if (isHL7Result())
    {
      HL7Segment segment = getFirstSegmentByHeader(HL7Segment.HDR_MSH);
      if (segment != null && segment.getFieldCount() > 12)
        temp = segment.getString(12) + HL7_EXTENSION;
      else if (!lcname.endsWith(HL7_EXTENSION))
        temp = temp + HL7_EXTENSION;
    }
    return temp;
  }

  /** Find the first segment in the message data stream with the given header.
   * The data offset is restored afterwards.
   * @param header segment header to look for.
   * @return the segment, or null if not found.
   */
  public HL7Segment getFirstSegmentByHeader(String header)
  {
    HL7Segment segment = null;
    String line = null;
    int oldOffset = -1;
    try
    {
      oldOffset = getDataOffset();
      line = readLine();
      do
	    {
        if (line.startsWith(header))
        {
          segment = new HL7Segment(line);
          break;
        }
        line = readLine();
	    }
	    while (line != null); 
    }
    catch (IOException ex)
    {
    }
    finally
    {
      try
      {
        if (oldOffset != -1)
          this.setDataOffset(oldOffset);  
      }
      catch (IOException ex)
      {
      }
    }
    return segment;
  }  

  /** Creates acknowledgement messages out of a PIT or HL7 message.
   * @param app application name.
   * @param version application version.
   * @param sitecode site code returned in message.
   * @return acknowledge message.
   */
  public String createAck(String app, String version, String sitecode)
  {
    String ack = null;
    if (isHL7Result())
    {
      HL7Segment msh = getFirstSegmentByHeader(HL7Segment.HDR_MSH);
      if (msh == null)
        throw new Error("Unable to generate ACK. No MSH segment found.");
      ack =
        "MSH|^~\\&|" + app + "~" + version + "^" + sitecode + "|" +
        msh.getString(4) + "|EXLAB|NATA^2184^N|" +
        EDIDate.getHL7TimeStamp() + "||ACK|" +
        msh.getString(9) + "|P|2.3|" +
        msh.getString(13) + "||NE|NE" + "\r";
      ack = ack + "MSA|AA|" + msh.getString(9) + "||||" + "\r";
    }
    else if (isPITResult())
    {
      ack = getPITSiteCode() + "|" + getPITRunNumber() + "|" + EDIDate.getPITTimeStamp();
    }
    return ack;
  }

  /** Get the Run number for a PIT message.
   * @return PIT message run number, or null if not found.
   */
  public String getPITRunNumber()
  {
    String rn = getLineByPITLineNumber("003");
    return (rn==null ? null : rn.substring(23, 28).trim());
  }

  /** Get the site code for a PIT message.
   * @return PIT message site code, or null if not found.
   */
  public String getPITSiteCode()
  {
    String rn = getLineByPITLineNumber("004");
    return (rn==null ? null : rn.substring(13, 20).trim());
  }

  /** Return the PIT router line.
   * @return PIT router line or null if not found.
   */
  public String getPITRouterLine()
  {
    String rn = getLineByPITLineNumber("005");
    return (rn==null ? null : rn.substring(4).trim());
  }

  /** Determine if this message has the DI router flag.
   * @return true if DI router flag is set.
   */
  public boolean hasDIRouterFlag()
  {
    return (isPITResult() && MQCEx.RF_DI.equals(getPITRouterLine()));
  }

  /** Determine if this message has the DR router flag.
   * @return true if DR router flag is set.
   */
  public boolean hasDRRouterFlag()
  {
    return (isPITResult() && MQCEx.RF_DR.equals(getPITRouterLine()));
  }

  /** Determine if this message has the ED router flag.
   * @return true if ED router flag is set.
   */
  public boolean hasEDRouterFlag()
  {
    return (isPITResult() && MQCEx.RF_ED.equals(getPITRouterLine()));
  }

  /** Find the first line in the message data stream starting with the given PIT line number.
   * The data offset is restored afterwards.
   * @param ln PIT line number prefix.
   * @return the line, or null if not found.
   */
  public String getLineByPITLineNumber(String ln)
  {
    String line = null;
    String temp = null;
    int oldOffset = -1;
    try
    {
      oldOffset = getDataOffset();
      temp = readLine();
      do
	    {
        if (temp.startsWith(ln))
        {
          line = temp;
          break;
        }
        temp = readLine();
	    }
	    while (temp != null);
    }
    catch (IOException ex)
    {
    }
    finally
    {
      try
      {
        if (oldOffset != -1)
          this.setDataOffset(oldOffset);  
      }
      catch (IOException ex)
      {
      }
    }
    return line;
  }

  /** Writes an audit log record.
   * @param al audit log.
   * @param siteId source system site identifier.
   */
  public void writeAuditLog(AuditLog al, String siteId)
  {
    if (isHL7Result())
      writeHL7AuditLog(al, siteId);
    else if (isPITResult())
      writePITAuditLog(al, siteId);
  }


  /** Writes an HL7 audit log record.
   * @param al audit log.
   * @param siteId source system site identifier.
   */
  public void writeHL7AuditLog(AuditLog al, String siteId)
  {
    if (!isHL7Result())
      throw new Error("Not a HL7 result message.");
    HL7Segment msh = getFirstSegmentByHeader(HL7Segment.HDR_MSH);
    HL7Segment obr = getFirstSegmentByHeader(HL7Segment.HDR_OBR);
    HL7Segment pid = getFirstSegmentByHeader(HL7Segment.HDR_PID);
    try
    {
      String siteInfo = msh.getString(5);
      DelimitedString dsSiteInfo = new DelimitedString(siteInfo, msh.getString(1));
      DelimitedString fillerOrderNumberElem = new DelimitedString(obr.getString(3), msh.getString(1));
      al.println("Path. extract for site: " + siteId);
      al.println("Report Run Number: " + msh.getString(12) + " Created: " + msh.getString(6));
      al.println("Site code: " + dsSiteInfo.getString(0));
      al.println(pid.getString(5) + "   " + fillerOrderNumberElem.getString(0));
    }
    catch (IndexOutOfBoundsException | NullPointerException ex)
    {
      logger.severe("Error while writing audit log record: " + ex);
    }
  }

  /** Writes a PIT audit log record.
   * @param al audit log.
   * @param siteId source system site identifier.
   */
  public void writePITAuditLog(AuditLog al, String siteId)
  {
    int beginPos = 4;
    int patientCount = 0;
    int oldOffset = -1;
    if (!isPITResult())
      throw new Error("Not a PIT result message.");
    al.println("Path. extract for site: " + siteId);
    try
    {
      oldOffset = getDataOffset();
      String tempLine = this.readLine();
      do
      {
        if (tempLine.length() >= beginPos)
        {
          try
          {
            int lineNo = Integer.parseInt(tempLine.substring(0, 3));
            String line;
            switch (lineNo)
            {
              case 3: // Run #
              case 6:
                line = tempLine.substring(beginPos);
                al.println(line);
                break;                
              case 5: // Routing flag
                line = tempLine.substring(beginPos) + " (routing flag)";
                al.println(line);
                break;
              case 4: // Site code
                line = "Site code: " + tempLine.substring(13, 20);
                al.println(line);
                break;                
              case 21: // Patient details
                line = tempLine.substring(beginPos);
                al.println(line);
                patientCount++;
                break;
              case 29:
                line = "Number of patient reports: " + patientCount;
                al.println(line);
                break;                
            }
          }
          catch (NumberFormatException ex)
          {
          }
        }
        tempLine = this.readLine();
      }
      while (tempLine != null);
    }
    catch (IOException ex)
    {
    }
    finally
    {
      try
      {
        if (oldOffset != -1)
          this.setDataOffset(oldOffset);        
      }
      catch(IOException ex)
      {
      }
    }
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
