package qml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.mq.MQMessage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qml.ext.Time;
import qml.mq.MQFile;
import qml.mq.MQMessageEx;
import qml.mq.MQSimpleFile;

public class ResultFileTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  final Logger logger = Logger.getAnonymousLogger();

  static <T extends MQMessage> T message(T m, String text) throws Exception {
    m.write(text.getBytes("UTF-8"));
    m.setDataOffset(0);
    return m;
  }

  static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }

  @Test
  public void resultsKeepTheirLastLineAndTheirLineEnds() throws Exception {
    String msh = "MSH|^~\\&|LAB|QML|SYNERO|PTx.abc12^Site|20261217120000||ORU^R01|CTRL42|P|2.3";
    assertTrue(new HL7Result(logger, message(new MQMessage(), msh)).createAck().contains("MSA|AA|CTRL42"));

    HL7Result hl7 = new HL7Result(logger, message(new MQMessage(), msh + "\rPID|1||123"));
    File f = tmp.newFile();
    hl7.save(f, true);
    assertEquals(msh + "\rPID|1||123\r", read(f));

    PITResult pit = new PITResult(logger, message(new MQMessage(), "003 Run number: 12345\n004 Site: PTx.TST"));
    assertEquals("004 Site: PTx.TST", pit.getLineNumber("004"));
    pit.save(f, true);
    assertEquals("003 Run number: 12345" + IOUtil.NL + "004 Site: PTx.TST" + IOUtil.NL, read(f));
  }

  @Test
  public void savingWithoutOverwriteKeepsAnExistingFile() throws Exception {
    File source = tmp.newFile("source.oru");
    Files.write(source.toPath(), "NEW".getBytes());
    File existing = tmp.newFile("existing.oru");
    Files.write(existing.toPath(), "OLD".getBytes());
    MQFile file = new MQFile(source.getPath());
    MQSimpleFile simple = new MQSimpleFile(logger);
    simple.load(source);
    MQMessageEx m = message(new MQMessageEx(logger), "NEW");

    assertThrows(IOException.class, () -> file.save(existing, false));
    assertThrows(IOException.class, () -> simple.save(existing, false));
    assertThrows(IOException.class, () -> m.save(existing, false));
    assertEquals("OLD", read(existing));
    m.save(existing, true);
    assertEquals("NEW", read(existing));
  }

  @Test(expected = ParseException.class)
  public void aTimeThatIsNotATimeIsRefused() throws Exception {
    Time.parse("noon");
  }
}
