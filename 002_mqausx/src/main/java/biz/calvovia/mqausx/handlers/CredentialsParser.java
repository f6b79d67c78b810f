package biz.calvovia.mqausx.handlers;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import biz.calvovia.mqausx.MQAUSXConstants;
import biz.calvovia.mqausx.utils.DelimiterTokenizer;
import biz.calvovia.mqausx.utils.LogUtils;

/**
 * Finds the user id, password and server name, in this order of precedence:
 * <ol>
 * <li>the security user data: "UserID=u;Password=p;ServerName=s", keys as in the credentials
 * file and matched ignoring case;</li>
 * <li>the system properties MQAUSX_UID, MQAUSX_PWD and MQAUSX_SERVER;</li>
 * <li>the credentials file named by the system property MQAUSX_FILE, a properties file with the
 * keys UserID, Password and ServerName.</li>
 * </ol>
 * Each value is taken from the first source that has it. The encrypted credentials file
 * (MQAUSX_ENCFILE) can't be used: no key for it is known, so it is reported and passed over.
 */
public class CredentialsParser {
	private String logMode;
	private String logFile;
	private String userId = "";
	private String password = "";
	private String serverName = "";

	public CredentialsParser(String logMode, String logFile) {
		this.logMode = logMode;
		this.logFile = logFile;
	}

	/**
	 * @param securityUserData the channel's security user data or the exit's data; may be null
	 * @return true when a user id and a password were found
	 */
	public boolean parse(String securityUserData) {
		if (securityUserData != null) {
			DelimiterTokenizer tokens = new DelimiterTokenizer(securityUserData, ";");
			while (tokens.hasMoreTokens()) {
				String pair = tokens.nextToken();
				int eq = pair.indexOf('=');
				if (eq > 0)
					take(pair.substring(0, eq).trim(), pair.substring(eq + 1));
			}
		}

		take(MQAUSXConstants.USER_ID_KEY, System.getProperty(MQAUSXConstants.ENV_USER_ID));
		take(MQAUSXConstants.PASSWORD_KEY, System.getProperty(MQAUSXConstants.ENV_PASSWORD));
		take(MQAUSXConstants.SERVER_NAME_KEY, System.getProperty(MQAUSXConstants.ENV_SERVER));

		String file = System.getProperty(MQAUSXConstants.ENV_FILE);
		if (file != null) {
			Properties creds = new Properties();
			try (FileInputStream in = new FileInputStream(file)) {
				creds.load(in);
				for (String key : creds.stringPropertyNames())
					take(key, creds.getProperty(key));
			} catch (IOException ex) {
				log("parse() - can't read credentials file " + file + ": " + ex.getMessage() + "\n");
			}
		}

		if (System.getProperty(MQAUSXConstants.ENV_ENCRYPTED_FILE) != null)
			log("parse() - encrypted credentials file not supported: no key for it is known\n");

		boolean complete = !"".equals(userId) && !"".equals(password);
		log("parse() - UserID=" + userId + " : password=" + (password.length() > 0 ? "****" : "") + " : complete="
				+ complete + "\n");
		return complete;
	}

	/** Keeps the value for a known key unless one was found already. */
	private void take(String key, String value) {
		if (value == null || value.trim().length() == 0)
			return;
		value = value.trim();
		if (MQAUSXConstants.USER_ID_KEY.equalsIgnoreCase(key) && "".equals(userId))
			userId = value;
		else if (MQAUSXConstants.PASSWORD_KEY.equalsIgnoreCase(key) && "".equals(password))
			password = value;
		else if (MQAUSXConstants.SERVER_NAME_KEY.equalsIgnoreCase(key) && "".equals(serverName))
			serverName = value;
	}

	public String getUserId() {
		return userId;
	}

	public String getPassword() {
		return password;
	}

	public String getServerName() {
		return serverName;
	}

	/**
	 * The J2EE exit sends the server name as its security data.
	 */
	public String getSecurityData() {
		return serverName;
	}

	private void log(String msg) {
		LogUtils.writeLog(logMode, logFile, true, msg.getBytes());
	}
}
