/*
 * Loads the window icon, a small logo image and the localized strings from the classpath. Image
 * paths are resolved against the Resources class, which is looked up by name on first use and
 * cached in resourcesClass. The strings bundle is likewise loaded on the first request and reused
 * after that.
 */
package synero;

import java.awt.Image;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import qml.ext.Util;

public class Resources
{
 
  /**
   * When Util.MAC_OS_X is true the icon is the .icns file, and otherwise it is the .gif.
   */
  public static String FRAME_ICON_FILE=(Util.MAC_OS_X)?"/SyneRo.icns":"/SyneRo.gif";
  
  
  static ResourceBundle stringBundle;
  
  static Class resourcesClass;
  
  
  public static Image getFrameIcon()
  {
    URL imgURL = (resourcesClass ==null?resourcesClass =loadClass("synero.Resources"):resourcesClass).getResource(FRAME_ICON_FILE);
    ImageIcon ii = new ImageIcon(imgURL);
    return ii.getImage();
  }
  public static Image getLogoSmall()
  {
    URL imgURL = (resourcesClass ==null?resourcesClass =loadClass("synero.Resources"):resourcesClass).getResource("/SyneRoSmall.gif");
    ImageIcon ii = new ImageIcon(imgURL);
    return ii.getImage();
  }

  public static ResourceBundle getStringBundle()
  {
    if(stringBundle ==null)
    {
      // getBundle throws MissingResourceException if no "strings" bundle is on the classpath, and
      // getString below does the same for an unknown key.
      stringBundle =ResourceBundle.getBundle("strings");
    }
    return stringBundle;
  }
  
  public static String getString(String token)
  {
    return getStringBundle().getString(token);
  }
  

        /**
         * Turns a missing class into NoClassDefFoundError, keeping the checked exception as its
         * cause, so callers need no try block.
         */
        static Class loadClass(String className) {
                try {
                        return Class.forName(className);
                } catch (ClassNotFoundException e) {
                        throw (NoClassDefFoundError) new NoClassDefFoundError().
                                        initCause(e);
                }
        }
}
