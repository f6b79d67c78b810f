/*
 * Static helpers that read the running JVM's system properties for the operating system name and
 * Java versions.
 */
package qml;

public class Flatform {

  static public String getOSName() {
    String rt = System.getProperty("os.name");
    return rt;
  }

  static public boolean isWindowsOS() {
    String osname = getOSName().toLowerCase();
    // Matches a substring of the lower-cased os.name, so any name containing "windows" counts.
    return (osname != null && osname.indexOf("windows") != -1);
  }

  static public boolean isMacOSX() {
    String osname = getOSName().toLowerCase();
    return (osname != null && osname.indexOf("mac os x") != -1);
  }

  static public String getJavaVersion() {
    String javaVersion = System.getProperty("java.version");
    return javaVersion;
  }

  static public String getJ2SEVersion() {
    String rtv = System.getProperty("java.runtime.version");
    return rtv;
  }

}
