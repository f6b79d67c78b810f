package synero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  File base, upgrade, lib, calls;

  /** A base folder whose control script records the words it is called with. */
  @Before
  public void setUp() throws Exception {
    base = tmp.newFolder("synero");
    upgrade = new File(base, "upgrade");
    lib = new File(base, "bin/lib");
    upgrade.mkdirs();
    lib.mkdirs();
    calls = new File(base, "calls");
    File script = new File(base, "bin/SyneRo");
    write(script, "#!/bin/sh\necho \"$@\" >> " + calls + "\n");
    script.setExecutable(true);
    System.clearProperty("basedir"); // set by the test runner; the updater reads it first
    // Main is expected to take its base folder from this property once basedir is cleared.
    System.setProperty("base.dir", base.getPath());
  }

  static void write(File f, String text) throws Exception {
    Files.write(f.toPath(), text.getBytes());
  }

  static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()));
  }

  String callsAfterRestart() throws Exception {
    // The restart can land after Main returns, so this waits up to 100 × 50 ms, five seconds, for
    // the stop line and the start line.
    for (int i = 0; i < 100 && !(calls.exists() && read(calls).split("\n").length == 2); i++)
      Thread.sleep(50);
    return read(calls);
  }

  @Test
  public void updateReplacesFilesBetweenStopAndStart() throws Exception {
    write(new File(upgrade, "synero.jar"), "new");
    write(new File(lib, "synero.jar"), "old");
    write(new File(upgrade, "update.files"),
      new File(upgrade, "synero.jar") + "\t" + new File(lib, "synero.jar") + "\n");

    Main.main(new String[0]);

    assertEquals("new", read(new File(lib, "synero.jar")));
    assertEquals("old", read(new File(lib, "synero.jar.bk")));
    assertFalse(new File(upgrade, "update.files").exists());
    assertTrue(new File(upgrade, "update.files.done").isFile());
    assertEquals("-schedule -exit\n-schedule\n", callsAfterRestart());
  }

  @Test
  public void badLinesAndMissingSourcesAreSkipped() throws Exception {
    write(new File(upgrade, "a.jar"), "A");
    write(new File(upgrade, "b.jar"), "B");
    File list = new File(upgrade, "list");
    // Only the last line is well formed: the first has no tab, the second names a missing source,
    // and the third has an extra column.
    write(list, new File(upgrade, "a.jar") + "\n"
      + new File(upgrade, "gone.jar") + "\t" + new File(lib, "gone.jar") + "\n"
      + new File(upgrade, "b.jar") + "\t" + new File(lib, "b.jar") + "\textra\n"
      + new File(upgrade, "b.jar") + "\t" + new File(lib, "b.jar") + "\n");

    Main.main(new String[] { list.getPath() });

    assertEquals("B", read(new File(lib, "b.jar")));
    // The source is still there after the run, so a line without a target leaves its file
    // untouched.
    assertTrue(new File(upgrade, "a.jar").exists());
    assertFalse(new File(lib, "gone.jar").exists());
    assertTrue(new File(upgrade, "list.done").isFile());
  }

  static String pidFile() {
    try {
      // A missing or unreadable pid file reads as "", which also lets the final assertion check
      // that the scheduler is gone.
      return read(new File("/var/run/synero.pid"));
    } catch (Exception ex) {
      return "";
    }
  }

  static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
    // Up to 200 tries 100 ms apart, about twenty seconds, before the condition is asserted one
    // last time.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
      Thread.sleep(100);
    assertTrue(condition.getAsBoolean());
  }

  /** The packaged control script and jars, the shipped configuration, and a headless scheduler. */
  @Test(timeout = 300000)
  public void restartedSchedulerKeepsItsPidFile() throws Exception {
    // Relative to the working directory: the packaged layout built by the sibling 001_synero
    // module.
    File built = new File("../001_synero/target/synero");
    for (File jar : new File(built, "bin/lib").listFiles())
      Files.copy(jar.toPath(), new File(lib, jar.getName()).toPath());
    File script = new File(base, "bin/SyneRo");
    Files.copy(new File(built, "bin/SyneRo").toPath(), script.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    new File(base, "config").mkdir();
    write(new File(base, "config/SyneRo.xml"), read(new File(built, "config/SyneRo.xml"))
      .replaceAll("<baseDir>.*</baseDir>", "<baseDir>" + base + "</baseDir>"));
    new ProcessBuilder(script.getPath(), "schedule").start().waitFor();
    // A running scheduler's pid file holds two numbers joined by "/"; the first is read below as a
    // process id.
    waitFor(() -> pidFile().matches("\\d+/\\d+"));

    for (int i = 0; i < 3; i++) {
      String old = pidFile();
      write(new File(upgrade, "f"), "" + i);
      write(new File(upgrade, "update.files"), new File(upgrade, "f") + "\t" + new File(base, "f") + "\n");
      Main.main(new String[0]);
      assertFalse(old.equals(pidFile())); // the stopped scheduler has gone with its pid file
      waitFor(() -> pidFile().matches("\\d+/\\d+"));
      String restarted = pidFile();
      // After three seconds the pid file must be unchanged and its process alive, so the restarted
      // scheduler has not been replaced or lost.
      Thread.sleep(3000);
      assertEquals(restarted, pidFile());
      assertTrue(ProcessHandle.of(Long.parseLong(restarted.split("/")[0])).isPresent());
    }

    // Stopping through the script must remove the pid file.
    new ProcessBuilder(script.getPath(), "exit").start().waitFor();
    assertEquals("", pidFile());
  }
}
