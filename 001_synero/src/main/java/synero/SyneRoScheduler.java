/*
 * Builds the scheduler's main window: a read-only text area that receives log records through a
 * WindowHandler, a File and a Help menu, and, on Mac OS X, hooks for the About, Preferences and
 * Quit items. It owns a Scheduler whose Schedule starts paused and also feeds the window's log
 * handler. Menu and OS events dispatch to small actions: start a transfer now, open the
 * configuration through the control script, clear the log, iconify, show About, or quit. Closing
 * the window only iconifies it, and quitting goes through quit, which refuses while a transfer is
 * running.
 */
package synero;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationEvent;
import com.apple.eawt.ApplicationListener;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.logging.Level;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

import synero.conf.Configuration;

import qml.SingleInstanceException;
import qml.ext.DelimitedFormatter;
import qml.ext.LogWindow;
import qml.ext.Util;
import qml.ext.WindowHandler;

/**
 * Scheduler window that runs the scheduled transfers and
 * displays their log output.
 */
public class SyneRoScheduler  extends JFrame
  implements ActionListener, ApplicationListener, LogWindow {

  JMenu     muFile, muHelp;
  JMenuItem miAbout, miHide, miQuit, miConf, miTxf, miClear; // menu items
  JTextArea logWindow;                                       // Display all logging
  WindowHandler windowHandler;                              // logging handler

  Application thisApp = com.apple.eawt.Application.getApplication();
  Scheduler scheduler;                                      // Scheduler for launching SyneRo tasks.

  public SyneRoScheduler() throws SingleInstanceException {
    super("");    
    logWindow = new JTextArea();
    logWindow.setEditable(false);
    // The handler formats records with DelimitedFormatter and writes them back through
    // appendRecord, since this frame is the LogWindow it is given; at INFO, finer records stay out
    // of the window.
    windowHandler = new WindowHandler(this, new DelimitedFormatter()); // this = LogWindow
    windowHandler.setLevel(Level.INFO);

    Schedule schedule = new Schedule();
    // Starts paused, so performTransfer refuses until the schedule is unpaused.
    schedule.setPaused(true);            //Initially off
    scheduler = new Scheduler(schedule);    
    // Set after the Scheduler, which sets its own IPC log handler, so the window shows the log.
    schedule.setExternalHandler(windowHandler);
    // The close box goes to frameClosing, which only iconifies, so the scheduler keeps running;
    // the app exits through quit.
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    setFont(new Font("Helvetica", Font.PLAIN, 12));
    setTitle(Resources.getString("scheduler.name"));
    addMenus();

    addWindowListener(
      new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          frameClosing(e);
        }
        public void windowOpened(WindowEvent e) {
          frameOpened(e);
        }
      }
    );

    // Set Mac OS X handlers.
    if (Util.MAC_OS_X) {
      thisApp.setEnabledAboutMenu(true);
      thisApp.setEnabledPreferencesMenu(true);
      thisApp.addApplicationListener(this);
    }

    getContentPane().add(new JScrollPane(logWindow));
    setIconImage(Resources.getFrameIcon());
    setSize(600, 440);
    Util.center(this);
  }

  /*
   * Handles application events from the OS.
   */
  public void handleAbout(ApplicationEvent event) {
    showAbout();
    event.setHandled(true);
  }

  public void handleOpenApplication(ApplicationEvent event) {
  }

  public void handleOpenFile(ApplicationEvent event) {
  }

  public void handlePreferences(ApplicationEvent event) {
    showConfiguration();
  }

  public void handlePrintFile(ApplicationEvent event) {
  }

  public void handleQuit(ApplicationEvent event) {
    quit();
    event.setHandled(true);
  }

  public void handleReOpenApplication(ApplicationEvent event) {
  }

  /**
   * Frame event handlers.
   */
  private void frameClosing(WindowEvent e) {
    hideWindow();
  }

  private void frameOpened(WindowEvent e) {
    // windowOpened fires only the first time the frame is shown, so this resets the level once.
    windowHandler.setLevel(Level.INFO);
  }

  // Iconify the window.
  private void hideWindow() {
    setExtendedState(JFrame.ICONIFIED);
  }

  private void quit() {
    Schedule schedule = scheduler.getSchedule();
    // Only quit when no transfer is running; a paused schedule may quit.
    if (!schedule.isFree()) return;
    scheduler.dispose();
    System.exit(0);
  }

  private void showAbout() {
    AboutBox ab = new AboutBox();
    ab.setLocationRelativeTo(getContentPane());
    ab.setVisible(true); 
  }
  
  private void showConfiguration() {
    // Elsewhere this does nothing. On Mac it runs the bin script named after the app with the
    // configure command, does nothing if the script is absent, and shows a launch error in a
    // confirm dialog.
    if (!Util.MAC_OS_X) return;  // Only show it on Mac OS X.
    Schedule schedule = scheduler.getSchedule();
    Configuration conf = schedule.getConfiguration();
    File ctrlScript = new File(conf.getDirectories().getBinDir(), SyneRo.APP_NAME);

    if (ctrlScript.exists()) {
      try {
        Runtime.getRuntime().exec(new String[]{ctrlScript.toString(), SyneRoConst.CONFIGURE});
      } catch (Exception ex) {
        JOptionPane.showConfirmDialog(rootPane, ex.getMessage());
      }
    }
  }

  private void performTransfer() {
    Schedule schedule = scheduler.getSchedule();
    // A paused or busy schedule ignores the request silently; otherwise the start-now flag asks
    // the scheduler for an immediate run.
    if (!schedule.isPaused() && schedule.isFree())
      scheduler.setStartNow(true);
  }

  private void clearLogWindow() {
    try {
      logWindow.getDocument().remove(0, logWindow.getDocument().getLength());
    } catch (BadLocationException ex) {
      System.err.println(ex.getMessage());
    }
  }

  /*
   * Handle menu events.
   */
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source == miQuit) {
      quit();
    } else if (source == miAbout) {
      showAbout();
    } else if (source == miHide) {
      hideWindow();
    } else if (source == miConf) {
      showConfiguration();
    } else if (source == miTxf) {
      performTransfer();
    } else if (source == miClear) {
      clearLogWindow();
    }
  }

  /*
   * Adds the menus to the window.
   */
  public void addMenus() {
    JMenuBar mainMenuBar = new JMenuBar();

    // Every item shares this frame as its listener, and actionPerformed tells them apart by source
    // identity, so a new item needs both a field and a branch there.
    mainMenuBar.add(muFile = new JMenu("File"));
    muFile.add(miTxf        = new JMenuItem("Start Transfer"));
    miTxf.addActionListener(this);
    muFile.add(miConf       = new JMenuItem("Open Configuration"));
    miConf.addActionListener(this);

    muFile.addSeparator();
    muFile.add(miClear      = new JMenuItem("Clear Log Window"));
    miClear.addActionListener(this);

    muFile.addSeparator();
    muFile.add(miHide    = new JMenuItem("Close"));
    miHide.addActionListener(this);

    muFile.addSeparator();
    muFile.add(miQuit  = new JMenuItem(Util.MAC_OS_X ? "Quit" : "Exit"));
    miQuit.addActionListener(this);

    mainMenuBar.add(muHelp  = new JMenu("Help"));
    // Reads the title, so addMenus must run after setTitle, as the constructor does.
    muHelp.add(miAbout  = new JMenuItem("About " + getTitle()));
    miAbout.addActionListener(this);
    setJMenuBar(mainMenuBar);
  }


  public void appendRecord(String record) {
    logWindow.append(record);
    logWindow.invalidate();
    // Keeps only the newest 30000 characters: with a document of 30500, the first 500 are removed.
    // The caret then moves to the end so the view follows the latest record.
    int maxLen = 30000;
    if (logWindow.getDocument().getLength() > maxLen)
      try {
        logWindow.getDocument().remove(0, logWindow.getDocument().getLength() - maxLen);
      } catch (BadLocationException ex) {
        System.err.println(ex.getMessage());
      }
    logWindow.setCaretPosition(logWindow.getDocument().getLength());
  }

  /**
   * Start the scheduler.
   * @throws qml.SingleInstanceException
   */
  public void startScheduler() throws SingleInstanceException {
   scheduler.start();
  }

  /**
   * Pause the scheduler.
   */
  public void stopScheduler() {
    // Pauses rather than disposing the scheduler.
    Schedule schedule = scheduler.getSchedule();
    schedule.setPaused(true);
  }

  public static void main(String argv[]) {
    try {
      // Shows the window without calling startScheduler, unlike the --scheduler path in Main.
      new SyneRoScheduler().show();
    } catch (SingleInstanceException ex) {
      System.err.println(ex.getMessage());
    }
  }
}
