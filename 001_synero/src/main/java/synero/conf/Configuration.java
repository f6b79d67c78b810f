package synero.conf;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.logging.Level;

import synero.SyneRo;
import synero.Passwd;

import qml.ext.FileEx;
import qml.ext.Util;

public class Configuration implements Serializable {

	/**
	 * The log level.
	 */
	private transient Level _logLevel;
	private final String keyStorePassword = "KEYSTORE_PASSWORD";
/**
	 * @return Returns the keyStorePassword.
	 */
	public String getKeyStorePassword() {
		return keyStorePassword;
	}
	/**
	 * Admin password.
	 */
	private String adminPwd;
	/**
	 * The log level as a string.
	 */
	private String logLevel;
	/**
	 * The PIT server code.
	 */
	private String lab;
	
	private String nataID;

	/**
	 * The key database file.
	 */
	private String keyDatabase;
	/**
	 * SSL is enabled if true
	 */
	private boolean sslEnabled;

	/**
	 * The configuration of cipher suites
	 */
	private String sslCipherSuite;

	/**
	 * The configuration holding the server connection parameters.
	 */
	private ServerInfo serverInfo;

	/**
	 * The configuration holding the storage location details.
	 */
	private StorageInfo storageInfo;

	/**
	 * The configuration holding the site information.
	 */
	private SiteInfo siteInfo;

	/**
	 * The configuration holding the sync scheduling parameters.
	 */
	private SchedulingInfo schedulingInfo;

	/**
	 * The last file name used to load or save the configuration.
	 */
	private transient String fileName;

	/**
	 * The date and time when the configuration was last loaded.
	 */
	private transient long lastModified;
	/**
	 * The directories used to hold the files of different kind.
	 */
	private Directories directories;

	private ArrayList pathologyProviders;

	/**
	 * Get the default base directory, as defined in the system properties by 
	 * <code>base.dir</code>, otherwise it falls back to the same location as
	 * the class files are. It cannot be null.
	 * 
	 * @return String
	 */
	public static String getBaseDir() {
		String bd = System.getProperty("base.dir");
		if (bd == null) {
			File f = new File(Util.getClassLocation(Configuration.class).getFile());
			// walk up the path until a directory named synero or the root is reached
			while (f.getParent() != null && !f.getName().toLowerCase().equals("synero")) {
				f = new File(f.getParent());
			}
			if (f.getName().toLowerCase().equals("synero")) {
				bd = f.toString();
			}
		}
		if (bd == null) {
			bd = Util.getClassLocation(Configuration.class).getFile();
		}
		return bd;
	}
	
	
	public String getPidPath() {
		if (Util.WINDOWS_OS) {
			return getDirectories().getBinDir();
		} else {
			return "/var/run";
		}
	}

	/**
	 * Default constructor with default directories.
	 */
	public Configuration() {
		this(Configuration.getBaseDir());
	}

	/**
	 * Constructor using the provided base directory as the root for the 
	 * others. The <code>baseDir</code> cannot be null. 
	 * 
	 * @param baseDir
	 */
	public Configuration(String baseDir) {
		directories = new Directories(baseDir);

		serverInfo = new ServerInfo();
		storageInfo = new StorageInfo();
		siteInfo = new SiteInfo();
		schedulingInfo = new SchedulingInfo();

		setDefaults();
	}

	/**
	 * Validate the settings in the config object.
	 * 
	 * @return boolean true if valid, false otherwise
	 */
	public boolean validate() {
		return 
		serverInfo.validate() &&
		storageInfo.validate() &&
		siteInfo.validate() &&
		directories.validate();
	}

	public PathologyProvider[] getPathologyProviderArray() {
		PathologyProvider[] pps = new PathologyProvider[pathologyProviders.size()];
		pps = (PathologyProvider[]) pathologyProviders.toArray(pps);
		return pps;
	}

	public String getLabCodeForPrefix(String prefix) {
		for (int i = 0; i < pathologyProviders.size(); i++) {
			PathologyProvider pp = (PathologyProvider) pathologyProviders.get(i);
			if (pp.getPrefix().equals(prefix)) {
				return pp.getCode();
			}
		}
		return null;
	}
	
	public String getPrefixForLabCode(String labCode) {
		for (int i = 0; i < pathologyProviders.size(); i++) {
			PathologyProvider pp = (PathologyProvider) pathologyProviders.get(i);
			if (pp.getCode().equals(labCode)) {
				return pp.getPrefix();
			}
		}
		return null;
	}

	public String getNataIDForLabCode(String labCode) {
		for (int i = 0; i < pathologyProviders.size(); i++) {
			PathologyProvider pp = (PathologyProvider) pathologyProviders.get(i);
			if (pp.getCode().toUpperCase().equals(labCode.toUpperCase())) {
				return pp.getNataID();
			}
		}
		return null;
	}

	public String extractLabCode(String siteCode) {
		String ret = null;
		int index = siteCode.indexOf('.');
		if (index > 0) {
			String sitePrefix = siteCode.substring(0, index + 1);
			ret = getLabCodeForPrefix(sitePrefix);
		}
		return ret;
	}

	/**
	 * Set the default values.
	 */
	private void setDefaults() {

		/*
		 * Make sure our directories exist.
		 */
		try {
			if (directories == null) {
				System.err.println("Directories not initialized, using default.");
				directories = new Directories(getBaseDir());
			}
			directories.create();
		} catch (IOException ie) {
			ie.printStackTrace();
		}

		if (fileName == null) {
			setFileName(FileEx.combine(directories.getConfigDir(), new StringBuffer(SyneRo.APP_NAME)
					.append(".xml").toString()));
		}
		if (serverInfo == null) {
			serverInfo = new ServerInfo();
		}
		if (storageInfo == null) {
			storageInfo = new StorageInfo();
		}
		if (siteInfo == null) {
			siteInfo = new SiteInfo();
		}
		if (schedulingInfo == null) {
			schedulingInfo = new SchedulingInfo();
		}
		if (pathologyProviders == null) {
			pathologyProviders = new ArrayList(6);
			pathologyProviders.add(new PathologyProvider("Please select", "", "", ""));
			pathologyProviders.add(new PathologyProvider("QML Pathology", "QML", "2184", "PTx."));
			pathologyProviders.add(new PathologyProvider("Laverty Pathology", "LAV", "2203", "LAV."));
			pathologyProviders.add(new PathologyProvider("Dorevitch Pathology", "DOR", "2204", "DOR."));
			pathologyProviders.add(new PathologyProvider("Western Diagnostic Pathology", "WDP", "3158", "WDP."));
			pathologyProviders.add(new PathologyProvider("Gippsland Pathology", "DOR", "3248", "DOR."));
			pathologyProviders.add(new PathologyProvider("Abbott Pathology", "DOR", "14692", "DOR."));
		}
		if (logLevel == null) {
			logLevel = "INFO";
		}
		setLogLevel(logLevel);
		if (serverInfo.getDefChannelName() == null) {
			serverInfo.setDefChannelName("remote.access");
		}
		if (getLab() == null) {
			setLabCode("QML");
		}
		if (getNataID() == null) {
			setNataID(getNataIDForLabCode(getLab()));
		}
		if (keyDatabase == null) {
			keyDatabase = new StringBuffer(SyneRo.APP_NAME.toLowerCase()).append(".jks").toString();
		}
		if (sslCipherSuite == null) {
			sslCipherSuite = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
		}
		createDefaultQueues(false);
	}
	
	/**
	 * Create the default queue names.
	 */
	public void createDefaultQueues(boolean forcenew) {
		serverInfo.ensureNotNull();
		if (forcenew || serverInfo.getDataQueue().length() == 0) {
			if (getSiteInfo().getSiteCode().length() > 0) {
				serverInfo.setDataQueue(new StringBuffer(getSiteInfo().getSiteCode()).append(".aes").toString());
			} else {
				serverInfo.setDataQueue("");
			}
		}
		if (forcenew || serverInfo.getHl7AckQueue().length() == 0) {
			if (isQML()) {
				serverInfo.setHl7AckQueue("ptx_hl7_ack_queue");
			} else {
				serverInfo.setHl7AckQueue(new StringBuffer("hl7_acks_").append(getLab()).toString());
			}
		}
		if (forcenew || serverInfo.getPitAckQueue().length() == 0) {
			serverInfo.setPitAckQueue(new StringBuffer("pit_acks_").append(getLab()).toString());
		}
		if (forcenew || serverInfo.getOrderQueue().length() == 0) {
			if (isQML()) {
				serverInfo.setOrderQueue("ptx_hl7_orm_queue");
			} else {
				serverInfo.setOrderQueue(new StringBuffer("hl7_orm_").append(getLab()).toString());
			}
		}
		if (forcenew || serverInfo.getInfoQueue().length() == 0) {
			serverInfo.setInfoQueue("synero_info");
		}
		if (forcenew || serverInfo.getEventQueue().length() == 0) {
			serverInfo.setEventQueue("synero_event_log");
		}
	}

	/**
	 * @param name
	 *            The fileName to set.
	 */
	public void setFileName(String name) {
		fileName = name;
	}

	/**
	 * @return Returns the fileName.
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @return Returns true if the file has been changed since it was loaded.
	 */
	public boolean isFileModified() {
		return new File(fileName).lastModified() != lastModified;
	}

	/**
	 * Returns true if the lab calling this class is QML.
	 * 
	 * @return boolean
	 */
	public boolean isQML() {
		return getLab().equals("QML");
	}

	/**
	 * Reload the configuration from the file.
	 * 
	 * @throws FileNotFoundException
	 */
	public void reload() throws FileNotFoundException {
		Configuration conf = Configuration.load(new File(fileName));

		setLogLevel(conf.getLogLevel());
		directories = conf.directories;
		setFileName(conf.getFileName());
		setLabCode(conf.getLab());
		lastModified = conf.lastModified;
		setSchedulingInfo(conf.getSchedulingInfo());
		setServerInfo(conf.getServerInfo());
		setSiteInfo(conf.getSiteInfo());
		setStorageInfo(conf.getStorageInfo());
		nataID = conf.nataID;
		keyDatabase = conf.keyDatabase;
		sslEnabled = conf.sslEnabled;
		sslCipherSuite = conf.sslCipherSuite;
		adminPwd = conf.adminPwd;
		pathologyProviders = conf.pathologyProviders;

		setDefaults();
	}

	/**
	 * Load the configuration from the file and return the configuration.
	 * 
	 * @param file
	 *            the file to load from
	 * @throws FileNotFoundException
	 */
	public static Configuration load(File file) throws FileNotFoundException {
		FileInputStream is = new FileInputStream(file);
		Configuration ret;
		try {
			ret = Configuration.load(is);
		} finally {
			try { is.close(); } catch (IOException ex) { }
		}
		ret.fileName = file.getAbsolutePath();
		ret.lastModified = file.lastModified();
		return ret;
	}

	/**
	 * Load the configuration from the stream and return the configuration.
	 * 
	 * @param is
	 *            the stream to load from
	 * @throws FileNotFoundException
	 */
	public static Configuration load(FileInputStream is)
			throws FileNotFoundException {
		XStream xs = new XStream(new DomDriver());
		Configuration conf = (Configuration) xs.fromXML(is);

		// Double check the base dir
		if (System.getProperty("base.dir") != null) {
			conf.getDirectories().setBaseDir(System.getProperty("base.dir"));
		}

		// set the defaults for missing values (i.e. old config file)
		conf.setDefaults();
		return conf;
	}

	/**
	 * Save the configuration to the same file loaded or last saved to.
	 * 
	 * @throws FileNotFoundException
	 */
	public void save() throws IOException {
		if (fileName == null || fileName.length() < 2) {
			throw new IllegalStateException(
					"Can't save to empty file name.");
		}
		save(new FileOutputStream(fileName));
	}

	/* 
	 * Save the configuration to the stream specified.
	 * 
	 * @param os
	 *            OutputStream
	 */
	public void save(FileOutputStream os) throws IOException {
		XStream xs = new XStream(new DomDriver());
		xs.toXML(this, os);
		os.close();
	}

	/**
	 * Save the configurationt to a file specified.
	 * 
	 * @param filename String
	 * @throws FileNotFoundException
	 */
	public void save(String filename) throws IOException {
		fileName = filename;
		save(new FileOutputStream(fileName));
	}

	/**
	 * Save the configurationt to a file specified.
	 * 
	 * @param file File
	 * @throws FileNotFoundException
	 */
	public void save(File file) throws IOException {
		fileName = file.getAbsolutePath();
		save(new FileOutputStream(file));
	}

	/**
	 * Get the log level. Defaults to Level.INFO.
	 * 
	 * @return Level
	 */
	public Level getLogLevel() {
		return _logLevel;
	}

	/**
	 * Set the log level using the Java log Level object.
	 * 
	 * @param newValue Level.INFO is usual
	 */
	public void setLogLevel(Level newValue) {
		_logLevel = newValue;
		String val = newValue.getName();
		if (val.equals("SEVERE")) {
			logLevel = "ERROR";
		} else if (val.equals("WARNING")) {
			logLevel = "WARNING";
		} else if (val.equals("INFO")) {
			logLevel = "INFO";
		} else {
			logLevel = "DEBUG";
		}
	}

	/**
	 * Set the log level using a string.
	 * 
	 * @param newValue "ERROR", "WARNING", "INFO" or "DEBUG"
	 * @throws IllegalArgumentException
	 */
	public void setLogLevel(String newValue) throws IllegalArgumentException {
		String val = newValue.toUpperCase();

		if (val.equals("ERROR")) {
			_logLevel = Level.SEVERE;
		} else if (val.equals("WARNING")) {
			_logLevel = Level.WARNING;
		} else if (val.equals("INFO") || val.equals("INFORMATION")) {
			_logLevel = Level.INFO;
		} else if (val.equals("DEBUG")) {
			_logLevel = Level.FINEST;
		} else {
			throw new IllegalArgumentException(
					"Value must be ERROR, WARNING, INFO or INFORMATION, or DEBUG.");
		}

		logLevel = newValue;
	}

	/**
	 * Get the scheduling info for this connection.
	 * 
	 * @return SchedulingInfo
	 */
	public SchedulingInfo getSchedulingInfo() {
		return schedulingInfo;
	}

	/**
	 * Set the scheduling info for this connection.
	 * 
	 * @param si The new scheduling info.
	 */
	public void setSchedulingInfo(SchedulingInfo si) {
		schedulingInfo = si;
	}

	/**
	 * Get the connection info for the MQ server.
	 * 
	 * @return ServerInfo
	 */
	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	/**
	 * Set the connection info for the MQ server.
	 * 
	 * @param newValue ServerInfo
	 */
	public void setServerInfo(ServerInfo newValue) {
		serverInfo = newValue;
	}

	/**
	 * Return the StorageInfo object for this config.
	 * 
	 * @return StorageInfo
	 */
	public StorageInfo getStorageInfo() {
		return storageInfo;
	}

	/**
	 * Set the StorageInfo object for this config.
	 * 
	 * @param storageInfo
	 */
	public void setStorageInfo(StorageInfo storageInfo) {
		this.storageInfo = storageInfo;
	}

	/**
	 * Return the SiteInfo object for this config.
	 * 
	 * @return SiteInfo
	 */
	public SiteInfo getSiteInfo() {
		return siteInfo;
	}

	/**
	 * Set the SiteInfo object for this config.
	 * 
	 * @param siteInfo
	 */
	public void setSiteInfo(SiteInfo siteInfo) {
		this.siteInfo = siteInfo;
	}

	/**
	 * Return the lab code set for this config.
	 * 
	 * @return String
	 */
	public String getLab() {
		return lab;
	}

	/**
	 * Set the lab code for this config.
	 * 
	 * @param lab
	 */
	public void setLabCode(String lab) {
		this.lab = lab;
	}
	
	public String getNataID() {
		return nataID;
	}
	
	public void setNataID(String nataID) {
		this.nataID = nataID;
	}

	/**
	 * Get the object holding the directories for the application.
	 * 
	 * @return Directories
	 */
	public Directories getDirectories() {
		return directories;
	}

	/**
	 * @return Returns the keyDatabase.
	 */
	public String getKeyDatabase() {
		return keyDatabase;
	}

	/**
	 * @param keyDatabase The keyDatabase to set.
	 */
	public void setKeyDatabase(String keyDatabase) {
		this.keyDatabase = keyDatabase;
	}

	/**
	 * @return Returns the sslEnabled.
	 */
	public boolean isSslEnabled() {
		return sslEnabled;
	}

	/**
	 * @param sslEnabled The sslEnabled to set.
	 */
	public void setSslEnabled(boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
	}

	public String getSslCipherSuite() {
		return sslCipherSuite;
	}

	public void setSslCipherSuite(String sslCipherSuite) {
		this.sslCipherSuite = sslCipherSuite;
	}

	/**
	 * @return Returns the adminPwd.
	 */
	public String getAdminPwd() {
		return Passwd.decode(adminPwd);
	}

	/**
	 * @param adminPwd The adminPwd to set.
	 */
	public void setAdminPwd(String adminPwd) {
		this.adminPwd = Passwd.encode(adminPwd);
	}

}
