package synero;

/**
 * The site an activity record is about.
 */
public class SiteDetail
{
  private String site;

  public SiteDetail(String site)
  {
    this.site = site;
  }

  public String getSite()
  {
    return site;
  }
}
