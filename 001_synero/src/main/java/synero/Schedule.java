package synero;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Handler;
import java.util.logging.Logger;

import qml.ApplicationInstanceHandler;
import qml.SingleInstanceException;
import qml.ext.ConfigurationException;

/**
 * Schedule class is the responder for single Instance messages from clients such as
 * a newly created instance or Scheduler(if it's running)
 *
 */
public class Schedule extends SyneRoBase implements ApplicationInstanceHandler,SyneRoEventListener
{

  /**
   * true when no transfer is currently running
   */
  volatile boolean free = true;

  /**
   * set once a stop message has been received
   */
  volatile boolean stopped = false;
  
  /**
   * paused state flag
   */
  private volatile boolean paused = false;

  /**
   * sub logger key
   */
  public final static String SCHEDULER_LOG_NAME = "scheduler";
 
  /**
   * external handler used for scheduler messaging system
   */
  private Handler externalHandler = null;
  
  /**
   * SyneRo instance
   */
  SyneRo mql = null;

  public Schedule() throws SingleInstanceException
  {
    super(SyneRoConst.SCHEDULER_INSTANCE_PORT);
    // initLogger runs only when the configuration loads. After a ConfigurationException the logger
    // can stay null, which is why callers test getLogger() before logging.
    try
    {
      setConfiguration(loadConfiguration());
      initLogger();
    }
    catch (ConfigurationException ce)
    {
      ce.printStackTrace();
    }
  }

  public boolean isStopped()
  {
    return stopped;
  }

  private void initLogger()
  {
    // A logger that is already set is kept as it is.
    if (getLogger() == null)
    {
      try
      {
        Logger lgr = createLogger(SCHEDULER_LOG_NAME, getConfiguration().getDirectories().getLogDir(), "scheduler");
        lgr.setLevel(this.getConfiguration().getLogLevel());
        setLogger(lgr);

      }
      catch (IOException ex)
      {
        ex.printStackTrace();
      }
    }
  }

  /**
   * On a reload failure the previous configuration stays in use. An invalid schedule returns now +
   * 10000 ms. Scheduler.run starts a transfer only when the time is under 2000 ms away, so that
   * fallback never triggers a scheduled start.
   */
  public Date getScheduleTime()
  {
    try
    {
      reloadConfigurationIf();
    }
    catch (ConfigurationException ce)
    {
      if(getLogger() != null)
      {
        getLogger().severe("Error loading configuration file. " + ce.getMessage());
      }
      ce.printStackTrace();
    }
    if (getConfiguration().getSchedulingInfo().validate())
      return getConfiguration().getSchedulingInfo().getNextScheduledTime();
    else
      return new Date(System.currentTimeMillis() + 10000L);
  }

  public synchronized boolean isFree()
  {
    return free && !stopped;
  }

  public void onSyneRoEvent(SyneRoEvent e)
  {
    // Only events 3, 4 and 5 release the instance for a new transfer. Other ids leave free
    // unchanged.
    if (e.getEventId() == 3 || e.getEventId() == 4 ||
        e.getEventId() == 5)
    {
      free = true;
    }
  }

  public void onInstanceMessage(String message)
  {
    System.err.println("New instance detected...[mode = " + message + "]");
    // Modes are matched ignoring case. A null message throws NullPointerException.
    if (message.compareToIgnoreCase(SyneRoConst.TRANSFER) == 0)
    {
      if (this.isFree())
        startTransfer();
    }
    else if (message.compareToIgnoreCase(SyneRoConst.SCHEDULE) == 0)
    {
      System.err.println("Scheduler already running.");
    }
    else if (message.compareToIgnoreCase(SyneRoConst.STOP) == 0)
    {
      // Once stop is received, isFree stays false for good. Scheduler.run then sees isStopped and
      // disposes.
      singleInstance.stopListening();
      stopped = true;
      free = false;
    }
    else
      System.err.println("Ignoring unrecognised mode (" + message + ").");
  }

  /**
   * Synchronized, so the test and clear of free cannot interleave with another synchronized
   * caller. The SyneRo instance is created once and reused. The external handler and this listener
   * are attached only when it is created, so a handler set later is not added.
   */
  public synchronized void startTransfer()
  {
    if(!free) return;
    if (free)
    {
      free = false;
      try
      {
        if (mql == null)
        {
          mql = new SyneRo();
          if (externalHandler != null)
            mql.getLogger().addHandler(externalHandler);
          mql.addSyneRoEventListener(this);
        }
        if (getLogger() != null)
          getLogger().info("Starting " + SyneRo.APP_NAME + "...");
        // Every transfer runs the same mql instance on a new thread.
        Thread runner = new Thread(mql, "SyneRo");
        runner.start();
      }
      catch (SingleInstanceException sie)
      {
        System.err.println("An instance of " + SyneRo.APP_NAME + " is already running.");
        // Nothing was started, so a later transfer may try again.
        free = true;
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
        free = true;
      }
    }
  }

  /**
   * return paused setting
   * @return boolean
   */
  public synchronized boolean isPaused()
  {
    return paused;
  }

  /**
   * set the transfer paused state
   * @param paused boolean
   */
  public synchronized void setPaused(boolean paused)
  {
    this.paused = paused;
  }
  

  /**
   * @return the externalHandler
   */
  public Handler getExternalHandler()
  {
    return externalHandler;
  }

  /**
   * @param externalHandler the externalHandler to set
   */
  public void setExternalHandler(Handler externalHandler)
  {
    this.externalHandler = externalHandler;
  }

  public void dispose()
  {
    super.dispose();
    // mql is cleared, so a later startTransfer builds a fresh SyneRo.
    if(mql != null)mql.dispose();
    mql = null;
  }


}
