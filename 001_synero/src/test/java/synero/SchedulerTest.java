package synero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.LocalTime;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qml.SingleInstance;
import qml.ext.Time;
import synero.conf.SchedulingInfo;

public class SchedulerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  SiteFixture site;
  Scheduler scheduler;

  @Before
  public void setUp() throws Exception {
    site = new SiteFixture(tmp.getRoot());
    for (String day : new String[] { "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday" })
      site.conf.getSchedulingInfo().addScheduledDay(day);
  }

  @After
  public void tearDown() {
    if (scheduler != null)
      scheduler.dispose();
  }

  /** Starts the headless scheduler as Main does, with a first transfer due at the given time. */
  void startScheduler(LocalTime start) throws Exception {
    site.conf.getSchedulingInfo().setStartTime(new Time(start.getHour(), start.getMinute()));
    site.conf.getSchedulingInfo().setEndTime(new Time(23, 59));
    site.conf.save();
    scheduler = new Scheduler(new Schedule());
    scheduler.start();
  }

  static void waitFor(BooleanSupplier condition, int seconds) throws Exception {
    for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++)
      Thread.sleep(100);
    assertTrue(condition.getAsBoolean());
  }

  boolean transferLogged() {
    File[] logs = new File(site.conf.getDirectories().getLogDir()).listFiles((d, n) -> n.startsWith("synero_"));
    try {
      return logs.length > 0 && SiteFixture.read(logs[0]).contains("Disconnected from server.");
    } catch (Exception ex) {
      return false;
    }
  }

  @Test
  public void transferStartsAtTheScheduledTime() throws Exception {
    startScheduler(LocalTime.now().plusMinutes(1));
    String pid = SiteFixture.read(new File(site.conf.getPidPath(), "synero.pid"));
    assertEquals(ProcessHandle.current().pid() + "/" + scheduler.ipcServer.getPort(), pid);
    assertTrue(scheduler.ipcServer.server.getInetAddress().isLoopbackAddress());
    assertFalse(transferLogged());

    waitFor(this::transferLogged, 90);
  }

  @Test
  public void stopEndsTheSchedulerAndASecondStartIsRefused() throws Exception {
    startScheduler(LocalTime.MIDNIGHT);
    PrintStream err = System.err;
    ByteArrayOutputStream second = new ByteArrayOutputStream();
    System.setErr(new PrintStream(second, true));
    try {
      Main.main(new String[0]);
    } finally {
      System.setErr(err);
    }
    assertTrue(second.toString().contains("Another instance is already running."));

    Main.main(new String[] { "--exit", "--scheduler" });

    waitFor(() -> scheduler.getSchedule() == null, 10);
    assertTrue(SingleInstance.getPortAvailable(SyneRoConst.SCHEDULER_INSTANCE_PORT));
  }

  @Test(timeout = 60000)
  public void runNowFromTheTransferTabStartsATransferAndShowsItsLog() throws Exception {
    startScheduler(LocalTime.MIDNIGHT);
    // Opening the configuration window sends a first RUN NOW from its Transfer tab.
    synero.conf.ui.ConfigurationView view = MainTest.openView("--configure");
    synero.conf.ui.TransferTab tab = MainTest.find(view, synero.conf.ui.TransferTab.class).get(0);
    javax.swing.JTextArea log = MainTest.find(tab, javax.swing.JTextArea.class).get(0);
    waitFor(() -> log.getText().contains("Disconnected from server."), 20);

    javax.swing.SwingUtilities.invokeAndWait(MainTest.button(tab, "Run Now")::doClick);

    waitFor(() -> log.getText().startsWith("Running, please wait...")
      && log.getText().contains("- Connection to server... Successful")
      && log.getText().contains("Disconnected from server."), 20);
    javax.swing.SwingUtilities.invokeAndWait(view::dispose);
  }

  @Test
  public void schedulerWindowStartsMinimizedAndShowsTheTransferLog() throws Exception {
    site.conf.save();
    Main.main(new String[] { "--scheduler", "--minimized" });
    SyneRoScheduler window = null;
    for (java.awt.Frame f : java.awt.Frame.getFrames())
      if (f instanceof SyneRoScheduler && f.isVisible())
        window = (SyneRoScheduler) f;
    scheduler = window.scheduler;
    assertEquals(java.awt.Frame.ICONIFIED, window.getExtendedState() & java.awt.Frame.ICONIFIED);
    assertFalse(scheduler.getSchedule().isPaused());

    javax.swing.SwingUtilities.invokeAndWait(window.miTxf::doClick);

    SyneRoScheduler shown = window;
    waitFor(() -> shown.logWindow.getText().contains("Disconnected from server."), 20);
    window.dispose();
  }

  @Test
  public void failedStartsLeaveNothingRunningAndTheScheduleFree() throws Exception {
    File pid = new File(site.conf.getPidPath(), "synero.pid");
    pid.delete(); // left by an earlier scheduler in this process
    org.junit.Assume.assumeTrue(pid.mkdir()); // a pid file that cannot be written
    try {
      new Scheduler(new Schedule());
      org.junit.Assert.fail();
    } catch (RuntimeException expected) {
    } finally {
      pid.delete();
    }
    waitFor(() -> SingleInstance.getPortAvailable(SyneRoConst.SCHEDULER_INSTANCE_PORT), 5);
    waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("MQLIPCServer")), 5);

    Schedule schedule = new Schedule();
    try (java.net.ServerSocket busy = new java.net.ServerSocket(33556, 1, java.net.InetAddress.getLoopbackAddress())) {
      schedule.startTransfer(); // SyneRo's own port is taken
      assertTrue(schedule.isFree());
    } finally {
      schedule.dispose();
    }
  }

  static DateTime next(int startHour, int endHour, String... days) {
    SchedulingInfo si = new SchedulingInfo();
    si.setStartTime(new Time(startHour, 0));
    si.setEndTime(new Time(endHour, 0));
    si.setFrequency("15 minutes");
    for (String day : days)
      si.addScheduledDay(day);
    return new DateTime(si.getNextScheduledTime());
  }

  @Test
  public void nextScheduledTimeFallsOnATickedDay() {
    java.util.Locale locale = java.util.Locale.getDefault();
    DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 12, 17, 20, 22).getMillis()); // a Thursday
    try {
      assertEquals(new DateTime(2026, 12, 21, 0, 0), next(0, 23, "Monday"));
      assertEquals(new DateTime(2026, 12, 21, 22, 0), next(22, 23, "Monday"));
      assertEquals(new DateTime(2026, 12, 18, 7, 0), next(7, 18, "Monday", "Friday"));
      assertEquals(new DateTime(2026, 12, 17, 20, 30), next(0, 23, "Thursday"));
      assertEquals(new DateTime(2026, 12, 24, 7, 0), next(7, 18, "Thursday"));
      // The next step, 20:30, would fall after the end time.
      SchedulingInfo si = new SchedulingInfo();
      si.setStartTime(new Time(0, 0));
      si.setEndTime(new Time(20, 25));
      si.setFrequency("15 minutes");
      si.addScheduledDay("Thursday");
      assertEquals(new DateTime(2026, 12, 24, 0, 0), new DateTime(si.getNextScheduledTime()));
      // The days keep their English names in any locale.
      java.util.Locale.setDefault(java.util.Locale.GERMANY);
      assertEquals(new DateTime(2026, 12, 18, 7, 0), next(7, 18, "Friday"));
    } finally {
      java.util.Locale.setDefault(locale);
      DateTimeUtils.setCurrentMillisSystem();
    }
  }
}
