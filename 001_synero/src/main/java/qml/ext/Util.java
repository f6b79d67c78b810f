package qml.ext;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import qml.Flatform;

/**
 * Platform, class location, window and formatting helpers.
 */
public class Util
{
  public static final boolean WINDOWS_OS = Flatform.isWindowsOS();
  public static final boolean MAC_OS_X = Flatform.isMacOSX();

  public static boolean isWindowsOS()
  {
    return WINDOWS_OS;
  }

  /** The URL of the jar file or class folder the class was loaded from. */
  public static URL getClassLocation(Class c)
  {
    return c.getProtectionDomain().getCodeSource().getLocation();
  }

  /** The name of the jar file holding the class, or null when it was not loaded from a jar. */
  public static String getJarName(Class c)
  {
    File f = new File(getClassLocation(c).getFile());
    return f.isFile() ? f.getName() : null;
  }

  /** The folder of the jar file holding the class, or its class folder. */
  public static String getPathOf(Class c)
  {
    File f = new File(getClassLocation(c).getFile());
    return f.isFile() ? f.getParent() : f.getPath();
  }

  /** The exception with its stack trace, as text for a log. */
  public static String extractExceptionInfo(Throwable t)
  {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  /**
   * Sets the permissions given in octal, such as "666", on a file, or on every file in a folder
   * when the path ends with "/*". Does nothing on Windows; failures are ignored.
   */
  public static void setUnixFilePermissions(String path, String mode)
  {
    if (WINDOWS_OS)
      return;
    List files = new ArrayList();
    if (path.endsWith("/*"))
    {
      File[] ff = new File(path.substring(0, path.length() - 2)).listFiles();
      for (int i = 0; ff != null && i < ff.length; i++)
        if (ff[i].isFile())
          files.add(ff[i]);
    }
    else
      files.add(new File(path));
    int bits = Integer.parseInt(mode, 8);
    PosixFilePermission[] all = PosixFilePermission.values(); // OWNER_READ first, OTHERS_EXECUTE last
    Set perms = EnumSet.noneOf(PosixFilePermission.class);
    for (int i = 0; i < all.length; i++)
      if ((bits & (1 << (all.length - 1 - i))) != 0)
        perms.add(all[i]);
    for (int i = 0; i < files.size(); i++)
    {
      try
      {
        Files.setPosixFilePermissions(((File) files.get(i)).toPath(), perms);
      }
      catch (IOException | UnsupportedOperationException ex)
      {
      }
    }
  }

  public static int getProccessId()
  {
    return (int) ProcessHandle.current().pid();
  }

  public static void center(Window w)
  {
    w.setLocationRelativeTo(null);
  }

  public static void iconify(Frame f)
  {
    f.setExtendedState(f.getExtendedState() | Frame.ICONIFIED);
  }

  public static void deiconify(Frame f)
  {
    f.setExtendedState(f.getExtendedState() & ~Frame.ICONIFIED);
    f.toFront();
  }

  public static String toHex(byte[] bytes)
  {
    return HexFormat.of().withUpperCase().formatHex(bytes);
  }
}
