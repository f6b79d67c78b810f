package synero;

import javax.swing.UIManager;

import qml.SingleInstance;
import qml.SingleInstanceException;
import qml.ext.Util;

/**
 * Options are checked in a fixed priority: help, configure or edit, exit, transfer, the scheduler
 * window, then the headless scheduler by default.
 */
public class Main {
  
  // --configure, -c                            Launch GUI connfiguration.
  // --edit, -g                                 Launch GUI configuration.
  // --exit, -x {--transfer, -t --scheduler,-s} Exit running SyneRo or scheduler.
  // --help, -h                                 Display help and usage.
  // --transfer, -t                             One-off transfer.
  // --scheduler, -s [--minimized, -m]           Scheduler window (iconified).
  // No args                                    Start scheduler in headless mode.
  
  public static void main(String args[]) {
    try {
      CommandLineArgument cla = CommandLineArgument.parse(args);
      if (cla.getHelpOpt()) {
        cla.displayHelp();
      } else if (cla.getConfigureOpt() || cla.getEditOpt()) {
        // Display configuration.
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
        catch (Exception e) { }
        if (cla.getEditOpt())
          SyneRo.showConfigurationView(true);
        else
          SyneRo.showConfigurationView(false);
      } else if (cla.getExitOpt()) {
        // Exit scheduler or synero or both.
        System.setProperty("java.awt.headless", "true");
        if (cla.getSchedulerOpt() || cla.getTransferOpt())
          notifyExit(cla);
        else
          System.err.println("Insufficient arguments, -x requires -s or -c.");
      } else if (cla.getTransferOpt()) {
        // Perform one-off transfer.
        performOneOffTransfer();
      } else if (cla.getSchedulerOpt()) {
        // Scheduler window, its scheduler started; iconified with --minimized.
        SyneRoScheduler window = new SyneRoScheduler();
        window.startScheduler();
        window.setVisible(true);
        if (cla.getMinimzedOpt())
          Util.iconify(window);
      } else {
        // Default to scheduled mode.
        System.setProperty("java.awt.headless", "true");
        Scheduler sched = null;
        try {
          // A SingleInstanceException here means a scheduler is already running. It is only
          // printed.
          sched = new Scheduler(new Schedule());
          sched.start();
        } catch (SingleInstanceException sie) {
          System.err.println(sie.getMessage());
        } catch (Throwable t) {
          t.printStackTrace(); // Debug.
        }
      }
    } catch (Exception ex) {
      System.err.println(ex.getMessage());
      ex.printStackTrace();
    }
  }
  
  private static void notifyExit(CommandLineArgument cla) {
    int port = SyneRoConst.SYNERO_INSTANCE_PORT;
    // STOP is sent only to a taken port, that is, to a listening instance. With both options set,
    // both programs are told to stop.
    if (cla.getTransferOpt() && 
        !SingleInstance.getPortAvailable(port))
      SingleInstance.sendMessageToOtherInstance(SyneRoConst.STOP, port);
    
    port = SyneRoConst.SCHEDULER_INSTANCE_PORT;
    if (cla.getSchedulerOpt() && 
        !SingleInstance.getPortAvailable(port))
      SingleInstance.sendMessageToOtherInstance(SyneRoConst.STOP, port);
  }
  
  private static void performOneOffTransfer() {
    // Perform one-off transfer.
    SyneRo mql = null;
    try {
      // The port check lets a second one-off transfer exit early. A SingleInstanceException raised
      // later is still caught and printed below.
      if (SingleInstance.getPortAvailable(SyneRoConst.SYNERO_INSTANCE_PORT)) { 
        mql = new SyneRo();
        mql.execute();
      } else
        System.err.println("Another instance is already running.");
    } catch (SingleInstanceException sie) {
      System.err.println(sie.getMessage());
    } catch (Exception ex) {
      System.err.println(ex.getMessage());
      ex.printStackTrace(); // Debug.
    } catch (Throwable ex) {
      System.err.println(ex.getMessage());
      ex.printStackTrace(); // Debug.
    } finally {
      // Dispose runs whenever an instance was created, even when execute failed.
      if (mql != null) mql.dispose();
    }
  }
}
