/*
 * Controls the scheduler and transfers by launching the SyneRo start script from the bin directory
 * as a separate process. On Windows it uses the .bat script with long options, and elsewhere the
 * plain script with word commands. Each call fires and forgets: exec prints an IOException and
 * returns null, and no caller waits for or reads the process.
 */
package synero;

import java.io.IOException;

import synero.conf.Directories;

import qml.ext.FileEx;
import qml.ext.Util;

/**
 * Scheduler control class for controlling the scheduler
 * in various deployment environment.
 */
public class SyneRoCtrl {

  Directories dirs;
  final String SCRIPT = Util.WINDOWS_OS ? "SyneRo.bat" : "SyneRo";

  public SyneRoCtrl(Directories dirs) {
    this.dirs = dirs;
  }

  public void startScheduler() {
    String script = FileEx.combine(dirs.getBinDir(), SCRIPT).toString();
    String[] cmd;
    if (Util.WINDOWS_OS)
      cmd = new String[]{script, "--scheduler"};
    else
      cmd = new String[]{script, SyneRoConst.SCHEDULE};
    exec(cmd);
  }

  public void stopScheduler() {
    String script = FileEx.combine(dirs.getBinDir(), SCRIPT).toString();
    String[] cmd;
    if (Util.WINDOWS_OS)
      cmd = new String[]{script, "--exit", "--scheduler"};
    else
      cmd = new String[]{script, "exit"};
    exec(cmd);
  }

  public void startTransfer() {
    String script = FileEx.combine(dirs.getBinDir(), SCRIPT).toString();
    String[] cmd = {script, "--transfer"};
    exec(cmd);
  }

  private static Process exec(String[] cmd) {
    Process proc = null;
    try {
      proc = Runtime.getRuntime().exec(cmd);
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    return proc;
  }
}
