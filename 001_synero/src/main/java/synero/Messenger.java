/*
 * Holds one MQ queue manager connection and queues opened on first use: the data queue for
 * incoming messages, and the event, info, PIT ack, HL7 ack and order queues for outgoing ones.
 * logOn must come first. It connects by trying ports of the first channel definition, learns
 * whether syncpoint is available, builds put options and opens the event queue. When syncpoint is
 * available, gets from the data queue and puts made with defaultPutOptions join a unit of work
 * that commitWork or rollbackWork ends, while NoSync puts take effect at once. logOff closes the
 * queues, disconnects and clears the references.
 */
package synero;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueueManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.logging.Logger;

import synero.conf.Configuration;

import qml.ext.FileEx;
import qml.ext.Util;
import qml.mq.MQCEx;
import qml.mq.MQChannelDefinitionHelper;
import qml.mq.MQMessageEx;
import qml.mq.MQO;
import qml.mq.MQOpException;
import qml.mq.MQQueueEx;

public class Messenger implements IAcker, IStatusReporter
{	
	// queue/msgs - managed objects
	private Configuration configuration;
	private Logger logger;
	/**
	 * Left null, the connection goes to the default queue manager, shown as "<default>" in errors.
	 */
	String qmName;
	MQQueueManager qm = null;
	MQQueueEx dataQueue = null;
	MQQueueEx eventQueue = null;
	MQQueueEx infoQueue = null;
	MQQueueEx pitQueue = null;
	MQQueueEx hl7Queue = null;
	MQQueueEx ormQueue = null;
	/**
	 * One reused buffer for every outgoing message built by allocateMessage; each allocation
	 * clears it.
	 */
	MQMessageEx message = null;
	MQPutMessageOptions defaultPutOptions = null;
	/**
	 * Both put option sets start from the same value, and only defaultPutOptions gains the
	 * syncpoint flag.
	 */
	MQPutMessageOptions defaultPutOptionsNoSync = null;
	/**
	 * Stays null until getDataQueue opens the data queue and builds it.
	 */
	MQGetMessageOptions getMessageOptions = null;
	/**
	 * Refreshed on every connect by checkSyncpointSupport.
	 */
	boolean syncPointSupported = false;

	/**
	 * Leaves logger unset until setLogger is called.
	 */
	public Messenger(Configuration c)
	{
		configuration = c;
	}
	
	public Messenger(Configuration c, Logger al)
	{
		configuration = c;
		logger = al;
	}
	
	public void logOn() throws MQOpException
	{
		// A live connection is closed fully first, so queues opened on the old connection are
		// never reused.
		if(qm != null && qm.isConnected())
			logOff();
		connectToServer();
		defaultPutOptionsNoSync = new MQPutMessageOptions();
		defaultPutOptions = new MQPutMessageOptions();
		defaultPutOptionsNoSync.options = 2048;
		defaultPutOptions.options = 2048;
		// add syncpoint option
		if(syncPointSupported)
			defaultPutOptions.options += 2;
		// Unlike the other queues, the event queue is opened as soon as the connection is made.
		eventQueue = MQQueueEx.open(qm, getConfiguration().getServerInfo().getEventQueue(), 10288);
	}
	
	/**
	 * Uses only the first channel definition. Each pass calls setMQEnvironmentNewPort and then
	 * connects. The loop repeats while the manager reports not connected and the helper's port is
	 * still at or below getPortHi. An MQException ends the loop at once and is reported with the
	 * current port.
	 */
	private void connectToServer() throws MQOpException
	{
		ArrayList al = getConfiguration().getServerInfo().getChannelDefinitions();
		MQChannelDefinitionHelper cdh = (MQChannelDefinitionHelper) al.get(0);
		
		try
		{
			do
			{
				cdh.setMQEnvironmentNewPort();
				logger.fine("Connecting to: " + cdh.toStringCurrentPort());
				qm = new MQQueueManager(qmName);
			} while(!qm.isConnected() && cdh.getPort() <= cdh.getPortHi());
			syncPointSupported = checkSyncpointSupport();
		} catch(MQException mqe)
		{
			throw new MQOpException("Error connecting to server [" + (qmName == null ? "<default>" : qmName) 
				+ "] at [" + cdh.toStringCurrentPort() + "]", mqe);
		}
	}
	
	/**
	 * Closes each queue that is set and open, then disconnects. If a close throws, the later
	 * queues stay open and all fields keep their references.
	 */
	public void logOff() throws MQOpException
	{
		MQQueueEx[] qq = { this.dataQueue, this.eventQueue, this.infoQueue, this.pitQueue, this.hl7Queue, this.ormQueue };
		try
		{
			for(int i = 0; i < qq.length; i++)
			{
				if(qq[i] != null && qq[i].isOpen())
					qq[i].close();
				// Clears only the local array slot; the fields themselves are cleared after the
				// loop.
				qq[i] = null;
			}
		} catch(MQException mqe)
		{
			throw new MQOpException(mqe);
		}
		dataQueue = null;
		eventQueue = null;
		infoQueue = null;
		pitQueue = null;
		hl7Queue = null;
		ormQueue = null;
		try
		{
			if(qm != null && qm.isConnected())
				qm.disconnect();
		} catch(MQException mqe)
		{
			throw new MQOpException(mqe);
		}
		qm = null;
	}
	
	/**
	 * Gets a message from the data queue.
	 * 
	 * @param clearMsg Clears the message object before 
	 * attempting to get into it.
	 * @return <code>true</code> If a message was got; <code>false</code>
	 * if no message was available.
	 * @throws MQOpException if there is an unknown error getting
	 * the message.
	 */
	public boolean beginGeFromDataQueue(MQMessageEx m, boolean clearMsg) throws MQOpException
	{
		return beginGetMessage(getDataQueue(), m, clearMsg);
	}
	
	/**
	 * Gets into m with the shared getMessageOptions, which include syncpoint when available.
	 * clearMsg drops old contents and identifiers so that nothing from a previous message carries
	 * into the get. Returns false when the queue is empty.
	 */
	public boolean beginGetMessage(MQQueueEx que, MQMessageEx m, boolean clearMsg) throws MQOpException
	{
		boolean ok = false;
		
		try
		{
			if(clearMsg)
			{
				m.clearMessage();
				m.messageId = null;
				m.correlationId = null;
			}
			que.get(m, getMessageOptions);
			ok = true;
		}
		catch(IOException ex) { throw new MQOpException(ex); }
		catch(MQException ex)
		{
			// 2033: no message available
			if(ex.reasonCode != 2033)
				throw new MQOpException(ex);
		}
		return ok;
	}
	
	/**
	 * Builds its own options on every call instead of using getMessageOptions; like
	 * beginGetMessage, it returns false when no message is available.
	 */
	public boolean browseMessage(MQQueueEx que, MQMessageEx m, boolean clearMsg) throws MQOpException
	{
		boolean ok = false;
		
		try
		{
			if(clearMsg)
			{
				m.clearMessage();
				m.messageId = null;
				m.correlationId = null;
			}
			MQGetMessageOptions opts = new MQGetMessageOptions();
			opts.options = 73761;
			que.get(m, opts);
			ok = true;
		}
		catch(IOException ex) { throw new MQOpException(ex); }
		catch(MQException ex)
		{
			// 2033: no message available
			if(ex.reasonCode != 2033)
				throw new MQOpException(ex);
		}
		return ok;
	}
	
	/**
	 * Makes two passes over path. "ack" files go to the HL7 ack queue, then "orm" and "orr" files
	 * go to the order queue. Each file is read into the shared message, put with defaultPutOptions
	 * and moved to the uploaded directory. The first failure aborts the rest, and files already
	 * moved stay moved. With syncpoint, the puts wait for commitWork.
	 */
	public void uploadAcksOrms(String path) throws MQOpException
	{
		// Ensures the shared message exists before the loops use it directly.
		allocateMessage();
		
		MQQueueEx hl7AckQue = null;
		MQQueueEx ormQue = null;
		String uploadedDir = getConfiguration().getDirectories().getUploadedDir();
		File file = null;
		ArrayList files = FileEx.listFiles(path, "ack");
		
		if(files.size() > 0)
			hl7AckQue = getHl7AckQueue();
		for(int i = 0; i < files.size(); i++)
		{
			try
			{
				file = (File) files.get(i);
				// Cleared so the previous file's bytes aren't sent along with this one.
				message.clearMessage();
				message.read(file);
				hl7AckQue.put(message, defaultPutOptions);
				// A file left in place would be put again on the next upload.
				if(!file.renameTo(new FileEx(uploadedDir, file.getName())))
					throw new IOException("Unable to move [" + file.getPath() + "] to [" + uploadedDir + "].");
			} catch(IOException ioe)
			{
				throw new MQOpException("Error writing data to message.", ioe);
			} catch(MQException mqe)
			{
				throw new MQOpException("Error putting message to [" + hl7AckQue.name
					+ "].", mqe);
			}
		}
		
		files = FileEx.listFiles(path, "orm");
		files.addAll(FileEx.listFiles(path, "orr"));
		if(files.size() > 0)
			ormQue = getOrmQueue();
		for(int i = 0; i < files.size(); i++)
		{
			try
			{
				file = (File) files.get(i);
				message.clearMessage();
				message.read(file);
				ormQue.put(message, defaultPutOptions);
				// A file left in place would be put again on the next upload.
				if(!file.renameTo(new FileEx(uploadedDir, file.getName())))
					throw new IOException("Unable to move [" + file.getPath() + "] to [" + uploadedDir + "].");
			} catch(IOException ioe)
			{
				throw new MQOpException("Error writing data to message.", ioe);
			} catch(MQException mqe)
			{
				throw new MQOpException("Error putting message to [" + ormQue.name
					+ "].", mqe);
			}
		}
	}
	
	/**
	 * Put outside syncpoint, so the ack is delivered without waiting for commitWork.
	 */
	public void putPitAck(String ack) throws MQOpException
	{
		try
		{
			MQMessageEx msg = allocateMessage();
			msg.format = MQCEx.FMT_PIT_ACK;
			msg.writeString(ack);
			putToQueue(getPitAckQueue(), msg, defaultPutOptionsNoSync);
		} catch(IOException ioe)
		{
			throw new MQOpException("Error writing data to message.", ioe);
		}
	}
	
	public void putHl7Ack(String ack) throws MQOpException
	{
		try
		{
			MQMessageEx msg = allocateMessage();
			msg.format = MQCEx.FMT_HL7_ACK;
			msg.writeString(ack);
			putToQueue(getHl7AckQueue(), msg, defaultPutOptionsNoSync);
		} catch(IOException ioe)
		{
			throw new MQOpException("Error writing data to message.", ioe);
		}
	}
	
	public void putEventReport(String xml) throws MQOpException
	{
		try
		{
			MQMessageEx msg = allocateMessage();
			// The standard eight-character MQ string format name.
			msg.format = "MQSTR   ";
			msg.writeString(xml);
			putToQueue(getEventReportQueue(), msg, defaultPutOptionsNoSync);
		} catch(IOException ioe)
		{
			throw new MQOpException("Error writing data to message.", ioe);
		}
	}
	
	/**
	 * Put m's data directly to the server's event report queue.
	 */
	public void putEventReport(MQMessageEx m) throws MQOpException
	{
		putToQueue(getEventReportQueue(), m, defaultPutOptionsNoSync);
	}
		
	/**
	 * Put m's data directly to the server's info queue.
	 */
	public void putInfo(MQMessageEx m) throws MQOpException
	{
		putToQueue(getInfoQueue(), m, defaultPutOptionsNoSync);
	}
	
	/**
	 * Puts a message to a queue outside of syncpoint.
	 */
	public void putToQueueNoSyncpoint(MQQueueEx que, MQMessageEx m)
		throws MQOpException
	{
		putToQueue(que, m, this.defaultPutOptionsNoSync);
	}
	
	public void putToQueue(MQQueueEx que, MQMessageEx m)
		throws MQOpException
	{
		// Uses defaultPutOptions, which join the unit of work when syncpoint is available.
		putToQueue(que, m, this.defaultPutOptions);
	}
	
	/**
	 * Wraps any MQException with the queue's name.
	 */
	public void putToQueue(MQQueueEx que, MQMessageEx m, MQPutMessageOptions opts)
		throws MQOpException
	{
		try
		{
			que.put(m, opts);
		} catch(MQException mqe)
		{
			throw new MQOpException("Error putting message to [" + que.name
				+ "].", mqe);
		}
	}
	
	/**
	 * Always returns the same object, cleared and stamped with the jar name and current time, so
	 * an earlier result from it is overwritten.
	 */
	private MQMessageEx allocateMessage() throws MQOpException
	{
		try
		{
			if(this.message == null)
				this.message = new MQMessageEx();
			this.message.clearMessage();
			this.message.putApplicationName = Util.getJarName(this.getClass());
			this.message.putDateTime = (GregorianCalendar) GregorianCalendar.getInstance();
		}catch(IOException ioe)
		{
			throw new MQOpException("Error init'ing message.", ioe);
		}
		return this.message;
	}
	
	/**
	 * Opens the queue on first use; it then stays open until logOff. The other queue getters
	 * follow the same pattern.
	 */
	private MQQueueEx getEventReportQueue() throws MQOpException
	{
		if(this.eventQueue == null)
			eventQueue = MQQueueEx.open(qm, getConfiguration().getServerInfo().getEventQueue(), 10288);
			
		return eventQueue;
	}
	
	private MQQueueEx getInfoQueue() throws MQOpException
	{
		if(this.infoQueue == null)
			infoQueue = MQQueueEx.open(qm, getConfiguration().getServerInfo().getInfoQueue(), 10288);
			
		return infoQueue;
	}

	/**
	 * Remember to close the queue when done using it.
	 */
	public MQQueueEx openQueueForBrowse(String queName)  throws MQOpException
	{
		// The returned queue is not held in a field, so logOff does not close it.
		return MQQueueEx.open(qm, queName, MQO.MQOO_DEFAULT_BROWSE);
	}

	public MQQueueEx getPitAckQueue() throws MQOpException
	{
		if(this.pitQueue == null)
			pitQueue = MQQueueEx.open(qm, getConfiguration().getServerInfo().getPitAckQueue(), 10288);
			
		return pitQueue;
	}
	
	public MQQueueEx getHl7AckQueue() throws MQOpException
	{
		if(this.hl7Queue == null)
			hl7Queue = MQQueueEx.open(qm, getConfiguration().getServerInfo().getHl7AckQueue(), 10288);
			
		return hl7Queue;
	}
	
	public MQQueueEx getOrmQueue() throws MQOpException
	{
		if(this.ormQueue == null)
			ormQueue = MQQueueEx.open(qm, getConfiguration().getServerInfo().getOrderQueue(), 10288);
			
		return ormQueue;
	}
	
	/**
	 * The first call also builds getMessageOptions.
	 */
	public MQQueueEx getDataQueue() throws MQOpException
	{
		if(dataQueue == null)
			initDownloadFacilities();
		
		return dataQueue;
	}
	
	private void initDownloadFacilities() throws MQOpException
	{
		dataQueue = MQQueueEx.open(qm, configuration.getServerInfo().getDataQueue(), MQO.MQOO_DEFAULT_GET_BROWSE);
		
		getMessageOptions = new MQGetMessageOptions();
		getMessageOptions.options = MQO.MQGMO_DEFAULT;
		// add syncpoint option
		if(syncPointSupported)
			getMessageOptions.options += 2;
	}
	
	/**
	 * Does nothing without syncpoint, since every get and put is then already final.
	 */
	public void commitWork() throws MQOpException
	{
		if(syncPointSupported)
		{
			try
			{
				qm.commit();
			} catch(MQException mqex)
			{
				throw new MQOpException(mqex);
			}
		}
	}
	
	/**
	 * With syncpoint, MQ backout returns gotten messages to their queues and discards uncommitted
	 * puts.
	 */
	public void rollbackWork() throws MQOpException
	{
		if(syncPointSupported)
		{
			try
			{
				qm.backout();
			} catch(MQException mqex)
			{
				throw new MQOpException(mqex);
			}
		}
	}
	
	boolean checkSyncpointSupport()
	{
		int avail;
		try
		{
			avail = qm.getSyncpointAvailability();
			// 1: syncpoint available
			if(avail == 1)
			{
				logger.fine("Server supports syncpointing.");
				return true;
			}
			else
				logger.fine("Server does not support syncpointing.");
		}catch(MQException e)
		{
			// A failed query is only printed, and syncpoint is treated as unavailable.
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean getIsConnected()
	{
		return qm != null && qm.isConnected();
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
	 * @return Returns the qmName.
	 */
	public String getQmName()
	{
		return qmName;
	}
	/**
	 * @param qmName The qmName to set.
	 */
	public void setQmName(String qmName)
	{
		this.qmName = qmName;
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
	 * @return Returns the syncPointSupported.
	 */
	public boolean isSyncPointSupported()
	{
		return syncPointSupported;
	}
}
