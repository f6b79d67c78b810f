/*
 * Holds the core that the app's instances share. The constructor claims a local port through a
 * SingleInstance listener and fails when that port is not available, so each port is held by one
 * running object. Static helpers load the XML configuration and set up a named file logger.
 * Instance methods reload the configuration when its file changes, report or roll over the log
 * file, and dispose, which stops the listener and resets logging.
 */
package synero;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import synero.conf.Configuration;
import synero.conf.Directories;

import qml.ApplicationInstanceHandler;
import qml.SingleInstance;
import qml.SingleInstanceException;
import qml.ext.ConfigurationException;
import qml.ext.DelimitedFileHandler;
import qml.ext.Util;

/**
 * Base class for providing connection-to-instance core functionalities.
 */
abstract public class SyneRoBase implements ApplicationInstanceHandler {
  final public static String APP_NAME  = Resources.getString("app.name");
  final public static String CONFIG_NAME = APP_NAME + ".xml";
  final public static String LOG_NAME = APP_NAME;
  private String name;
  private Configuration configuration;
  protected Logger logger             = null; 
  SingleInstance singleInstance;
  
  public SyneRoBase(int singleInstancePort) throws SingleInstanceException {
    // Falls back to APP_NAME when getJarName returns null.
    name = Util.getJarName(SyneRo.class);
    if (name == null) name = SyneRoBase.APP_NAME;
    startSingleInstanceListener(singleInstancePort);
  }

  protected void startSingleInstanceListener(int port)
    throws SingleInstanceException {
    // When the port is taken, construction fails with SingleInstanceException and no listener is
    // created.
    if (SingleInstance.getPortAvailable(port)) singleInstance
      = SingleInstance.create(port, this);
    else
      throw new SingleInstanceException();
  }

  public static Logger createLogger(String logName, String logDir, String fileName)
    throws IOException {
    // Strips every handler from the root logger so records of the named logger are not also
    // written by the root's handlers.
    Logger l = Logger.getLogger("");
    // Remove all global handlers.
    Handler hh1[] = l.getHandlers();
    for (int i = 0; i < hh1.length; i++)
      l.removeHandler(hh1[i]);

    // Get logger for synero namespace.
    Logger logger = Logger.getLogger(logName);
    Handler hh[] = logger.getHandlers();
    // Only the first handler is checked. A DelimitedFileHandler is added when it is missing, so
    // calling again for the same name does not stack file handlers.
    if (hh.length == 0 || !(hh[0] instanceof DelimitedFileHandler)) {
      DelimitedFileHandler fh = new DelimitedFileHandler(logDir, fileName, 1);
      fh.setLevel(Level.ALL);
      logger.addHandler(fh);
      logger.setLevel(Level.ALL);    
    }
    return logger;
  }

  public void onInstanceMessage(String message) {
    System.err.println(getClass().getName() + ": New instance detected..." + "[mode = " + message + "]");
  }

  public Configuration getConfiguration() {
    return configuration;
  }

  public void setConfiguration(Configuration conf) {
    configuration = conf;
  }

  /**
   * Needs setConfiguration to have been called first. Returns true only after a reload caused by a
   * changed file, and then applies the file's log level to the logger; a missing file becomes a
   * ConfigurationException that names it.
   */
  protected boolean reloadConfigurationIf() throws ConfigurationException {   
    // Reload configuration if it is changed.
    if (getConfiguration().isFileModified()) {
      try {
        if (logger != null)
          logger.info("Reloading configuration...");
        getConfiguration().reload();
        if (logger != null)
          logger.setLevel(getConfiguration().getLogLevel());
        return true;
      } catch (FileNotFoundException ex) {
        throw new ConfigurationException(
          "Error while loading configuration file [" + getConfiguration().getFileName() + "]", ex);
      }
    }
    return false;
  }

  public static String getAppPath() {
    return Util.getPathOf(SyneRo.class);
  }

  public static String getUserDir() {
    // The userdir property, when set, takes precedence over the JVM's user.dir.
    String dir = System.getProperty("userdir");
    if (dir == null)
      dir = System.getProperty("user.dir");
    return dir;
  }

  public static Configuration loadConfiguration() 
    throws ConfigurationException {
    Directories dirs = new Directories(Configuration.getBaseDir());
    // The "synero.config" property replaces only the file name. The file is still looked up under
    // the configuration directory.
    String cfn = System.getProperty("synero.config") == null ?
      SyneRoBase.CONFIG_NAME : System.getProperty("synero.config");
    File file = new File(dirs.getConfigDir(), cfn);
    return loadConfiguration(file);
  }

  public static Configuration loadConfiguration(File confFile) 
    throws ConfigurationException {
    try {
      return Configuration.load(confFile);
    } catch (Exception ex) {
      // Any failure from Configuration.load is wrapped with the absolute path of the file that was
      // tried.
      throw new ConfigurationException(
        "Error while loading configuration file [" + confFile.getAbsolutePath() + "]", ex);
    }
  }

  public String getName() {
    return name;
  }

  public void dispose() {
    // Resetting the LogManager closes and removes all handlers, including the file handler from
    // createLogger.
    singleInstance.stopListening();
    LogManager.getLogManager().reset();
  }

  public Logger getLogger() {
    return logger;
  }

  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  public String getLogFileName() {
    // Returns the name from the first DelimitedFileHandler, or null when there is no logger or no
    // such handler.
    if (logger != null) {
      Handler hh[] = logger.getHandlers();
      for (int i = 0; i < hh.length; i++) {
        if (hh[i] instanceof DelimitedFileHandler)
          return ((DelimitedFileHandler) hh[i]).getFileName();
      }
      return null;
    } else
      return null;
  }

  protected void rollLogOver() {
    if (logger != null) {
      Handler hh[] = logger.getHandlers();
      for (int i = 0; i < hh.length; i++) {
        // Each file handler decides for itself whether to roll over; an IOException is ignored so
        // the loop still reaches the remaining handlers.
        if (hh[i] instanceof DelimitedFileHandler)
          try {
            ((DelimitedFileHandler) hh[i]).rollOverIf();
          } catch (IOException ex) {
          }
      }
    }
  }
}
