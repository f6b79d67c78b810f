/*
 * Drives the security exit classes through a channel start the way the MQ client does: exit
 * reasons 11 (MQXR_INIT), 16 (MQXR_INIT_SEC), then 15 (MQXR_SEC_MSG) with the partner's 'A'
 * request. Replies are decoded with TeaCipher under the test's fixed challenge. MQAUSX_HOME points
 * at a temporary folder, so each test gets its own sign-on state and log files. Exits that open a
 * login dialog run on the partner thread, which blocks until the main thread types into the dialog
 * and presses a button.
 */
package biz.calvovia.mqausx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.mq.MQChannelDefinition;
import com.ibm.mq.MQChannelExit;
import com.ibm.mq.MQSecurityExit;

import biz.calvovia.mqausx.handlers.SecurityExitHandler;
import biz.calvovia.mqausx.handlers.SsoStateManager;
import biz.calvovia.mqausx.utils.TeaCipher;

public class SecurityExitTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Sixteen fixed bytes, CHALLENGE_LENGTH, reused in every request so that credentialsIn can
   * decrypt the password with the same key the exit encrypted it with.
   */
  final byte[] challenge = "0123456789abcdef".getBytes();
  MQChannelDefinition channel = new MQChannelDefinition();
  MQChannelExit channelExit = new MQChannelExit();
  /**
   * One background thread stands in for the channel while the exit waits for the dialog;
   * shutdownNow in tearDown interrupts a call left blocked by a failed test.
   */
  final ExecutorService partner = Executors.newSingleThreadExecutor();

  @Before
  public void setUp() {
    // Keeps the .MQAUSXJ.sso state file, and the debug logs read by
    // credentialStringsAreMaskedInTheLog, inside this test's temporary folder.
    System.setProperty(MQAUSXConstants.ENV_HOME, tmp.getRoot().getPath());
    channel.queueManagerName = "QM1";
    channel.connectionName = "lab(1414)";
  }

  @After
  public void tearDown() {
    partner.shutdownNow();
    // MQAUSX_NO_SSO and MQAUSX_DEBUG are cleared by the tests that set them, in their own finally
    // blocks.
    for (String p : new String[] { MQAUSXConstants.ENV_HOME, MQAUSXConstants.ENV_USER_ID, MQAUSXConstants.ENV_PASSWORD })
      System.clearProperty(p);
  }

  byte[] request(int length, char type) {
    return ClientExample.request(length, type, challenge);
  }

  byte[] call(MQSecurityExit exit, int reason, byte[] data) {
    channelExit.exitReason = reason;
    return exit.securityExit(channelExit, channel, data);
  }

  /** Runs the channel start up to the 'A' request, as the MQ client does. */
  byte[] credentialsRequested(MQSecurityExit exit) {
    // 11 is MQXR_INIT, 16 MQXR_INIT_SEC and 15 MQXR_SEC_MSG; only the last call's reply is
    // returned.
    call(exit, 11, null);
    call(exit, 16, null);
    return call(exit, 15, request(MQAUSXConstants.MSG_LENGTH_LONG, MQAUSXConstants.MSG_TYPE_REQUEST_1));
  }

  /** The user id, password (decrypted with the challenge) and server name in a reply. */
  List<String> credentialsIn(byte[] reply) {
    // 13 bytes: the 8-byte PRODUCT_ID "MQAUSX  ", the 4-byte release code "0100", then 'E' for
    // MSG_TYPE_REPLY_1.
    assertEquals("MQAUSX  0100E", new String(reply, 0, 13, StandardCharsets.ISO_8859_1));
    // The password field runs from PASSWORD_OFFSET (48) to SERVER_OFFSET (80), RESPONSE_LENGTH
    // (32) bytes. After decryption the zero padding is stripped, so "pw1" comes back as exactly
    // three characters.
    byte[] pw = new TeaCipher(challenge, "N", "").decryptBytes(
      Arrays.copyOfRange(reply, SecurityExitHandler.PASSWORD_OFFSET, SecurityExitHandler.SERVER_OFFSET), MQAUSXConstants.RESPONSE_LENGTH);
    return Arrays.asList(
      new String(reply, SecurityExitHandler.USER_ID_OFFSET, MQAUSXConstants.REPLY_LENGTH, StandardCharsets.ISO_8859_1).trim(),
      new String(pw, StandardCharsets.ISO_8859_1).replace("\0", ""),
      new String(reply, SecurityExitHandler.SERVER_OFFSET, MQAUSXConstants.USER_DATA_LENGTH, StandardCharsets.ISO_8859_1).trim());
  }

  /**
   * Depth-first search that collects every descendant of the given type, including those nested
   * inside child panels, in component order.
   */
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

  /** Waits for the exit's login dialog, types into it and presses the button. */
  static void answerDialog(String user, String password, String button) throws Exception {
    JDialog dialog = null;
    // Polls up to 100 times at 100 ms, about ten seconds, for a visible window that is itself the
    // exit object.
    for (int i = 0; i < 100 && dialog == null; i++) {
      for (Window w : Window.getWindows())
        if (w instanceof MQSecurityExit && w.isVisible())
          dialog = (JDialog) w;
      Thread.sleep(100);
    }
    JDialog shown = dialog;
    // invokeAndWait makes the typing and the click happen on the Swing event thread, and only
    // returns after the click has been dispatched.
    SwingUtilities.invokeAndWait(() -> {
      find(shown, JTextField.class).get(0).setText(user);
      find(shown, JPasswordField.class).get(0).setText(password);
      for (AbstractButton b : find(shown, AbstractButton.class))
        if (button.equals(b.getText()))
          b.doClick();
    });
  }

  @Test
  public void j2eeExitRepliesWithTheCredentialsOfTheSecurityUserData() {
    channel.securityUserData = "UserID=alice;Password=s3cret;ServerName=srv1";
    MQAUSXJ2EE exit = new MQAUSXJ2EE();

    byte[] reply = credentialsRequested(exit);

    // 0 is MQXCC_OK.
    assertEquals(0, channelExit.exitResponse);
    assertEquals(Arrays.asList("alice", "s3cret", "srv1"), credentialsIn(reply));
  }

  @Test(timeout = 60000)
  public void dialogExitRepliesWithTheTypedCredentialsAndSignsOnOnceAccepted() throws Exception {
    MQAUSXJ exit = new MQAUSXJ();
    // Submitted to the partner thread because this call does not return until the dialog is
    // answered on the main thread.
    Future<byte[]> reply = partner.submit((Callable<byte[]>) () -> credentialsRequested(exit));
    answerDialog("bob", "pw1", "Ok");

    assertEquals(Arrays.asList("bob", "pw1", ""), credentialsIn(reply.get()));
    assertEquals(0, channelExit.exitResponse);
    // 'B' request in the short form, then 12 (MQXR_TERM), ending the first channel once the
    // credentials have been accepted.
    call(exit, 15, request(MQAUSXConstants.MSG_LENGTH_SHORT, MQAUSXConstants.MSG_TYPE_REQUEST_2));
    call(exit, 12, null);

    // A later channel to the same connection signs on from the stored state, with no dialog.
    MQAUSXJE6 next = new MQAUSXJE6();
    // A different exit class on a fresh thread is expected to answer from the state file written
    // by the first channel; no dialog is answered here, so a dialog would stall the test until its
    // timeout.
    assertEquals(Arrays.asList("bob", "pw1", ""), credentialsIn(partner.submit(() -> credentialsRequested(next)).get()));
  }

  @Test(timeout = 60000)
  public void cancelInTheDialogRefusesTheChannel() throws Exception {
    // Any value counts as set; SsoStateManager then neither reads nor writes state, so the dialog
    // is sure to open.
    System.setProperty(MQAUSXConstants.ENV_NO_SSO, "");
    try {
      MQAUSXJE6 exit = new MQAUSXJE6();
      Future<byte[]> reply = partner.submit((Callable<byte[]>) () -> credentialsRequested(exit));
      answerDialog("carol", "pw2", "Cancel");

      // A cancelled dialog is expected to give an empty reply and -1, MQXCC_SUPPRESS_FUNCTION.
      assertEquals(0, reply.get().length);
      assertEquals(-1, channelExit.exitResponse);
    } finally {
      System.clearProperty(MQAUSXConstants.ENV_NO_SSO);
    }
  }

  @Test
  public void e6ExitTakesTheCredentialsFromSystemProperties() {
    System.setProperty(MQAUSXConstants.ENV_USER_ID, "dave");
    System.setProperty(MQAUSXConstants.ENV_PASSWORD, "pw3");

    // The temporary folder is new, so no stored sign-on state can supply the credentials instead.
    byte[] reply = credentialsRequested(new MQAUSXJE6());

    assertEquals(0, channelExit.exitResponse);
    assertEquals(Arrays.asList("dave", "pw3", ""), credentialsIn(reply));
  }

  @Test
  public void credentialStringsAreMaskedInTheLog() throws Exception {
    System.setProperty("MQAUSX_DEBUG", "");
    try {
      // The exit's own data names pw5, while the channel's security user data names pw6; the test
      // expects pw6 to win.
      MQAUSXJE6 exit = new MQAUSXJE6("UserID=gina;Password=pw5");
      channel.securityUserData = "UserID=gina;Password=pw6";
      assertEquals(Arrays.asList("gina", "pw6", ""), credentialsIn(credentialsRequested(exit)));
      new MQAUSXJ2EE("UserID=gina;Password=pw7");
    } finally {
      System.clearProperty("MQAUSX_DEBUG");
    }
    // Expects each exit's debug log to be written to the MQAUSX_HOME folder, under a file name per
    // exit class.
    String log = new String(Files.readAllBytes(new File(tmp.getRoot(), "MQAUSXJE6.log").toPath()))
      + new String(Files.readAllBytes(new File(tmp.getRoot(), "MQAUSXJEE.log").toPath()));
    assertTrue(log.contains("securityExitData=****"));
    assertFalse(log.contains("pw5") || log.contains("pw6") || log.contains("pw7"));
  }

  @Test
  public void otherMessagesGetOkAndNoReplyAndBlankCredentialsAreRefused() {
    MQAUSXJ2EE exit = new MQAUSXJ2EE();
    // A valid 'A' request whose first byte no longer matches PRODUCT_ID.
    byte[] wrongPrefix = request(MQAUSXConstants.MSG_LENGTH_LONG, MQAUSXConstants.MSG_TYPE_REQUEST_1);
    wrongPrefix[0] = 'X';
    // The second case is a genuine 'A' request cut to 100 bytes, fewer than the long form's 244
    // (16 header, 16 challenge, 212 user data).
    for (byte[] data : new byte[][] { wrongPrefix, Arrays.copyOf(request(MQAUSXConstants.MSG_LENGTH_LONG, 'A'), 100) }) {
      // Preset to a value the exit never uses, so the assertion below proves that the exit wrote 0
      // rather than leaving the field as it was.
      channelExit.exitResponse = 99;
      assertEquals(0, call(exit, 15, data).length);
      assertEquals(0, channelExit.exitResponse);
    }

    // The password is only a space; it is blank once trimmed, and the exit is expected to refuse
    // with -1.
    channel.securityUserData = "UserID=erin;Password= ";
    assertEquals(0, credentialsRequested(new MQAUSXJ2EE()).length);
    assertEquals(-1, channelExit.exitResponse);
  }

  @Test
  public void signOnStateIsFoundUntilItExpires() throws Exception {
    SsoStateManager sso = new SsoStateManager("N", "");
    sso.storeCredentials("lab(1414)", "frank", "pw4");
    // A new manager reads the file written by the previous one, as a later process would.
    assertTrue(new SsoStateManager("N", "").restoreCredentials("lab(1414)"));
    assertFalse(new SsoStateManager("N", "").restoreCredentials("other(1414)"));

    File state = new File(tmp.getRoot(), ".MQAUSXJ.sso");
    // Back-dates the stamp by TIMEOUT_MILLIS plus one second, so that now minus the stamp exceeds
    // the timeout and restore must fail.
    String stamp = String.valueOf(System.currentTimeMillis() - MQAUSXConstants.TIMEOUT_MILLIS - 1000);
    // The stored key is "lab(1414).Time", so the pattern matches and replaces its value.
    Files.write(state.toPath(), new String(Files.readAllBytes(state.toPath())).replaceAll("Time=\\d+", "Time=" + stamp).getBytes());
    assertFalse(new SsoStateManager("N", "").restoreCredentials("lab(1414)"));
  }
}
