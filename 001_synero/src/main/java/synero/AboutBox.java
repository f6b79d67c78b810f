package synero;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import others.GBC;

/**
 * Window showing the application name, version and copyright.
 */
public class AboutBox extends JFrame
{
  protected Font titleFont;
  protected Font bodyFont;
  ResourceBundle resbundle;
  
  public AboutBox ()
  {
    // The title starts empty and is set from the resource bundle near the end, after the bundle
    // has been loaded.
    super("");
    this.setResizable(false);
    resbundle = Resources.getStringBundle();
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    titleFont = new Font("SansSerif", Font.BOLD, 22);
    bodyFont = new Font("SansSerif", Font.PLAIN, 12);
    JPanel p1 = new JPanel(new GridBagLayout());
    // Blank labels like this one serve only as spacing rows in the grid.
    JLabel label1 = new JLabel(" ");
    
    JPanel pInner = new JPanel(new GridBagLayout());
    JLabel label2 = new JLabel("");
    label2.setIcon(new ImageIcon(Resources.getLogoSmall()));
    JLabel label3 = new JLabel(resbundle.getString("app.name"));
    label3.setFont(titleFont);
    JLabel label4 = new JLabel("Version " + VersionInfo.VERSION + " (" + VersionInfo.BUILD + ")");
    label4.setFont(bodyFont);
    pInner.add(label2, new GBC(0, 0));
    pInner.add(label3, new GBC(0, 1));
    pInner.add(label4, new GBC(0, 2));
    
    JLabel label5 = new JLabel(resbundle.getString("copyright"), SwingConstants.CENTER);
    label5.setFont(bodyFont);
    
    JLabel label52 = new JLabel(resbundle.getString("copyright2"), SwingConstants.CENTER);
    label52.setFont(bodyFont);
    
    JLabel label6 = new JLabel(" ");
    JLabel label7 = new JLabel(" ");
    
    int row = 0;
    p1.add(
      label1, new GBC(0, row).setSpan(3, 1).setFill(GridBagConstraints.HORIZONTAL)
             .setWeight(1.0, 0.0));
    // The inner panel is the only cell with vertical weight, so it takes any extra height of the
    // 450 by 230 window.
    p1.add(
      pInner, new GBC(1, ++row).setSpan(1, 1).setWeight(1.0, 1.0));
    p1.add(
      label5, new GBC(1, ++row).setSpan(3, 1).setFill(GridBagConstraints.HORIZONTAL)
             .setWeight(1.0, 0.0));
    p1.add(
      label52, new GBC(1, ++row).setSpan(3, 1).setFill(GridBagConstraints.HORIZONTAL)
              .setWeight(1.0, 0.0));
    p1.add(
      label6, new GBC(1, ++row).setSpan(3, 1).setFill(GridBagConstraints.HORIZONTAL)
              .setWeight(1.0, 0.0));
    p1.add(
      label7, new GBC(1, ++row).setSpan(3, 1).setFill(GridBagConstraints.HORIZONTAL)
              .setWeight(1.0, 0.0));
    
    this.getContentPane().add(p1);
    this.setIconImage(Resources.getFrameIcon());
    this.setTitle(resbundle.getString("app.name"));
    this.setSize(450, 230);
    // Passing null centres the window on the screen.
    super.setLocationRelativeTo(null);
  }

  /**
   * Main entry point to test the dialog.
   */
  public static void main (String args[])
  {
    // Opens the window on its own.
    new AboutBox().setVisible(true);
  }
}
