/*
 * Runs one download cycle between this site and a message-queue server, and carries out command
 * files dropped into the upgrade directory. execute drives the cycle: initTransferSubSystems
 * reloads and validates the configuration, opens the activity log, message processor and
 * Messenger, and logs on. performTransfer then drains the data queue, executeCmds runs the queued
 * commands, and terminateTransfer reports the logout and releases everything. The messenger,
 * activity log and processor are fields shared by all of these steps, and most helpers assume a
 * live connection. Listeners receive numbered events at fixed points in the cycle, and another
 * started instance can ask a running transfer to stop.
 */
package synero;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import synero.conf.Configuration;
import synero.conf.Directories;
import synero.conf.ui.ConfigurationView;
import synero.reporting.Dir;
import synero.reporting.DirList;

import qml.IOUtil;
import qml.SingleInstanceException;
import qml.ext.ConfigurationException;
import qml.ext.FileEx;
import qml.ext.Util;
import qml.mq.AesMQMessageDecrypter;
import qml.mq.MQFile;
import qml.mq.MQMessageEx;
import qml.mq.MQOpException;
import qml.mq.MQQueueEx;

public class SyneRo extends SyneRoBase implements ITransferingTask {
	/**
	 * Volatile so that a write from any thread is seen by the transfer loops. execute sets
	 * transfering at its start and clears it at its end, and run checks it to avoid starting
	 * twice.
	 */
	private volatile boolean transfering = false;
	/**
	 * Checked before each message by the download and get/browse loops, so a stop request ends
	 * them between messages. terminateTransfer resets it for the next cycle.
	 */
	private volatile boolean stopped = false;
	ActivityLog activityLog = null;
	MessageProcessor mp = null;
	Messenger msngr = null;
	ActivityLogHelper activityLogHelper = null;
	long logOnTime;
	/**
	 * Set to true only on the fully successful path of initTransferSubSystems and cleared by
	 * terminateTransfer. performTransfer and doCmdGetBrowse refuse to run without it.
	 */
	boolean transferSystemReady = false;
	int messagesDownloaded = 0;
	int syneroAcksUploaded = 0;

	Vector syneroEventListners = new Vector();

	/**
	 * If any step throws, constructionCompleted stays false and the finally block calls the base
	 * dispose, so a half-built instance does not keep what the base constructor acquired. Log
	 * directory permissions are set only after a successful build.
	 */
	public SyneRo() throws ConfigurationException,
			SingleInstanceException, IOException {
		super(SyneRoConst.SYNERO_INSTANCE_PORT);
		boolean constructionCompleted = false;
		try {
			setConfiguration(loadConfiguration());
			// A trailing ".jar" is dropped and the rest lowercased, e.g. "SyneRo.jar" gives
			// "synero".
			String fname = getName().replaceAll("\\.jar$", "").toLowerCase();
			Logger lgr = createLogger(LOG_NAME, getConfiguration()
					.getDirectories().getLogDir(), fname);
			lgr.setLevel(getConfiguration().getLogLevel());
			setLogger(lgr);

			configureServerLogon();

			constructionCompleted = true;
			Util.setUnixFilePermissions(getConfiguration().getDirectories()
					.getLogDir()
					+ "/*", "666");
		} finally {
			if (!constructionCompleted)
				super.dispose();
		}
	}

	/**
	 * Routine to setup the remote logon to the server.
	 */
	protected void configureServerLogon() {
		Configuration conf = getConfiguration();

		String sh = conf.getSiteInfo().getSiteCode();
		String pw = conf.getSiteInfo().getPassword();

		// The cipher suite is a static field of MQEnvironment, so it applies to every MQ
		// connection in the JVM. One key database under the config directory serves as both key
		// store and trust store, with the same password, through the standard JSSE system
		// properties.
		if(conf.isSslEnabled()) {
			MQEnvironment.sslCipherSuite = conf.getSslCipherSuite();
			String kdb = FileEx.combine(conf.getDirectories().getConfigDir(), conf.getKeyDatabase());
			String ksp = conf.getKeyStorePassword();

			System.getProperties().put("javax.net.ssl.keyStore", kdb);
			System.getProperties().put("javax.net.ssl.keyStorePassword", ksp);
			System.getProperties().put("javax.net.ssl.trustStore", kdb);
			System.getProperties().put("javax.net.ssl.trustStorePassword", ksp);
		}
	}

	/**
	 * Handler called when another instance of this jar is started. If the
	 * "stop" message is sent during a transfer, cancel the data transfer.
	 */
	@Override
	public void onInstanceMessage(String message) {
		String msg = getClass().getName()
				+ ": New instance detected...[mode = " + message + "]";
		logger.fine(msg);
		if (message.compareToIgnoreCase(SyneRoConst.STOP) == 0) {
			if (transfering)
				stopped = true;
		}
	}

	/**
	 * The candidates are the primary directory, the DI directory when its path is non-empty, and
	 * every copy directory. The first one that is not writable is logged and ends the check with
	 * false.
	 */
	private boolean checkResultDirectories() {
		Configuration conf = getConfiguration();
		ArrayList dirs = new ArrayList();

		dirs.add(conf.getStorageInfo().getPrimaryDir());

		if (conf.getStorageInfo().getDIDir().length() > 0)
			dirs.add(conf.getStorageInfo().getDIDir());

		dirs.addAll(conf.getStorageInfo().getCopyDirs());

		for (int i = 0; i < dirs.size(); i++) {
			if (!IOUtil.isDirectoryhWritable(dirs.get(i).toString())) {
				logger.severe("- Result folder check failed ("
						+ dirs.get(i).toString() + ")");
				return false;
			}
		}

		return true;
	}

	/**
	 * Return the next scheduled time, reloading the configuration first if
	 * needed.
	 */
	public Date getScheduleTime() {
		// A reload failure is only logged, and the next time is then taken from the configuration
		// already held.
		try {
			this.reloadConfigurationIf();
		} catch (ConfigurationException ce) {
			logger.severe(Util.extractExceptionInfo(ce));
			ce.printStackTrace();
		}
		return getConfiguration().getSchedulingInfo().getNextScheduledTime();
	}

	public boolean getCanStartTransfer() {
		return !transfering;
	}

	/**
	 * Runs on the Swing event thread with a freshly loaded configuration, independent of any
	 * running instance. Passing editing=false opens the view locked.
	 */
	public static void showConfigurationView(final boolean editing) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					Configuration conf = SyneRoBase.loadConfiguration();
					ConfigurationView cv = new ConfigurationView(conf);
					cv.setEditingLocked(!editing);
					cv.setVisible(true);
				} catch (ConfigurationException cex) {
					cex.printStackTrace();
				}
			}
		});
	}

	/**
	 * Sets mode 666 on every file listed in the log directory, including files created since the
	 * constructor ran, such as a newly opened activity log.
	 */
	private void fixLogFilePermissions() {
		ArrayList files = FileEx.listFiles(getConfiguration().getDirectories()
				.getLogDir(), null);

		for (int i = 0; i < files.size(); i++) {
			Util.setUnixFilePermissions(files.get(i).toString(), "666");
		}
	}

	/**
	 * Create all objects needed for data transfer.
	 */
	private void initTransferSubSystems() {
		// A configuration that fails to reload or validate ends setup here, leaving
		// transferSystemReady false so that execute skips the transfer.
		try {
			this.reloadConfigurationIf();
			this.validateConfiguration();
			fixLogFilePermissions();
		} catch (ConfigurationException ex) {
			ex.printStackTrace();
			logger.severe(ex.getMessage());
			return;
		}

		logger.fine("Initializing transfer subsystems...");

		Configuration conf = getConfiguration();
		Date today = new Date();
		boolean ok = true;

		// The counters start at zero for each cycle, and logOnTime is later used by
		// terminateTransfer to compute the session duration in seconds.
		messagesDownloaded = 0;
		syneroAcksUploaded = 0;
		logOnTime = today.getTime();
		try {
			MQException.logExclude(new Integer(2033)); // No messages in queue.

			// The log name carries only the day of the month, e.g. "activitylog_07.xml" on the
			// 7th. The same file name therefore recurs on the same day of later months.
			SimpleDateFormat df = new SimpleDateFormat("_dd");
			String logDir = conf.getDirectories().getLogDir();
			activityLog = new ActivityLog(new File(logDir, "activitylog"
					+ df.format(today) + ".xml"));
			activityLogHelper = new ActivityLogHelper(conf.getSiteInfo()
					.getSiteCode());
			msngr = new Messenger(conf, logger);
			mp = new MessageProcessor(conf, logger, AuditLog.createInstance(logDir));
			fixLogFilePermissions();
		} catch (FileNotFoundException ex) {
			ok = false;
			logger.severe(ex.getMessage());
		} catch (IOException ex) {
			ok = false;
			logger.severe(ex.getMessage());
		}

		// Logon is tried only once every local object has been created. A failed logon leaves
		// msngr disconnected, so terminateTransfer just closes the local objects.
		if (ok) {
			try {
				msngr.logOn();
				logger.info("- Connection to server... Successful");
			} catch (MQOpException ex) {
				ok = false;
				logger.severe("- Connection to server... Failed");
				logger.severe(ex.getMessage());
				if (ex.getCause() != null
						&& ex.getCause() instanceof MQException) {
					logger
							.severe("Cause: "
									+ ((MQException) ex.getCause()).getMessage());
				}
				// Closes the activity log and message processor opened above.
				terminateTransfer();
			}
		}

		if (ok) {
			try {
				// Check if result directories exist and are accessible.
				if (checkResultDirectories() == false) {
					logger.severe("- Result folder check... Failed");
					msngr
							.putEventReport(activityLog
									.report(activityLogHelper
											.newError("Result folder check failed.")));
					// Logs off and closes what was opened, as execute skips the transfer.
					terminateTransfer();
				} else {
					logger.info("- Result folder check... Successful");
					msngr.putEventReport(activityLog.report(activityLogHelper
							.newLogin()));
					transferSystemReady = true;
				}
			} catch (MQOpException ex) {
				ok = false;
				String error = ex.getMessage();
				logger.severe(error);
				// An error is sent to the server, and the session closed, only while the
				// connection is still up.
				if (msngr.getIsConnected()) {
					reportToServer(activityLog.report(activityLogHelper
							.newError(ex.getMessage())));
					terminateTransfer();
				}
			}
		}
	}

	/**
	 * Cleanup all object created in 'initTransferSubSystems' call.
	 */
	private void terminateTransfer() {
		// Fires event 2 on entry and event 3 on exit. The logout report, which carries the session
		// duration, is sent only when connected. Any uncommitted work is rolled back first, and
		// failures to send or to log off are ignored so that local cleanup always proceeds.
		fireSyneRoEvent(this, 2);
		if (msngr != null && msngr.getIsConnected()) {
			logger.fine("Finalizing transfer...");
			long duration = (System.currentTimeMillis() - logOnTime) / 1000;
			LogoutRequest lo = activityLogHelper.newLogout();
			lo.setDuration(duration);
			String status = activityLog.report(lo);
			rollbackWorkIgnoreError(msngr);

			try {
				msngr.putEventReport(status);
			} catch (MQOpException ex) {
			} finally {
				try {
					msngr.logOff();
				} catch (MQOpException ex) {
				}
			}
		}
		// These resets let the next execute rebuild the subsystems from scratch and clear any
		// pending stop request.
		msngr = null;
		transferSystemReady = false;
		stopped = false;
		if (activityLog != null) {
			activityLog.flush();
			activityLog.close();
			activityLog = null;
		}
		logger.info(messagesDownloaded + " total messages downloaded.");
		// mp.getResultCount was reset at the start of performTransfer, so the figures cover this
		// cycle only.
		if (mp.getResultCount() > 0 || syneroAcksUploaded > 0) {
			logger.info("- " + mp.getResultCount()
					+ " result batches downloaded.");
			logger.info("- " + syneroAcksUploaded
					+ " SyneRo acknowledgements uploaded.");
		} else {
			logger.info("- No result batches to download.");
		}
		mp.terminate();
		mp = null;
		logger.info("Disconnected from server.");
		fireSyneRoEvent(this, 3);
	}

	/**
	 * Where the transfer takes place.
	 */
	private void performTransfer() {
		if (transferSystemReady == false) {
			logger.severe("subsystems not ready.");
			throw new IllegalStateException();
		}

		fireSyneRoEvent(this, 1);
		MQMessageEx m = new MQMessageEx(logger);
		AesMQMessageDecrypter decrypter = new AesMQMessageDecrypter(logger);
		int count = 0;
		String ack = null;
		// The decryption key text is the site code followed directly by the site password, e.g.
		// "S01" and "pw" give "S01pw".
		String password = new StringBuffer(getConfiguration().getSiteInfo()
				.getSiteCode())
			.append(getConfiguration().getSiteInfo().getPassword())
			.toString();

		decrypter.init(password);

		try {
			m.setVersion(2);
		} catch (MQException ex) {
		}

		// send to the log file
		logger.finest("Begin downloading...");
		try {
			mp.setResultCount(0);
			// Each loop pass gets one message within a unit of work. Messages whose origin data
			// starts with "AES" are decrypted before processing, and all others are processed as
			// received. Work is committed per message when sync points are supported.
			while (!stopped && msngr.beginGeFromDataQueue(m, true)) {
				count++;
				String msg = "ID: " + new String(m.messageId) + ", format: "
						+ m.format + ", AOD: " + m.applicationOriginData
						+ ", AID: " + m.applicationIdData + ", len: "
						+ m.getDataLength();
				logger.fine(msg);
				if (m.applicationOriginData.startsWith("AES")) {
					MQMessageEx mx = decrypter.decrypt(m);
					ack = mp.processMessage(mx);
					messagesDownloaded++;
				} else {
					ack = mp.processMessage(m);
					messagesDownloaded++;
				}

				if (msngr.isSyncPointSupported())
					msngr.commitWork();

				// The ack is sent only after the commit above, and its queue depends on whether
				// the message was an HL7 or a PIT result. A failed put is reported but does not
				// stop the loop.
				if (ack != null) // Make sure HL7 ACK, if any, is put last.
				{
					try {
						if (m.isHL7Result()) {
							msngr.putHl7Ack(ack);
						} else if (m.isPITResult()) {
							msngr.putPitAck(ack);
						}
						syneroAcksUploaded++;
					} catch (MQOpException ex) {
						logger.severe(ex.getMessage());
						reportToServer(activityLog.report(activityLogHelper
								.newError("Error putting ack [" + ack + "]")));
					}
				}
			}
		} catch (MQOpException ex) {
			// Rollback any changes that may have been performed in the db.
			if (msngr.isSyncPointSupported())
				rollbackWorkIgnoreError(msngr);
			logger.severe(ex.getMessage());
			reportToServer(activityLog.report(activityLogHelper
					.newError(ex.getMessage())));
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			logger.severe(ex.getMessage());
		}

		// Event 3 fires here and fires again at the end of terminateTransfer.
		fireSyneRoEvent(this, 3);
	}

	/*
	 * Command handler: gets or browses the messages of the given queue and
	 * processes them.
	 */
	private void doCmdGetBrowse(String queName, boolean bGet) {
		// bGet=true removes each message from the named queue and commits after processing.
		// bGet=false browses, leaving the messages in place, so no commit or rollback applies.
		// Both modes open the queue through openQueueForBrowse, and the queue is closed in the
		// finally block whatever happens.
		if (transferSystemReady == false) {
			throw new IllegalStateException();
		}

		MQQueueEx que = null;
		MQMessageEx m = new MQMessageEx(logger);
		int count = 0;

		try {
			m.setVersion(2);
		} catch (MQException ex) {
		}

		try {
			que = msngr.openQueueForBrowse(queName);

			while (!stopped
					&& (bGet ? msngr.beginGetMessage(que, m, true) : msngr
							.browseMessage(que, m, true))) {
				String msg = "ID: " + new String(m.messageId) + ", format: "
						+ m.format + ", AOD: " + m.applicationOriginData
						+ ", AID: " + m.applicationIdData + ", len: "
						+ m.getDataLength();
				logger.fine(msg);
				mp.processMessage(m);

				if (bGet && msngr.isSyncPointSupported())
					msngr.commitWork();

				count++;
			}
		} catch (MQOpException ex) {
			// Rollback any changes that may have been performed in the db.
			if (bGet && msngr.isSyncPointSupported())
				rollbackWorkIgnoreError(msngr);
			logger.severe(ex.getMessage());
			reportToServer(activityLog.report(activityLogHelper
					.newError(ex.getMessage())));
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (que != null) {
				try {
					que.close();
				} catch (MQException ex) {
				}
			}
		}
	}

	/**
	 * UPDATE:file1,file2,.. BASEDDIR
	 */
	private void doCmdUpdate(Cmd cmd) throws SyneRoCmdException {
		// Requires exactly one colon in the name. For example, "UPDATE:a.jar,b.jar" with
		// parameters "$(LIB)" appends the lines "<upgrade>/a.jar<TAB><lib>/a.jar" and
		// "<upgrade>/b.jar<TAB><lib>/b.jar" to update.files in the upgrade directory.
		String[] ss = cmd.getName().split(":");
		if (ss.length != 2) {
			throw new SyneRoCmdException(
					"Invalid update cmd: " + cmd.toString());
		}

		String s = ss[1]; // file1,file2,..
		String[] srcNames = s.split(",");

		String dst = translatePath(cmd.getParameters());
		String upgrade = getConfiguration().getDirectories().getUpgradeDir();
		String filename = "update.files";

		PrintWriter out = null;
		try {
			File updatefiles = new File(upgrade, filename);
			// The file is opened in append mode, so lines from earlier update commands are kept.
			out = new PrintWriter(new BufferedWriter(new FileWriter(updatefiles,
					true)));
			for (int i = 0; i < srcNames.length; i++) {
				File srcFile = new File(upgrade, srcNames[i]);
				File dstFile = new File(dst, srcNames[i]);
				out.println(srcFile.toString() + "\t" + dstFile.toString());
			}
			out.flush();
		} catch (IOException ex) {
			throw new SyneRoCmdException("Error writing update file: ", ex);
		} finally {
			if (out != null) {
				out.flush();
				out.close();
			}
		}

	}

	/**
	 * Convenient method to translate any string with tags like $(BASEDIR) into
	 * its runtime value. Tags default values will be taken from configuration
	 * file.
	 */
	public String translatePath(String input) {
		// Each tag of the form $(NAME) is replaced by a configured directory, and an unknown tag
		// throws Error. For example, with a base directory of C:\app, "$(BASEDIR)\bin" becomes
		// "C:/app\bin", which File then normalises for the platform.
		Pattern p = Pattern.compile("\\$\\(([A-Z]+\\))");
		Matcher m = p.matcher(input);
		StringBuffer sb = new StringBuffer();
		Directories dirs = getConfiguration().getDirectories();
		String translated = "";

		while (m.find()) {
			if (m.group().equals("$(BASEDIR)"))
				translated = dirs.getBaseDir();
			else if (m.group().equals("$(BIN)"))
				translated = dirs.getBinDir();
			else if (m.group().equals("$(LIB)"))
				translated = dirs.getLibDir();
			else if (m.group().equals("$(CONFIG)"))
				translated = dirs.getConfigDir();
			else if (m.group().equals("$(PRIMARYDIR)"))
				translated = getConfiguration().getStorageInfo()
						.getPrimaryDir();
			else
				throw new Error("Unknown path variable (" + m.group() + ").");

			// appendReplacement treats backslashes (and $) in the replacement as escapes. Turning
			// Windows backslashes into slashes keeps them from being read that way.
			translated = translated.replaceAll("\\\\", "/"); // perl-like
																// group
																// handling.
			m.appendReplacement(sb, translated);
		}

		m.appendTail(sb);

		String ret = new File(sb.toString()).toString(); // make sure the file
															// name is consistent
															// with the OS.
		return ret;
	}

	/**
	 * Disposal method for all resources.
	 */
	public void dispose() {
		// The base resources are released first, and an open session is ended only if a messenger
		// still exists. Event 5 fires last.
		super.dispose();
		if (msngr != null) {
			terminateTransfer();
		}
		fireSyneRoEvent(this, 5);
	}

	/**
	 * Helper method to avoid having to catch exception in rollback calls.
	 */
	private void rollbackWorkIgnoreError(Messenger msngr) {
		try {
			msngr.rollbackWork();
		} catch (MQOpException ex) {
			logger.severe(ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Used internally in order to reject invalid configuration files.
	 * 
	 * @throws ConfigurationException
	 */
	private void validateConfiguration() throws ConfigurationException {
		if (getConfiguration().validate() == false) {
			throw new ConfigurationException(
					"Invalid or non-existent configuration. Check "
							+ getConfiguration().getFileName() + ".");
		}
	}

	/**
	 * Deletes all old result sets.
	 */
	public void performSysCleanUp() {
		Configuration conf = getConfiguration();
		// For example, on a run 21 days after a file was last modified, that file is still kept. A
		// file last modified 22 days earlier is older than the cutoff and is deleted.
		int maxDays = 21;
		Calendar tempDate = GregorianCalendar.getInstance();
		File file;

		tempDate.add(Calendar.DATE, (maxDays * -1));

		Date age21 = tempDate.getTime();
		ArrayList files = FileEx.listFiles(conf.getDirectories()
				.getOldResultDir(), null);

		files.addAll(FileEx.listFiles(conf.getDirectories().getUploadedDir(),
				null));

		for (int i = 0; i < files.size(); i++) {
			file = (File) files.get(i);
			if (age21.after(new Date(file.lastModified()))) {
				logger.info("Deleting old file [" + file + "]");
				file.delete();
			}
		}
	}

	/*
	 * Executes all commands from the command files in the upgrade directory.
	 */
	public void executeCmds() {
		Configuration conf = getConfiguration();
		String xmlDir = conf.getDirectories().getUpgradeDir();
		// Every .xml file in the upgrade directory is treated as a command file.
		ArrayList cmds = FileEx.listFiles(xmlDir, ".xml");

		for (int i = 0; i < cmds.size(); i++) {
			try {
				File cmd_file = (File) cmds.get(i);
				CmdFile cmd = CmdFile.fromFile(cmd_file);

				if (cmd.getCount() > 0) {
					try {
						// A failure while executing is logged and reported, and the file is still
						// renamed to .done below so it is not run again.
						executeCmdFile(cmd);
					} catch (Throwable t) {
						logger.severe(t.getMessage());
						reportToServer(activityLog.report(activityLogHelper
								.newError(t.getMessage())));
					}
				}

				// After execution the file is renamed to .done, replacing any earlier .done file
				// of the same name. When CmdFile.fromFile throws, the rename is skipped and the
				// file stays in place, so it is read again on the next run.
				File done = new File(cmd_file.toString() + ".done");

				if (done.exists())
					done.delete();
				cmd_file.renameTo(done);

			} catch (SyneRoCmdException ex) {
				logger.severe(ex.getMessage());
				reportToServer(activityLog.report(activityLogHelper
						.newError(ex.getMessage())));
			}
		}
	}

	/*
	 * Executes the commands of the given command file.
	 */
	private void executeCmdFile(CmdFile mqlc) throws SyneRoCmdException {
		// Commands run in file order. The first one that throws SyneRoCmdException stops the rest
		// of the file. Names are matched by prefix after lowercasing.
		for (int i = 0; i < mqlc.getCount(); i++) {
			Cmd cmd = mqlc.getAt(i);
			String name = cmd.getName().toLowerCase();
			// Only the upload branch receives the lowercased parameters. Get/browse and dirlist
			// receive the parameter text as written.
			String pars = cmd.getParameters().toLowerCase();

			getLogger().fine("Executing: " + cmd);

			if (name.startsWith(CmdFile.CMD_BROWSE)
					|| name.startsWith(CmdFile.CMD_GET)) {
				doCmdGetBrowse(cmd.getParameters(), name
						.startsWith(CmdFile.CMD_GET));
			} else if (name.startsWith(CmdFile.CMD_UPDATE)) {
				doCmdUpdate(cmd);
			} else if (name.startsWith(CmdFile.CMD_UPLOAD)) {
				if (pars.startsWith(CmdFile.PAR_UPLOAD_AUDIT_LOG)
						|| pars.startsWith(CmdFile.PAR_UPLOAD_ACTIVITY_LOG)
						|| pars.startsWith(CmdFile.PAR_UPLOAD_CONFIG)
						|| pars.startsWith(CmdFile.PAR_UPLOAD_LOG)) {
					doCmdUpload(pars);
				} else
					throw new SyneRoCmdException(
							"Unknown upload parameters: " + cmd.toString());
			} else if (name.startsWith(CmdFile.CMD_DIRLIST)) {
				doCmdDirList(cmd);
			} else if (name.startsWith(CmdFile.CMD_RESULTDIRS)) {
				doCmdResultDirs();
			} else {
				throw new SyneRoCmdException("Unknown cmd: " + cmd.toString());
			}
		}
	}

	/*
	 * Uploads a directory listing of every result directory.
	 */
	private void doCmdResultDirs() {
		// Unlike checkResultDirectories, copy directories come before the DI directory here. The
		// list index ends up in each report name: the primary directory becomes
		// "<site>-dirlist_0.xml", and each listing has depth 10.
		Configuration conf = getConfiguration();
		String siteCode = conf.getSiteInfo().getSiteCode();
		ArrayList dirs = new ArrayList();

		dirs.add(conf.getStorageInfo().getPrimaryDir());
		dirs.addAll(conf.getStorageInfo().getCopyDirs());
		if (conf.getStorageInfo().getDIDir().length() > 0)
			dirs.add(conf.getStorageInfo().getDIDir());

		for (int i = 0; i < dirs.size(); i++) {
			String filename = new File(conf.getDirectories().getReportsDir(),
					siteCode + "-dirlist_" + i + ".xml").toString();
			uploadDirList(siteCode, dirs.get(i).toString(), filename, 10);
		}
	}

	/*
	 * Uploads a directory listing; parameters are "base-dir[,name=depth]".
	 */
	private void doCmdDirList(Cmd cmd) throws SyneRoCmdException {
		// For example, "$(BASEDIR)/data,depth=3" gives the base "$(BASEDIR)/data" and depth 3. A
		// second part without "=", or with a value that is not a number, leaves the depth at 10.
		String[] pars = cmd.getParameters().split(",");
		String basedir = null;
		File dirlist = null;
		Configuration conf = getConfiguration();
		String siteCode = conf.getSiteInfo().getSiteCode();
		int depth = 10;

		if (pars.length >= 1) {
			basedir = pars[0];

			if (pars.length >= 2) {
				int i = pars[1].indexOf("=");

				if (i != -1) {
					String temp = pars[1].substring(i + 1);
					try {
						depth = Integer.parseInt(temp);
					} catch (NumberFormatException ex) {
					}
				}
			}
		}

		if (basedir == null || basedir.length() == 0) {
			throw new SyneRoCmdException("Invalid basedir value: "
					+ cmd.toString());
		}

		basedir = translatePath(basedir);

		File dir = new File(basedir);
		logger.fine("Processing: [" + dir.toString() + "]");
		if (dir.exists() == false) {
			throw new SyneRoCmdException(
					"Unable to do dirlist. Directory does not exist: "
							+ cmd.toString());
		}

		String filename = new File(conf.getDirectories().getReportsDir(),
				siteCode + "-dirlist.xml").toString();
		uploadDirList(siteCode, dir.toString(), filename, depth);
	}

	/*
	 * Upload method.
	 */
	private void uploadDirList(String siteCode, String dir, String filename,
			int depth) {
		// Any earlier report at the target path is deleted before the listing is saved and sent.
		// The report file itself is not removed after upload.
		try {
			/*
			 * Create the required XML file for DirList report.
			 */
			File file = new File(filename);
			if (file.exists())
				file.delete();

			DirList dl = new DirList(new Dir(dir, depth), siteCode);

			dl.save(file);

			/*
			 * Upload the file obtained in the previous step.
			 */
			uploadFile(file.toString());
		} catch (IOException ex) {
			logger.severe(ex.getMessage());
			reportToServer(activityLog.report(activityLogHelper
					.newError(ex.getMessage())));
		}
	}

	/*
	 * Generic upload function for the 'upload' command.
	 */
	private void doCmdUpload(String what) {
		// The text before the first comma selects the kind of upload, and the remaining parts name
		// files inside the log directory. With no names, the current log, activity log or audit
		// log is uploaded. Copies are capped at 300 * 1024 = 307200 bytes, while the configuration
		// copy passes 0.
		String type = what;
		String params[] = what.split(",");
		ArrayList filesToUpload = new ArrayList();
		Directories dirs = getConfiguration().getDirectories();
		String siteCode = getConfiguration().getSiteInfo().getSiteCode();
		final long MAX_UPLOAD_SIZE = 300 * 1024; // 300K max.

		if (params.length > 1) {
			type = params[0];
		}

		if (type.equals(CmdFile.PAR_UPLOAD_LOG)) {
			if (params.length > 1) {
				for (int i = 1; i < params.length; i++) {
					File f1 = new File(dirs.getLogDir(), params[i]);
					if (!isWithinDir(dirs.getLogDir(), f1)) {
						logger.warning("Unable to upload [" + f1
								+ "]. Not in the log directory.");
					} else if (f1.exists()) {
						File f2 = new File(dirs.getReportsDir(), siteCode + "-"
								+ f1.getName());
						if (IOUtil.copy(f1, f2, MAX_UPLOAD_SIZE))
							filesToUpload.add(f2);
						else
							logger.severe("File copy error: " + f1 + " to "
									+ f2);

					} else {
						logger.warning("Unable to upload [" + f1
								+ "]. No such file.");
					}
				}
			} else {
				File f1 = new File(getLogFileName());
				File f2 = new File(dirs.getReportsDir(), siteCode + "-"
						+ f1.getName());
				if (IOUtil.copy(f1, f2, MAX_UPLOAD_SIZE))
					filesToUpload.add(f2);
				else
					logger.severe("File copy error: " + f1 + " to " + f2);
			}

		} else if (type.equals(CmdFile.PAR_UPLOAD_ACTIVITY_LOG)) {
			if (params.length > 1) {
				for (int i = 1; i < params.length; i++) {
					File f1 = new File(dirs.getLogDir(), params[i]);
					if (!isWithinDir(dirs.getLogDir(), f1)) {
						logger.warning("Unable to upload [" + f1
								+ "]. Not in the log directory.");
					} else if (f1.exists()) {
						filesToUpload.add(f1.toString());
					} else {
						logger.warning("Unable to upload [" + f1
								+ "]. No such file.");
					}
				}
			} else {
				File dest = new File(activityLog.getFile().getParent(), siteCode
						+ "-" + "activitylog" + ".xml");

				try {
					activityLog.copyFileTo(dest);
					filesToUpload.add(dest);
				} catch (IOException ex) {
					logger.severe(ex.getMessage());
					reportToServer(activityLog.report(activityLogHelper
							.newError(ex.getMessage())));
				}
			}

		} else if (type.equals(CmdFile.PAR_UPLOAD_AUDIT_LOG)) {
			if (params.length > 1) {
				for (int i = 1; i < params.length; i++) {
					File f1 = new File(dirs.getLogDir(), params[i]);
					if (!isWithinDir(dirs.getLogDir(), f1)) {
						logger.warning("Unable to upload [" + f1
								+ "]. Not in the log directory.");
					} else if (f1.exists()) {
						filesToUpload.add(f1.toString());
					} else {
						logger.warning("Unable to upload [" + f1
								+ "]. No such file.");
					}
				}
			} else {
				AuditLog auditLog = AuditLog.getInstance();

				try {
					File f = new File(dirs.getReportsDir(), siteCode + "-"
							+ auditLog.getFile().getName());
					auditLog.copyFileTo(f);
					filesToUpload.add(f);
				} catch (IOException ex) {
					logger.severe(ex.getMessage());
					reportToServer(activityLog.report(activityLogHelper
							.newError(ex.getMessage())));
				}
			}

		} else if (type.equals(CmdFile.PAR_UPLOAD_CONFIG)) {
			File f = new File(dirs.getReportsDir(), siteCode + "-SysInfo.xml");
			SysInfo.createXMLFile(f);
			filesToUpload.add(f);

			File fc = new File(getConfiguration().getFileName());
			f = new File(dirs.getReportsDir(), siteCode + "-" + fc.getName());
			if (IOUtil.copy(fc, f, 0L))
				filesToUpload.add(f);

		} else {
			logger.severe("Unknown upload cmd [" + what + "]");
		}

		// Copies are listed as File objects and deleted after upload. Files named directly from
		// the log directory are listed as path strings and kept.
		for (int i = 0; i < filesToUpload.size(); i++) {
			uploadFile(filesToUpload.get(i).toString());
			// Copies are listed as Files and deleted after upload; files named straight from the
			// log directory are listed by path and kept.
			if (filesToUpload.get(i) instanceof File) { // Delete temporary
														// files.
				((File) filesToUpload.get(i)).delete();
			}
		}
	}

	/*
	 * Returns true if the given file lies inside the given directory.
	 */
	private static boolean isWithinDir(String dir, File f) {
		// Compares canonical paths, so a name such as "../x" resolves before the check. The
		// trailing separator stops "/var/log" from matching "/var/logs/x". A path that cannot be
		// resolved counts as outside.
		try {
			String base = new File(dir).getCanonicalPath();
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException ex) {
			return false;
		}
	}

	/*
	 * Convenience upload method used internally.
	 */
	private void uploadFile(String filename) {
		// The whole file is copied into one message and put on the info queue. Read and put
		// failures are both reported to the server.
		try {
			logger.info("Uploading [" + filename + "]");
			MQFile sf = new MQFile(filename);
			MQMessageEx m = new MQMessageEx(logger);
			sf.copyTo(m);
			msngr.putInfo(m); // send to the Info queue
		} catch (IOException ex) {
			logger.severe(ex.getMessage());
			reportToServer(activityLog.report(activityLogHelper
					.newError(ex.getMessage())));
		} catch (MQOpException ex) {
			logger.severe(ex.getMessage());
			reportToServer(activityLog.report(activityLogHelper
					.newError(ex.getMessage())));
		}
	}

	/**
	 * Routine to attempt a message to the server. If this routine fails, it
	 * logs the exception locally.
	 * 
	 * @param msg
	 *            the text of the report xml message to be sent to the
	 *            server
	 */
	private void reportToServer(String msg) {
		// A failure to send is only logged locally, because reporting it to the server would need
		// the same failing connection.
		try {
			msngr.putEventReport(msg);
		} catch (MQOpException ex2) {
			logger.severe(ex2.getMessage());
		}
	}

	public void run() {
		// Event 4 fires whether or not a transfer was already under way.
		if (transfering) {
			logger.fine("Transfer already started.");
		} else {
			execute();
		}
		fireSyneRoEvent(this, 4);
	}

	public void execute() {
		// Order matters here. Downloads and acks are handled first, then the out-tray upload and
		// its commit, then the queued commands while still connected, then logout. Any Throwable
		// from the transfer is logged so that commands and cleanup still run. Old-file cleanup
		// runs even when setup failed.
		transfering = true;
		this.rollLogOver();
		initTransferSubSystems();

		if (transferSystemReady) {
			try {
				performTransfer();
				try {
					msngr.uploadAcksOrms(getConfiguration().getDirectories()
							.getOutTrayDir());
					msngr.commitWork();
				} catch (MQOpException ex) {
					logger.severe(ex.getMessage());
					reportToServer(activityLog.report(activityLogHelper
							.newError(ex.getMessage())));
				}
			} catch (Throwable t) { // prevent SyneRo closing out on failure
				logger.severe(t.getMessage());
			}
			executeCmds(); // From control files.
			terminateTransfer();
		}

		/*
		 * Delete old results.
		 */
		performSysCleanUp(); // Remove old archives.
		transfering = false;
	}

	@Override
	protected void finalize() {
		logger.fine("finalizing...");
		dispose();
	}

	/**
	 * ---------------------- SyneRoEventListener ----------------------------
	 */
	public synchronized void addSyneRoEventListener(SyneRoEventListener l) {
		// Listeners are added only once each, under the same lock that fireSyneRoEvent uses for
		// its copy.
		if (!syneroEventListners.contains(l)) {
			syneroEventListners.add(l);
		}
	}

	public synchronized void removeSyneRoEventListener(SyneRoEventListener l) {
		syneroEventListners.remove(l);
	}

	protected void fireSyneRoEvent(Object src, int eventId) {
		Vector ll;

		// Listeners are called on a copy taken under the lock, so they can add or remove listeners
		// during a call without affecting the current round. Calls run on the thread that fires
		// the event.
		synchronized (this) {
			ll = (Vector) syneroEventListners.clone();
		}

		int size = ll.size();

		if (size > 0) {
			SyneRoEvent evt = new SyneRoEvent(this, eventId);
			for (int i = 0; i < size; i++) {
				SyneRoEventListener l = (SyneRoEventListener) ll.elementAt(i);
				l.onSyneRoEvent(evt);
			}
		}
	}
}
