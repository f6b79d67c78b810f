package synero;

/**
 * Creates activity records for a site.
 */
public class ActivityLogHelper
{
  /**
   * Each record is stamped with version "3.1.1" and build "1633", matching the text in AboutBox.
   */
  SiteDetail sd;

  public ActivityLogHelper(String siteCode)
  {
    sd = new SiteDetail(siteCode);
  }
  
  public LoginRequest newLogin()
  {
    LoginRequest lr = 
      new LoginRequest(sd, "3.1.1", SyneRo.APP_NAME);
    lr.setBuild("1633");
    return lr;
  }
  
  public LogoutRequest newLogout()
  {
    LogoutRequest r =
      new LogoutRequest(sd, "3.1.1", SyneRo.APP_NAME);
    r.setBuild("1633");
    return r;
  }
  
  public ErrorReport newError(String msg)
  {
    ErrorReport r = 
      new ErrorReport(sd, "3.1.1", SyneRo.APP_NAME);
    r.setBuild("1633");
    r.setMessage(msg);
    return r;
  }
}
