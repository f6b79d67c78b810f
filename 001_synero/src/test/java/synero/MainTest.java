package synero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qml.ext.JTextFieldEx;
import synero.conf.Configuration;
import synero.conf.ui.ConfigurationView;

public class MainTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void helpPrintsTheOptions() {
    PrintStream out = System.out;
    ByteArrayOutputStream help = new ByteArrayOutputStream();
    System.setOut(new PrintStream(help, true));
    try {
      Main.main(new String[] { "--help" });
    } finally {
      System.setOut(out);
    }
    assertTrue(help.toString().contains("-t,--transfer"));
    assertTrue(help.toString().contains("-s,--scheduler"));
  }

  @Test
  public void passwdRoundTrips() {
    String encoded = Passwd.encode("x");
    assertFalse("x".equals(encoded));
    assertEquals("x", Passwd.decode(encoded));
  }

  static <T> List<T> find(Container c, Class<T> type) {
    List<T> found = new ArrayList<T>();
    for (Component child : c.getComponents()) {
      if (type.isInstance(child))
        found.add(type.cast(child));
      if (child instanceof Container)
        found.addAll(find((Container) child, type));
    }
    return found;
  }

  static ConfigurationView openView(String option) throws Exception {
    Main.main(new String[] { option });
    for (int i = 0; i < 100; i++) {
      SwingUtilities.invokeAndWait(() -> { });
      for (Frame f : Frame.getFrames())
        if (f instanceof ConfigurationView && f.isVisible())
          return (ConfigurationView) f;
      Thread.sleep(100);
    }
    throw new AssertionError("no configuration window");
  }

  static AbstractButton button(Container c, String text) {
    for (AbstractButton b : find(c, AbstractButton.class))
      if (text.equals(b.getText()))
        return b;
    throw new AssertionError("no button " + text);
  }

  @Test(timeout = 60000)
  public void configureIsLockedAndEditSavesAppliedChanges() throws Exception {
    SiteFixture site = new SiteFixture(tmp.getRoot());
    ConfigurationView locked = openView("--configure");
    assertFalse(find(locked, JTextFieldEx.class).get(0).isEnabled());
    SwingUtilities.invokeAndWait(locked::dispose);

    ConfigurationView view = openView("--edit");
    SwingUtilities.invokeAndWait(() -> {
      find(view, JComboBox.class).get(0).setSelectedIndex(0);
      find(view, JComboBox.class).get(0).setSelectedIndex(1); // QML Pathology, prefix PTx.
      find(view, JTextFieldEx.class).get(0).setText("PTx.xyz34");
      find(view, JPasswordField.class).get(0).setText("secret9");
      button(view, "Apply").doClick();
    });
    SwingUtilities.invokeAndWait(view::dispose);

    Configuration saved = Configuration.load(new File(site.conf.getFileName()));
    assertEquals("PTx.xyz34", saved.getSiteInfo().getSiteCode());
    assertEquals("secret9", saved.getSiteInfo().getPassword());
    assertEquals("PTx.xyz34.aes", saved.getServerInfo().getDataQueue());
  }
}
