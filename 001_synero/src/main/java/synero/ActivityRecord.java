/*
 * Holds one activity event's site code, application name, version, build and creation time, and is
 * the base of the login, logout and error records.
 */
package synero;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Simple class to store user activity.
 **/
public class ActivityRecord
{
  /**
   * The site code is copied from the SiteDetail once, at construction, so a later setSiteDetails
   * does not change site.
   */
  private SiteDetail SiteDetails;
  private String site;
  private String version = "";
  private String build = "";
  private String app = "";
  /**
   * Only the three-argument constructor stamps the time, so a record made with the one-argument
   * constructor keeps a null time.
   */
  private String time; 
  /**
   * Produces an 18-character stamp: 14 date and time digits, a dot, then three millisecond digits.
   */
  private static final SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss.SSS");
  
  public ActivityRecord(SiteDetail sd) {
    this.SiteDetails = sd;
    this.site = sd.getSite();
  }
  public ActivityRecord(SiteDetail sd, String appVersion, String appName) {
    this.SiteDetails = sd;
    this.site = sd.getSite();
    this.version = appVersion;
    this.app = appName;
    this.time = df.format(new Date());
  }
  public SiteDetail getSiteDetails() {
    return SiteDetails;
  }
  public void setSiteDetails(SiteDetail sd) {
    this.SiteDetails = sd;
  }
  public String getVersion() {
    return version;
  }
  public void setVersion(String version) {
    this.version = version;
  }
  public String getBuild() {
    return build;
  }
  public void setBuild(String build) {
    this.build = build;
  }
  public String getApp() {
    return app;
  }
  public void setApp(String app) {
    this.app = app;
  }
}
