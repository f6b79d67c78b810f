package synero;

/**
 * Creates activity records for a site.
 */
public class ActivityLogHelper
{
  /**
   * Each record is stamped with the version and build of VersionInfo, as shown in AboutBox.
   */
  SiteDetail sd;

  public ActivityLogHelper(String siteCode)
  {
    sd = new SiteDetail(siteCode);
  }
  
  public LoginRequest newLogin()
  {
    LoginRequest lr = 
      new LoginRequest(sd, VersionInfo.VERSION, SyneRo.APP_NAME);
    lr.setBuild(VersionInfo.BUILD);
    return lr;
  }
  
  public LogoutRequest newLogout()
  {
    LogoutRequest r =
      new LogoutRequest(sd, VersionInfo.VERSION, SyneRo.APP_NAME);
    r.setBuild(VersionInfo.BUILD);
    return r;
  }
  
  public ErrorReport newError(String msg)
  {
    ErrorReport r = 
      new ErrorReport(sd, VersionInfo.VERSION, SyneRo.APP_NAME);
    r.setBuild(VersionInfo.BUILD);
    r.setMessage(msg);
    return r;
  }
}
