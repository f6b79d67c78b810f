package biz.calvovia.mqausx.handlers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import biz.calvovia.mqausx.MQAUSXConstants;
import biz.calvovia.mqausx.utils.LogUtils;

/**
 * Single sign-on state: the credentials accepted for a connection, kept for TIMEOUT_MILLIS so
 * that a later channel to the same connection, in this or another process, needs no login. The
 * state is the file .MQAUSXJ.sso in the MQAUSX_HOME directory, or in the user's home directory
 * if MQAUSX_HOME is not set, readable by its owner only. Setting the system property
 * MQAUSX_NO_SSO turns single sign-on off.
 */
public class SsoStateManager {
	private static final String STATE_FILE_NAME = ".MQAUSXJ.sso";

	private String logMode;
	private String logFile;
	private String userId = "";
	private String password = "";

	public SsoStateManager(String logMode, String logFile) {
		this.logMode = logMode;
		this.logFile = logFile;
	}

	/** Keeps the credentials accepted for the connection, stamped with the time. */
	public synchronized void storeCredentials(String connection, String userId, String password) {
		if (System.getProperty(MQAUSXConstants.ENV_NO_SSO) != null)
			return;
		Properties state = load();
		state.setProperty(connection + "." + MQAUSXConstants.USER_ID_KEY, userId);
		state.setProperty(connection + "." + MQAUSXConstants.PASSWORD_KEY, password);
		state.setProperty(connection + ".Time", String.valueOf(System.currentTimeMillis()));
		File file = stateFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			file.setReadable(false, false);
			file.setReadable(true, true);
			state.store(out, null);
		} catch (IOException ex) {
			log("storeCredentials() - can't write " + file + ": " + ex.getMessage() + "\n");
		}
	}

	/**
	 * @return true, with getUserId and getPassword set, when credentials for the connection were
	 *         stored less than TIMEOUT_MILLIS ago and single sign-on is on
	 */
	public synchronized boolean restoreCredentials(String connection) {
		if (System.getProperty(MQAUSXConstants.ENV_NO_SSO) != null)
			return false;
		Properties state = load();
		String time = state.getProperty(connection + ".Time");
		boolean good = false;
		try {
			good = time != null && System.currentTimeMillis() - Long.parseLong(time) < MQAUSXConstants.TIMEOUT_MILLIS;
		} catch (NumberFormatException ex) {
		}
		if (good) {
			userId = state.getProperty(connection + "." + MQAUSXConstants.USER_ID_KEY, "");
			password = state.getProperty(connection + "." + MQAUSXConstants.PASSWORD_KEY, "");
		}
		log("restoreCredentials() - " + connection + " : good state=" + good + "\n");
		return good;
	}

	public String getUserId() {
		return userId;
	}

	public String getPassword() {
		return password;
	}

	private Properties load() {
		Properties state = new Properties();
		File file = stateFile();
		if (file.exists()) {
			try (FileInputStream in = new FileInputStream(file)) {
				state.load(in);
			} catch (IOException ex) {
				log("load() - can't read " + file + ": " + ex.getMessage() + "\n");
			}
		}
		return state;
	}

	private static File stateFile() {
		String home = System.getProperty(MQAUSXConstants.ENV_HOME);
		return new File(home != null ? home : System.getProperty("user.home"), STATE_FILE_NAME);
	}

	private void log(String msg) {
		LogUtils.writeLog(logMode, logFile, true, msg.getBytes());
	}
}
