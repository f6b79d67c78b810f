/*
 * Stand-in for the IBM MQ classes for Java (see README, "stubs/"). Not the real client: it holds
 * only the members SyneRo calls.
 */
package com.ibm.mq;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;
import java.util.UUID;

/**
 * A queue: a sub-folder of its queue manager's folder with a file per message, named so that
 * messages come off in the order they went on. A message being put is written under .pending
 * first; a message got under syncpoint waits under .got until commit or backout.
 */
public class MQQueue {
  static final int SYNCPOINT = 2;
  static final int BROWSE_FIRST = 16;
  static final int BROWSE_NEXT = 32;

  public String name;
  private final MQQueueManager qm;
  private final File dir;
  private boolean open;
  private String browseCursor;

  public MQQueue(MQQueueManager qMgr, String queueName, int openOptions, String queueManagerName,
                 String dynamicQueueName, String alternateUserId) throws MQException {
    qMgr.checkConnected();
    qm = qMgr;
    name = queueName;
    dir = new File(qMgr.dir, queueName);
    if (queueName == null || !dir.isDirectory())
      throw new MQException(2, 2085, this); // unknown object name
    open = true;
  }

  public boolean isOpen() {
    return open;
  }

  public void close() throws MQException {
    open = false;
  }

  public void put(MQMessage message) throws MQException {
    put(message, new MQPutMessageOptions());
  }

  public void put(MQMessage message, MQPutMessageOptions options) throws MQException {
    checkOpen();
    if (message.messageId == null || Arrays.equals(message.messageId, new byte[message.messageId.length]))
      message.messageId = Arrays.copyOf(UUID.randomUUID().toString().replace("-", "").getBytes(), 24);
    try {
      File pending = new File(dir, ".pending");
      pending.mkdir();
      File staged = new File(pending, UUID.randomUUID().toString());
      Files.write(staged.toPath(), message.toBytes());
      if ((options.options & SYNCPOINT) != 0)
        qm.addUncommitted(staged, true);
      else
        publish(staged);
    } catch (IOException ex) {
      throw new MQException(2, 2102, this); // resource problem
    }
  }

  /** Moves a staged message into its queue under the next name in put order. */
  static void publish(File staged) throws IOException {
    File queueDir = staged.getParentFile().getParentFile();
    long seq = System.currentTimeMillis() * 1000;
    while (true) {
      try {
        Files.move(staged.toPath(), new File(queueDir, String.format("%019d", seq)).toPath());
        return;
      } catch (FileAlreadyExistsException ex) {
        seq++;
      }
    }
  }

  /**
   * Gets the oldest message, or browses (options 16 browse first, 32 browse next) with a cursor
   * kept by this opened queue. Fails with reason 2033 when there is none.
   */
  public void get(MQMessage message, MQGetMessageOptions options) throws MQException {
    checkOpen();
    boolean browse = (options.options & (BROWSE_FIRST | BROWSE_NEXT)) != 0;
    if ((options.options & BROWSE_FIRST) != 0)
      browseCursor = null;
    String[] names = dir.list((d, n) -> !n.startsWith("."));
    Arrays.sort(names);
    try {
      for (String n : names) {
        if (browse) {
          if (browseCursor != null && n.compareTo(browseCursor) <= 0)
            continue;
          try {
            message.fromBytes(Files.readAllBytes(new File(dir, n).toPath()));
          } catch (NoSuchFileException ex) {
            continue; // got by another reader meanwhile
          }
          browseCursor = n;
          return;
        }
        File got = new File(dir, ".got");
        got.mkdir();
        File claimed = new File(got, n);
        try {
          Files.move(new File(dir, n).toPath(), claimed.toPath());
        } catch (NoSuchFileException ex) {
          continue;
        }
        message.fromBytes(Files.readAllBytes(claimed.toPath()));
        if ((options.options & SYNCPOINT) != 0)
          qm.addUncommitted(claimed, false);
        else
          Files.delete(claimed.toPath());
        return;
      }
    } catch (IOException ex) {
      throw new MQException(2, 2102, this);
    }
    throw new MQException(2, 2033, this); // no message available
  }

  private void checkOpen() throws MQException {
    qm.checkConnected();
    if (!open)
      throw new MQException(2, 2019, this); // object handle not valid
  }
}
