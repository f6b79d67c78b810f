package synero;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import qml.PidFile;
import qml.SingleInstanceException;
import qml.ext.Util;

/**
 * 
 * if not already running, starts an instance of SyneRo based on the scheduling settings from
 * the configuration file and listens for messages from newly created instances in the designated
 * port. This lets other instances to ask SyneRo to start downloading
 *
 */
public class Scheduler extends TimerTask implements IMessageProcessor
{

  MQLIPCServer ipcServer;

  Schedule schedule;

  Timer timer;

  LogForwardingHandler logForwardingHandler;

  boolean started = false;

  PidFile pidFile = null;

  volatile boolean startNow = false;

  final static long ONE_SECOND = 1000;

  final static long ONE_MINUTE = 60 * ONE_SECOND;
  
  final static long PERIOD_NUMBER_SECONDS = 2;

  SimpleDateFormat df;

  /**
   * Create an instance of Scheduler
   * 
   * @param sched
   *          Schedule
   */
  public Scheduler(Schedule sched)
  {
    schedule = sched;
    // new Timer() starts a non-daemon thread. It keeps the JVM running after main returns, until
    // dispose cancels it.
    timer = new Timer();
    df = new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSS");
    try
    {
      ipcServer = new MQLIPCServer();
      // The processor is set before ipcServer.start, so messages arriving after start reach
      // onReceived.
      ipcServer.setProcessor(this);

      //setup logging instruments
      logForwardingHandler = new LogForwardingHandler(ipcServer, new TransferTabFormatter());
      logForwardingHandler.setLevel(Level.INFO);
      logForwardingHandler.setFilter(new TransferTabLogFilter());

      //start the IPC server
      ipcServer.start();
      
      //attach logging facility to the schedule object
      schedule.setExternalHandler(logForwardingHandler);

      //write pidfile
      String pidPath = schedule.getConfiguration().getPidPath();
      String procName = Resources.getString("app.name").toLowerCase();
      int pid = Util.getProccessId();
      
      // Written after the IPC server starts, because the file records its port as "/" + port.
      // openForWriting returning false aborts construction.
      pidFile = new PidFile(pidPath, procName, pid);
      
      if(!pidFile.openForWriting())
      throw new IOException("Another instance is already running.");
      
      pidFile.write("/" + ipcServer.getPort());
    }
    catch (IOException | RuntimeException ex)
    {
      // The timer thread, the IPC server and the schedule are stopped, so a failed start leaves
      // nothing running.
      timer.cancel();
      if (ipcServer != null)
      {
        ipcServer.setCanceled(true);
        ipcServer.close();
      }
      schedule.dispose();
      // Only the message is kept and the original exception is dropped.
      throw new RuntimeException(ex.getMessage());
    }
  }

  /**
   * The TimerTask-related functionality. The task executes every given interval.
   */
  public void run()
  {
    Date now = new Date();
    // getScheduleTime reloads the configuration if needed, on every tick, even when stopped.
    long scheduleTime = schedule.getScheduleTime().getTime();
    if(schedule.isStopped())
    {
      ipcServer.setCanceled(true);
      ipcServer.interrupt();
      // Cancelling the timer from inside its own task is allowed and stops all later ticks.
      dispose();
    }
    else if (schedule.isFree() && (startNow || (scheduleTime - now.getTime()) < PERIOD_NUMBER_SECONDS * ONE_SECOND))
    {
      startNow = false;
      getSchedule().startTransfer();
    }
  }

  /**
   * start a download session if the SyneRo instnace is free
   * 
   */
  public void startTransferIf()
  {
    if (getSchedule().isFree())
      getSchedule().startTransfer();
  }

  /**
   * Start the scheduler.
   */
  public void start()
  {
    schedule.setPaused(false);
    // A TimerTask can be scheduled only once, and a second schedule call throws
    // IllegalStateException. The started flag guards this, while paused is still reset on every
    // call.
    if (!started)
    {
      started = true;
      // The first tick comes after 1 s, then one every 2 s.
      timer.schedule(this, ONE_SECOND, PERIOD_NUMBER_SECONDS * ONE_SECOND);
    }
  }

  /**
   * the message processor interface implementation
   * 
   * @param message
   *          String
   */
  public synchronized void onReceived(String message)
  {
    // Must match exactly, including case. This only sets startNow. The transfer begins on a later
    // tick once the schedule is free.
    if (message.equals(SyneRoConst.RUN_NOW))
    {
      ipcServer.sendMessage("Running, please wait...");
      startNow = true;
    }
    else
    {
      ipcServer.sendMessage("Unknown message [" + message + "]");
      System.err.println("Unknown message: " + message);
    }
  }

  public static void main(String[] args)
  {
    try
    {
      // A RuntimeException from the constructor is not caught here.
      new Scheduler(new Schedule()).start();
    }
    catch (SingleInstanceException sie)
    {
      sie.printStackTrace();
    }

  }

  public void dispose()
  {
    // The timer is cancelled only if it was scheduled. Cancelling an unscheduled one is not
    // needed.
    if (started)
      timer.cancel();
    if (schedule != null)
    {
      schedule.dispose();
      schedule = null;
    }
    if (logForwardingHandler != null)
    {
      logForwardingHandler.close();
      logForwardingHandler = null;
    }
    if (ipcServer != null)
    {
      ipcServer.setCanceled(true);
      ipcServer.interrupt();
      ipcServer.close();
      ipcServer = null;
    }

    pidFile.close();
  }

  /**************************************************************************
   * 
   * Property Accessors
   * 
   **************************************************************************/

  /**
   * return {@link Schedule} instance
   * 
   * @return Schedule
   */
  public Schedule getSchedule()
  {
    return schedule;
  }

  /**
   * Set the {@link Schedule} instance
   * 
   * @param schedule
   *          Schedule
   */
  public void setSchedule(Schedule schedule)
  {
    this.schedule = schedule;
  }

  /**
   * Get the value that indicates whether the download sequence be run on the
   * next check or not.
   * 
   * @return boolean
   */
  public boolean isStartNow()
  {
    return startNow;
  }

  /**
   * set the start now value to the specified
   * 
   * @param startNow
   *          boolean
   */
  public void setStartNow(boolean startNow)
  {
    this.startNow = startNow;
  }
}
