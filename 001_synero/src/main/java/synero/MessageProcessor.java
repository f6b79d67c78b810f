/*
 * Routes each incoming MQ message by its type. Path results are written to an archive directory,
 * then to a primary or DI storage directory, then to any configured copy directories, and are then
 * acknowledged and audited. Software and XML command messages are saved to the upgrade directory,
 * and anything else goes to the contents directory. processMessage is the entry point and returns
 * the acknowledgement text, or null when no ack applies. Both save routines rewind the message to
 * offset zero before saving and restore the caller's offset in a finally block.
 */
package synero;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.logging.Logger;

import synero.conf.Configuration;

import qml.FileSystem;
import qml.HL7Result;
import qml.PITResult;
import qml.PathResult;
import qml.mq.MQMessageEx;
import qml.mq.MQOpException;

/**
 * Routines to deliver data from MQ messages to the file system.
 */
public class MessageProcessor
{
	private Configuration configuration;
	private Logger logger;
	private AuditLog auditLog = null;
	private PITResult pitResult = null;
	private HL7Result hl7Result = null;
	/**
	 * Counts path results as they arrive, including ones whose delivery then fails.
	 */
	private int resultCount;
	private boolean stopped = false;
	
	/**
	 * The HL7Result gets the same application name, version "3.0.0" and site code that
	 * processMessage later passes to createAck.
	 */
	public MessageProcessor(Configuration c, Logger log, AuditLog aud) throws IOException
	{
		configuration = c;
		logger = log;
		new SimpleDateFormat("_dd");
		configuration.getDirectories().getLogDir();

		auditLog = aud;
		pitResult = new PITResult(logger);
		hl7Result = new HL7Result(logger);
		hl7Result.setAppName(SyneRo.APP_NAME);
		hl7Result.setAppVersion("3.0.0");
		hl7Result.setSiteCode(configuration.getSiteInfo().getSiteCode());
		resultCount = 0;
	}
	
	public void terminate()
	{
		if(getAuditLog() != null)
			getAuditLog().close();
	}

	public String processMessage(MQMessageEx m) throws MQOpException
	{
		String ack = null;
		PathResult pr = null;
		if(m.isPathResult())
		{
			// Counted before delivery, so a delivery that throws still counts.
			resultCount++;		
			deliverPathResult(m);
			// The type check comes after deliverPathResult, so a result of unknown type is already
			// on disk when the exception is thrown.
			if(m.isHL7Result() || m.isPITResult())
			{
				ack = m.createAck(SyneRo.APP_NAME, "3.0.0", configuration.getSiteInfo().getSiteCode());
				m.writeAuditLog(auditLog, configuration.getSiteInfo().getSiteCode());
			}
			else
				throw new MQOpException("Unknown result type (format: " + m.format + 
				", AOD: " + m.applicationOriginData + ")");
		}
		else
		if(m.isSoftwareFormat() || m.isXmlCmdFormat())
		{
			writeMessageTo(getConfiguration().getDirectories().getUpgradeDir(), m);
		}
		else
		{
			logger.warning("Unknown message format. Saving to contents folder.");
			writeMessageTo(getConfiguration().getDirectories().getContentsDir(), m);
		}
		return ack;
	}
	
	/**
	 * Saves the whole message into dir, keeping only the last path component of the message's file
	 * name. For example, "in/x/res.dat" becomes dir/res.dat.
	 */
	private void writeMessageTo(String dir, MQMessageEx m) throws MQOpException
	{
		File file = null;
		int offset = 0;

		try
		{
			offset = m.saveDataOffset();
			file = new File(dir, (new File(m.getFileName())).getName());
			getLogger().info("Saving to [" + file.getPath() + "].");
			// Saves from the start of the data, wherever the caller's reading had reached.
			m.setDataOffset(0);
			m.save(file, true);
		}
		catch(IOException e)
		{
			throw new MQOpException("Error saving to [" + file.getPath()
				+ "].", e);
		}
		finally
		{
			try
			{
				// Runs whether or not the save worked, so the caller sees the message positioned
				// as before; a failure to restore is ignored.
				m.restoreDataOffset(offset);
			}
			catch(IOException x)
			{}
		}
	}
	
	/**
	 * Destinations in order are: the archive, then the DI directory for DI results or the primary
	 * directory otherwise, then each copy directory. Each one gets a file whose name
	 * FileSystem.createNumberedFileIf picks. A failure before the second save completes throws
	 * MQOpException. A later failure is only logged, and the loop stops there. For example, with
	 * [arch, primary, copy1, copy2], a failure on copy1 is logged and copy2 is never tried; a
	 * failure on arch or primary throws.
	 */
	public void deliverPathResult(MQMessageEx m) throws MQOpException
	{
		String archDir = getConfiguration().getDirectories().getOldResultDir();
		String filename = (new File(m.getFileNameByType())).getName();
		String temp = null;
		File file = null;
		int offset = 0;
		boolean delivered = false;
		ArrayList destDirs = new ArrayList();
		
		destDirs.add(archDir);
		if(m.isDIResult())
			destDirs.add(getConfiguration().getStorageInfo().getDIDir());
		else
			destDirs.add(getConfiguration().getStorageInfo().getPrimaryDir());
		destDirs.addAll(getConfiguration().getStorageInfo().getCopyDirs());
		try
		{
			offset = m.saveDataOffset();
			for(int i = 0; i < destDirs.size(); i++)
			{
				// Elements are untyped, so the path comes from toString.
				temp = destDirs.get(i).toString();
				file = FileSystem.createNumberedFileIf(temp, filename, true);
				getLogger().info(file.getPath());
				m.setDataOffset(0);
				m.save(file, true);
				// Becomes true only once index 1 (primary or DI) has been saved, marking the
				// required copies as done.
				if(!delivered && i >= 1)
					delivered = true;
			}
		}
		catch(IOException e)
		{
			if(!delivered)
			{
				throw new MQOpException("Error saving "
					+ new File(temp, filename).getPath(), e);
			}
			else
			{
				getLogger().info("Error copying to " + new File(temp, filename).getPath());
			}
		}
		finally
		{
			try
			{
				m.restoreDataOffset(offset);
			}
			catch(IOException x)
			{}
		}
	}

	/**
	 * Uses createTempFile only to get an unused name, then deletes the file. If dir cannot be
	 * used, falls back to "synero_" plus the current milliseconds plus ".dat".
	 */
	public String generateTempFileName(String dir)
	{
		try
		{
			File f = File.createTempFile("synero", ".dat", new File(dir));
			f.delete();
			// Only the bare name is returned, not the directory.
			return f.getName();
		}catch(IOException e)
		{
			return "synero_" + System.currentTimeMillis() + ".dat";
		}
	}
	/**
	 * @return Returns the configuration.
	 */
	public Configuration getConfiguration()
	{
		return configuration;
	}
	/**
	 * @param configuration The configuration to set.
	 */
	public void setConfiguration(Configuration configuration)
	{
		this.configuration = configuration;
	}
	/**
	 * @return Returns the logger.
	 */
	public Logger getLogger()
	{
		return logger;
	}
	/**
	 * @param logger The logger to set.
	 */
	public void setLogger(Logger logger)
	{
		this.logger = logger;
	}
	/**
	 * @return Returns the stopped.
	 */
	public boolean isStopped()
	{
		return stopped;
	}
	/**
	 * @param stopped The stopped to set.
	 */
	public void setStopped(boolean stopped)
	{
		this.stopped = stopped;
	}
	/**
	 * @return Returns the auditLog.
	 */
	public AuditLog getAuditLog()
	{
		return auditLog;
	}
	/**
	 * @param auditLog The auditLog to set.
	 */
	public void setAuditLog(AuditLog auditLog)
	{
		this.auditLog = auditLog;
	}
	/**
	 * @return Returns the resultCount.
	 */
	public int getResultCount()
	{
		return resultCount;
	}
	/**
	 * @param resultCount The resultCount to set.
	 */
	public void setResultCount(int resultCount)
	{
		this.resultCount = resultCount;
	}
}
