/*
 * Lets XStream write a SiteDetail as one plain string, its site, and rebuild it from that string
 * through the SiteDetail(String) constructor.
 */
package synero;

import com.thoughtworks.xstream.converters.SingleValueConverter;

public class SiteDetailsConverter implements SingleValueConverter
{

  public SiteDetailsConverter()
  {
  }

  public String toString(Object obj)
  {
    return ((SiteDetail)obj).getSite();
  }

  public Object fromString(String site)
  {
    return new SiteDetail(site);
  }

  public boolean canConvert(Class clazz)
  {
    // Matches only the exact SiteDetail class and not subclasses. The Class object is looked up by
    // name once and cached in siteDetailClass.
    return clazz.equals(siteDetailClass ==null?siteDetailClass =loadClass("synero.SiteDetail"):siteDetailClass);
  }


        static Class loadClass(String className) {
                try {
                        return Class.forName(className);
                } catch (ClassNotFoundException e) {
                        throw (NoClassDefFoundError) new NoClassDefFoundError().
                                        initCause(e);
                }
        }


        static Class siteDetailClass;
}
