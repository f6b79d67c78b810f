package biz.calvovia.mqausx.handlers;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Properties;

import biz.calvovia.mqausx.MQAUSXConstants;

/**
 * Class that manages the log settings that are saved in the file:
 * <p>
 * .MQAUSXJ.properties
 *
 */
public class LogSettings {
	private String server;
	private String userId;
	private String logMode; // log mode: V - Verbose, D - Diagnostic, N - None
	private String logFile;
	private boolean saveServerName;
	
    private String propertiesFileName = ".MQAUSXJ.properties";
	private Properties properties;	
	
    /**
     * Constructor that loads the preference data from the <code>.MQAUSXJ.properties</code> file.
     * <p>
     * When this class is instantiated, it automatically loads the preference data from the 
     * <code>.MQAUSXJ.properties</code> file.
     */
    public LogSettings() {
        load();
    }
	
    /**
     * Gets the Log File name attribute of this LogSettings object.
     *  
     * @return the <tt>logFile</tt> instance variable of this <tt>LogSettings</tt> object.
     */     		
    public String getLogFile() {
        return logFile;
    }
	
    /**
     * Gets the UserId attribute of this LogSettings object.
     *  
     * @return the <tt>userId</tt> instance variable of this <tt>LogSettings</tt> object.
     *
     * @see    #setUserId
     */     	
	public String getUserId() {
		return userId;
	}
	
    /**
     * Sets the UserId attribute of this LogSettings object.
     *  
     * @param userId the User Id.
     *
     * @see    #getUserId
     */     	
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Gets the Server attribute of this LogSettings object.
     *  
     * @return the <tt>server</tt> instance variable of this <tt>LogSettings</tt> object.
     *
     * @see    #setServer
     */         
	public String getServer() {
		return server;
	}
	
    /**
     * Sets the Server attribute of this LogSettings object.
     *  
     * @param server the server name.
     *
     * @see    #getServer
     */        	
	public void setServer(String server) {
		this.server = server;
	}
    
    /**
     * Gets the SaveServerName attribute of this LogSettings object.
     *  
     * @return the <tt>saveServerName</tt> attribute of this <tt>LogSettings</tt> object.
     *
     * @see    #setSaveServerName
     */    
    public boolean isSaveServerName() {
        return saveServerName;
    }
    
    /**
     * Sets the SaveServerName attribute of this LogSettings object.
     *
     * @param saveServerName the flag that determines if the server name is saved in the properties file.
     *  
     * @see    #isSaveServerName
     */    
    public void setSaveServerName(boolean saveServerName) {
        this.saveServerName = saveServerName;
    }

    /**
     * Loads the preference data from the <code>.MQAUSXJ.properties</code> file in the MQAUSX_HOME
     * directory, or in the user's home directory if MQAUSX_HOME is not set.
     * <p>
     * This method is automatically called when this class is instantiated. If the properties file does not exist,
     * then defaults will be assigned to the preference data.
     *   
     * @see    #LogSettings
     * @see    #resetDefaults
     * @see    #save
     */        
    private void load() {
    	String path = System.getProperty(MQAUSXConstants.ENV_HOME);
    	
    	if (path == null) {
    		path = System.getProperty("user.home");
    	}
    	
        String filePath = path + System.getProperty("file.separator") + propertiesFileName;
        int iLen = path.length();

        if (path.lastIndexOf(System.getProperty("file.separator")) == iLen-1) {
            filePath = path + propertiesFileName;
        }
        
        properties = new Properties();
        
        try {
        	try (FileInputStream fis = new FileInputStream(filePath)) {
        		properties.load(fis);
        	}
        	userId = properties.getProperty(MQAUSXConstants.GUI_USER_ID_KEY, "");
        	server = properties.getProperty(MQAUSXConstants.GUI_SERVER_KEY, "");
        	logMode = properties.getProperty(MQAUSXConstants.LOG_MODE_KEY, "N");
        	logFile = properties.getProperty(MQAUSXConstants.LOG_FILE_KEY, "");
			String temp = properties.getProperty(MQAUSXConstants.SAVE_SERVER_NAME_KEY, "false");
			if ("true".equalsIgnoreCase(temp.toLowerCase())) {
				saveServerName = true;
			}
			else {
				saveServerName = false;
			}
        }
        catch (FileNotFoundException fnfe) {
        	resetDefaults();
        }
        catch (Exception e) {
        	resetDefaults();
        	save();
        }
    }
    
    /**
     * Resets the settings to their defaults.
     * 
     * @see    #load
     */            
    private void resetDefaults() {
        userId = "";
        server = "";
        saveServerName = false;
        logMode = "N";
        logFile = "";
    }
    
    /**
     * Saves the preference data to the <code>.MQAUSXJ.properties</code> file in the MQAUSX_HOME
     * directory, or in the user's home directory if MQAUSX_HOME is not set.
     *  
     * @see    #load
     * @see    #resetDefaults
     */      
    public void save() {
        String path = System.getProperty(MQAUSXConstants.ENV_HOME);
    	
    	if (path == null) {
    		path = System.getProperty("user.home");
    	}

        String filePath = path + System.getProperty("file.separator") + propertiesFileName;
        int iLen = path.length();

        if (path.lastIndexOf(System.getProperty("file.separator")) == iLen-1) {
            filePath = path + propertiesFileName;
        }

        try (FileOutputStream fos = new FileOutputStream(filePath)) {
            properties.setProperty(MQAUSXConstants.GUI_USER_ID_KEY, userId);
            properties.setProperty(MQAUSXConstants.GUI_SERVER_KEY, saveServerName ? server : "");
            properties.setProperty(MQAUSXConstants.SAVE_SERVER_NAME_KEY, String.valueOf(saveServerName));
            properties.setProperty(MQAUSXConstants.LOG_MODE_KEY, logMode);
            properties.setProperty(MQAUSXConstants.LOG_FILE_KEY, logFile);
            properties.store(fos, " " + propertiesFileName + " File - Do not edit this file.");
        }
        catch (Exception e) {
            System.err.println("MyPreferences: SavePref(): Exception: " + e.getMessage());
        }
    }    
    
    /**
     * Returns the Log Mode attribute.
     * 
     * @return Returns the logMode.
     */
    public String getLogMode() {
    	// if the MQAUSX_DEBUG system property is set then default to D.
    	if (System.getProperty(MQAUSXConstants.ENV_DEBUG) != null)
    		return "D";
    	
        return logMode;
    }

}
