package synero;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import synero.conf.Configuration;
import synero.conf.ServerInfo;

/**
 * A site for tests, in a temporary folder: a base folder with a valid config/SyneRo.xml, result
 * folders, and a stand-in queue manager holding the configuration's queues. The lab's side puts
 * and reads messages through it.
 */
class SiteFixture {
  static final String SITE = "PTx.abc12";
  static final String PASSWORD = "secret7"; // with the site code, a 16-byte AES key
  static final int PORT = 14141;

  final File base;
  final File primary;
  final File copy;
  final Configuration conf;

  SiteFixture(File tmp) throws Exception {
    base = new File(tmp, "synero");
    primary = new File(tmp, "results");
    copy = new File(tmp, "copy");
    primary.mkdirs();
    copy.mkdirs();
    System.setProperty("base.dir", base.getPath());
    System.setProperty(MQQueueManager.ROOT_PROPERTY, new File(tmp, "mq").getPath());
    conf = new Configuration(base.getPath());
    conf.getSiteInfo().setSiteCode(SITE);
    conf.getSiteInfo().setPassword(PASSWORD);
    conf.getStorageInfo().setPrimaryDir(primary.getPath());
    conf.getStorageInfo().addCopyDir(copy.getPath());
    conf.getServerInfo().clearChannelDefinitions();
    conf.getServerInfo().addChannelDefinition("remote.access/TCP/localhost(" + PORT + ")");
    conf.createDefaultQueues(true);
    conf.getSchedulingInfo().setFrequency("30 minutes");
    conf.save(new File(conf.getDirectories().getConfigDir(), "SyneRo.xml"));
    ServerInfo si = conf.getServerInfo();
    for (String q : new String[] { si.getDataQueue(), si.getHl7AckQueue(), si.getPitAckQueue(),
        si.getOrderQueue(), si.getInfoQueue(), si.getEventQueue() })
      new File(tmp, "mq/localhost_" + PORT + "/" + q).mkdirs();
  }

  MQQueueManager connect() throws Exception {
    MQEnvironment.hostname = "localhost";
    MQEnvironment.port = PORT;
    return new MQQueueManager(null);
  }

  void put(String queue, String format, String aod, String fileName, byte[] data) throws Exception {
    MQQueueManager qm = connect();
    MQMessage m = new MQMessage();
    m.format = format;
    m.applicationOriginData = aod;
    m.applicationIdData = fileName;
    m.write(data);
    new MQQueue(qm, queue, 16, null, null, null).put(m);
    qm.disconnect();
  }

  /** Takes every message off a queue. */
  List<MQMessage> drain(String queue) throws Exception {
    MQQueueManager qm = connect();
    MQQueue q = new MQQueue(qm, queue, 1, null, null, null);
    List<MQMessage> got = new ArrayList<MQMessage>();
    try {
      while (true) {
        MQMessage m = new MQMessage();
        q.get(m, new MQGetMessageOptions());
        got.add(m);
      }
    } catch (com.ibm.mq.MQException ex) {
      if (ex.reasonCode != 2033)
        throw ex;
    }
    qm.disconnect();
    return got;
  }

  static String text(MQMessage m) throws Exception {
    byte[] b = new byte[m.getDataLength()];
    m.readFully(b);
    return new String(b, "UTF-8");
  }

  static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }
}
