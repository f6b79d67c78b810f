/*
 * An activity record that adds a session duration, which ActivityLog writes as an XML attribute.
 */
package synero;

/**
 * Simple class to store user session duration.
 **/
public class LogoutRequest extends ActivityRecord
{
   /**
    * Stays zero until setDuration is called.
    */
   private long duration = 0L;
  
  public LogoutRequest(SiteDetail sd) {
    super(sd);
  }
  public LogoutRequest(SiteDetail sd, String appVersion, String appName) {
    super(sd, appVersion, appName);
  }
  public long getDuration() {
    return duration;
  }
  public void setDuration(long duration) {
    this.duration = duration;
  }
}
