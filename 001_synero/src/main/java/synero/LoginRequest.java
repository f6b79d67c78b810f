package synero;

/**
 * Simple class to store a user login.
 **/
public class LoginRequest extends ActivityRecord
{
  /**
   * Adds no fields; only its XML alias, LoginRequest, distinguishes it from other records.
   */
  public LoginRequest(SiteDetail sd) {
    super(sd);
  }
  public LoginRequest(SiteDetail sd, String appVersion, String appName) {
    super(sd, appVersion, appName);
  }
}
