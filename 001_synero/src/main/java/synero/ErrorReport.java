/*
 * An activity record that also carries an error message, empty unless set.
 */
package synero;

/**
 * Simple class to store user errors.
 **/
public class ErrorReport extends ActivityRecord
{
  private String message = "";
  
  public ErrorReport(SiteDetail sd) {
    super(sd);
  }
  public ErrorReport(SiteDetail sd, String appVersion, String appName) {
    super(sd, appVersion, appName);
  }
  public String getMessage() {
    return message;
  }
  public void setMessage(String message) {
    this.message = message;
  }
}
