package synero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.mq.MQMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import synero.conf.ServerInfo;

public class TransferTest {
  static final String HL7 = "MSH|^~\\&|LAB|QML|SYNERO|PTx.abc12^Site|20261217120000||ORU^R01|CTRL42|P|2.3|RUN42|AL\r"
    + "PID|1||123||DOE^JOHN\r"
    + "OBR|1||ORDER7^LAB\r";
  static final String PIT = "001 header\r\n"
    + "003 Run number:        12345\r\n"
    + "004 Site:    PTx.TST\r\n"
    + "021 DOE, JOHN\r\n";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  SiteFixture site;
  ServerInfo queues;

  @Before
  public void setUp() throws Exception {
    site = new SiteFixture(tmp.getRoot());
    queues = site.conf.getServerInfo();
  }

  /** The lab's side of an AES message: lengths, version, MD5 hex digest, the padded cipher text. */
  static byte[] encrypt(String text, String key) throws Exception {
    byte[] plain = text.getBytes("UTF-8");
    byte[] padded = new byte[(plain.length + 15) / 16 * 16];
    System.arraycopy(plain, 0, padded, 0, plain.length);
    Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("ISO-8859-1"), "AES"));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(plain.length);
    out.writeInt(padded.length);
    out.write(new byte[] { 1, 0, 0 });
    out.write(HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(plain)).getBytes());
    out.write(0);
    out.write(c.doFinal(padded));
    return bytes.toByteArray();
  }

  @Test
  public void transferDeliversResultsAcksUploadsAndRunsCommands() throws Exception {
    Main.main(new String[] { "--transfer" }); // an earlier transfer in this process closed its audit log
    site.put(queues.getDataQueue(), "RSLTHL7 ", "HL7 ", "r1", HL7.getBytes("UTF-8"));
    site.put(queues.getDataQueue(), "RSLTPIT ", "PIT ", "batch7", PIT.getBytes("UTF-8"));
    site.put(queues.getDataQueue(), "RSLTHL7 ", "AES HL7", "r2",
      encrypt(HL7.replace("RUN42", "RUN43"), SiteFixture.SITE + SiteFixture.PASSWORD));
    File outtray = new File(site.conf.getDirectories().getOutTrayDir());
    Files.write(new File(outtray, "a1.ack").toPath(), "ACK1".getBytes());
    Files.write(new File(outtray, "o1.orm").toPath(), "ORM1".getBytes());
    File upgrade = new File(site.conf.getDirectories().getUpgradeDir());
    CmdFile cmds = new CmdFile();
    cmds.add("upload", "config");
    cmds.add("update:synero.jar", "$(LIB)");
    Files.write(new File(upgrade, "c1.xml").toPath(), cmds.toString().getBytes());
    File stale = new File(site.conf.getDirectories().getUploadedDir(), "old.ack");
    Files.write(stale.toPath(), "OLD".getBytes());
    stale.setLastModified(System.currentTimeMillis() - 22L * 24 * 3600 * 1000);

    Main.main(new String[] { "--transfer" });

    assertTrue(new File(site.primary, "RUN42.oru").isFile());
    assertTrue(new File(site.copy, "RUN42.oru").isFile());
    assertTrue(new File(site.conf.getDirectories().getOldResultDir(), "RUN42.oru").isFile());
    assertEquals(HL7.replace("RUN42", "RUN43"), SiteFixture.read(new File(site.primary, "RUN43.oru")));
    assertEquals(PIT, SiteFixture.read(new File(site.primary, "batch7.pit")));

    List<MQMessage> hl7Acks = site.drain(queues.getHl7AckQueue());
    assertEquals(3, hl7Acks.size());
    assertTrue(SiteFixture.text(hl7Acks.get(0)).contains("MSA|AA|CTRL42"));
    assertEquals("ACK1", SiteFixture.text(hl7Acks.get(2)));
    List<MQMessage> pitAcks = site.drain(queues.getPitAckQueue());
    assertTrue(SiteFixture.text(pitAcks.get(0)).startsWith("PTx.TST|12345|"));
    assertEquals("ORM1", SiteFixture.text(site.drain(queues.getOrderQueue()).get(0)));
    assertTrue(new File(site.conf.getDirectories().getUploadedDir(), "a1.ack").isFile());
    assertFalse(stale.exists());
    assertTrue(site.drain(queues.getDataQueue()).isEmpty());

    List<MQMessage> events = site.drain(queues.getEventQueue());
    assertTrue(SiteFixture.text(events.get(0)).contains("<LoginRequest"));
    assertTrue(SiteFixture.text(events.get(events.size() - 1)).contains("<LogoutRequest"));
    List<MQMessage> info = site.drain(queues.getInfoQueue());
    assertEquals(2, info.size());
    assertEquals(SiteFixture.SITE + "-SysInfo.xml", info.get(0).applicationIdData);
    assertEquals(SiteFixture.SITE + "-SyneRo.xml", info.get(1).applicationIdData);
    assertTrue(new File(upgrade, "c1.xml.done").isFile());
    assertEquals(new File(upgrade, "synero.jar") + "\t" + new File(site.conf.getDirectories().getLibDir(), "synero.jar") + "\n",
      SiteFixture.read(new File(upgrade, "update.files")));

    File log = new File(site.conf.getDirectories().getLogDir());
    assertTrue(SiteFixture.read(new File(log, new java.text.SimpleDateFormat("'auditlog_'dd'.log'").format(new java.util.Date())))
      .contains("Report Run Number: RUN42"));
    assertTrue(new File(log, new java.text.SimpleDateFormat("'activitylog_'dd'.xml'").format(new java.util.Date())).isFile());
  }

  @Test
  public void aesMessageWhoseDigestDoesNotMatchIsRefused() throws Exception {
    byte[] data = encrypt(HL7, SiteFixture.SITE + SiteFixture.PASSWORD);
    data[11] ^= 1; // first digest character
    site.put(queues.getDataQueue(), "RSLTHL7 ", "AES HL7", "r1", data);

    Main.main(new String[] { "--transfer" });

    assertFalse(new File(site.primary, "RUN42.oru").exists());
    assertTrue(site.drain(queues.getHl7AckQueue()).isEmpty());
    assertEquals(1, site.drain(queues.getDataQueue()).size()); // backed out
    boolean reported = false;
    for (MQMessage m : site.drain(queues.getEventQueue()))
      reported |= SiteFixture.text(m).contains("<message>Message authentication failed.</message>");
    assertTrue(reported);
  }

  @Test
  public void unknownCommandEndsItsFileAndUploadsStayInTheLogFolder() throws Exception {
    File upgrade = new File(site.conf.getDirectories().getUpgradeDir());
    CmdFile outside = new CmdFile("upload", "log,../config/synero.xml");
    Files.write(new File(upgrade, "a.xml").toPath(), outside.toString().getBytes());
    CmdFile unknown = new CmdFile("reboot", "now");
    unknown.add("upload", "config");
    Files.write(new File(upgrade, "b.xml").toPath(), unknown.toString().getBytes());
    File kept = new File(site.conf.getDirectories().getLogDir(), "kept.log");
    Files.write(kept.toPath(), "AUDIT".getBytes());
    Files.write(new File(upgrade, "c.xml").toPath(), new CmdFile("upload", "auditlog,kept.log").toString().getBytes());

    Main.main(new String[] { "--transfer" });

    assertEquals(1, site.drain(queues.getInfoQueue()).size());
    assertTrue(kept.isFile()); // a named log file is uploaded, not deleted
    assertTrue(new File(upgrade, "a.xml.done").isFile());
    assertTrue(new File(upgrade, "b.xml.done").isFile());
    assertTrue(log().contains("Not in the log directory."));
  }

  @Test
  public void invalidConfigurationAndFailedConnectionAreRefused() throws Exception {
    site.conf.getSiteInfo().setSiteCode("PTx.T1");
    site.conf.save();
    Main.main(new String[] { "--transfer" });
    assertTrue(log().contains("Invalid or non-existent configuration."));

    site.conf.getSiteInfo().setSiteCode(SiteFixture.SITE);
    site.conf.getServerInfo().clearChannelDefinitions();
    site.conf.getServerInfo().addChannelDefinition("remote.access/TCP/localhost(14142)");
    site.conf.save();
    Main.main(new String[] { "--transfer" });
    assertTrue(log().contains("- Connection to server... Failed"));
  }

  @Test
  public void anAckThatCannotBeMovedToUploadedIsNotSent() throws Exception {
    File uploaded = new File(site.conf.getDirectories().getUploadedDir());
    uploaded.delete();
    Files.write(uploaded.toPath(), "not a folder".getBytes());
    File ack = new File(site.conf.getDirectories().getOutTrayDir(), "a1.ack");
    Files.write(ack.toPath(), "ACK1".getBytes());

    Main.main(new String[] { "--transfer" });

    assertTrue(ack.isFile()); // sent by a later transfer, once
    assertTrue(site.drain(queues.getHl7AckQueue()).isEmpty());
  }

  @Test
  public void aFailedResultFolderCheckLogsOffAtOnce() throws Exception {
    site.primary.delete();
    SyneRo synero = new SyneRo();
    try {
      synero.execute(); // as the scheduler runs it, with no dispose after
      List<MQMessage> events = site.drain(queues.getEventQueue());
      assertTrue(SiteFixture.text(events.get(events.size() - 1)).contains("<LogoutRequest"));
    } finally {
      synero.dispose();
    }
  }

  String log() throws Exception {
    return SiteFixture.read(new File(site.conf.getDirectories().getLogDir(),
      new java.text.SimpleDateFormat("'synero_'dd'.log'").format(new java.util.Date())));
  }
}
