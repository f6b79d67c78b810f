/*
 * Holds fixed version, build, date and user constants. The getters return them, and toString joins
 * them in the form "Version <version> <date> (Build <build>/<user>)".
 */
package synero;

/**
 * Version information for SyneRo. <br>
 * 
 */
public final class VersionInfo
{
  public final static String VERSION = "3.1.1";

  public final static String BUILD = "1633";

  public final static String DATE = "19 November 2015 11:04:23";
  
  public final static String USER = "build.user";

  public String toString()
  {
    return "Version "+VERSION + " " +DATE+" (Build " + BUILD + "/"+USER+")";
  }

  public String getVersionNumber()
  {
    return VERSION;
  }

  public String getBuildNumber()
  {
    return BUILD;
  }

  public String getDate()
  {
    return DATE;
  }
  public String getUserName()
  {
    return USER;
  }

}
