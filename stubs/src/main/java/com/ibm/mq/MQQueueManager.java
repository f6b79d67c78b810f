/*
 * Stand-in for the IBM MQ classes for Java (see README, "stubs/"). Not the real client: it holds
 * only the members SyneRo calls.
 */
package com.ibm.mq;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A queue manager kept in a folder, so that other processes see the same queues: the folder
 * {@code <root>/<MQEnvironment.hostname>_<MQEnvironment.port>}, where the root is the system
 * property {@value #ROOT_PROPERTY} (default: mqstub under java.io.tmpdir), holds a sub-folder per
 * queue and a file per message. Syncpoint is always available: gets and puts made under it show
 * only after commit().
 */
public class MQQueueManager {
  public static final String ROOT_PROPERTY = "mq.stub.root";

  final File dir;
  private boolean connected;
  private final List<File> uncommittedPuts = new ArrayList<File>();
  private final List<File> uncommittedGets = new ArrayList<File>();

  public MQQueueManager(String name) throws MQException {
    String root = System.getProperty(ROOT_PROPERTY,
      new File(System.getProperty("java.io.tmpdir"), "mqstub").getPath());
    dir = new File(root, MQEnvironment.hostname + "_" + MQEnvironment.port);
    if (!dir.isDirectory())
      throw new MQException(2, 2059, this); // queue manager not available
    connected = true;
  }

  public boolean isConnected() {
    return connected;
  }

  /** Ends the connection; uncommitted work is committed, as a normal disconnect does. */
  public void disconnect() throws MQException {
    if (connected)
      commit();
    connected = false;
  }

  public int getSyncpointAvailability() throws MQException {
    return 1;
  }

  public synchronized void commit() throws MQException {
    checkConnected();
    try {
      for (File staged : uncommittedPuts)
        MQQueue.publish(staged);
      for (File got : uncommittedGets)
        Files.deleteIfExists(got.toPath());
    } catch (IOException ex) {
      throw new MQException(2, 2195, this);
    } finally {
      uncommittedPuts.clear();
      uncommittedGets.clear();
    }
  }

  /** Puts the messages got under syncpoint back where they were and drops uncommitted puts. */
  public synchronized void backout() throws MQException {
    checkConnected();
    try {
      for (File staged : uncommittedPuts)
        Files.deleteIfExists(staged.toPath());
      for (File got : uncommittedGets)
        Files.move(got.toPath(), new File(got.getParentFile().getParentFile(), got.getName()).toPath());
    } catch (IOException ex) {
      throw new MQException(2, 2195, this);
    } finally {
      uncommittedPuts.clear();
      uncommittedGets.clear();
    }
  }

  synchronized void addUncommitted(File file, boolean put) {
    (put ? uncommittedPuts : uncommittedGets).add(file);
  }

  void checkConnected() throws MQException {
    if (!connected)
      throw new MQException(2, 2018, this); // connection handle not valid
  }
}
