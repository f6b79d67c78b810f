/*
 * Stand-in for the IBM MQ classes for Java (see README, "stubs/"). Not the real client: it holds
 * only the members SyneRo calls.
 */
package com.ibm.mq;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HexFormat;
import java.util.Properties;

/**
 * A message: the descriptor's public fields and a data buffer read and written at a cursor, as
 * java.io.DataInput and DataOutput do (big-endian). Strings use the characterSet's encoding.
 */
public class MQMessage {
  public byte[] accountingToken = new byte[32];
  public String applicationIdData = "";
  public String applicationOriginData = "";
  public int backoutCount;
  public int characterSet = 1208;
  public byte[] correlationId = new byte[24];
  public int encoding = 273;
  public int expiry = -1;
  public int feedback;
  public String format = "        ";
  public byte[] groupId = new byte[24];
  public int messageFlags;
  public byte[] messageId = new byte[24];
  public int messageSequenceNumber = 1;
  public int messageType = 8;
  public int originalLength = -1;
  public int persistence = 2;
  public int priority = -1;
  public String putApplicationName = "";
  public GregorianCalendar putDateTime = new GregorianCalendar();
  public String replyToQueueManagerName = "";
  public String replyToQueueName = "";
  public int report;
  public String userId = "";

  private byte[] data = new byte[256];
  private int length;
  private int offset;

  /**
   * The real MQMessage sets the descriptor version here; this stub ignores the argument.
   */
  public void setVersion(int version) throws MQException {
  }

  public void clearMessage() throws IOException {
    length = 0;
    offset = 0;
  }

  public int getDataLength() throws IOException {
    return length - offset;
  }

  public int getMessageLength() throws IOException {
    return length;
  }

  public int getDataOffset() throws IOException {
    return offset;
  }

  public void setDataOffset(int newOffset) throws IOException {
    if (newOffset < 0 || newOffset > length)
      throw new EOFException("Offset " + newOffset + " outside the message's " + length + " bytes.");
    offset = newOffset;
  }

  public void readFully(byte[] b) throws IOException {
    readFully(b, 0, b.length);
  }

  public void readFully(byte[] b, int off, int len) throws IOException {
    if (len > length - offset)
      throw new EOFException();
    System.arraycopy(data, offset, b, off, len);
    offset += len;
  }

  public byte readByte() throws IOException {
    byte[] b = new byte[1];
    readFully(b);
    return b[0];
  }

  public int readInt() throws IOException {
    byte[] b = new byte[4];
    readFully(b);
    return ByteBuffer.wrap(b).getInt();
  }

  public String readStringOfByteLength(int len) throws IOException {
    byte[] b = new byte[len];
    readFully(b);
    return new String(b, charset());
  }

  /**
   * Reads the next line; it ends at \n, \r, \r\n or the end of the data. Null when no data is
   * left.
   */
  public String readLine() throws IOException {
    if (offset >= length)
      return null;
    InputStreamReader in = new InputStreamReader(
      new ByteArrayInputStream(data, offset, length - offset), charset());
    StringBuilder line = new StringBuilder();
    int c = in.read();
    while (c != -1 && c != '\n' && c != '\r') {
      line.append((char) c);
      c = in.read();
    }
    String terminator = c == -1 ? "" : String.valueOf((char) c);
    offset += (line + terminator).getBytes(charset()).length;
    if (c == '\r' && offset < length && data[offset] == '\n')
      offset++;
    return line.toString();
  }

  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    if (offset + len > data.length)
      data = Arrays.copyOf(data, Math.max(offset + len, data.length * 2));
    System.arraycopy(b, off, data, offset, len);
    offset += len;
    length = Math.max(length, offset);
  }

  public void writeInt(int v) throws IOException {
    write(ByteBuffer.allocate(4).putInt(v).array());
  }

  public void writeString(String s) throws IOException {
    write(s.getBytes(charset()));
  }

  private Charset charset() {
    switch (characterSet) {
      case 0:
      case 1208:
        return StandardCharsets.UTF_8;
      case 1200:
        return StandardCharsets.UTF_16BE;
      default:
        return Charset.forName("IBM" + characterSet);
    }
  }

  /** The message as stored in a queue folder: its descriptor as properties, a blank line, the data. */
  byte[] toBytes() throws IOException {
    Properties md = new Properties();
    try {
      for (Field f : MQMessage.class.getFields()) {
        Object v = f.get(this);
        if (v instanceof byte[])
          v = HexFormat.of().formatHex((byte[]) v);
        else if (v instanceof GregorianCalendar)
          v = ((GregorianCalendar) v).getTimeInMillis();
        if (v != null)
          md.setProperty(f.getName(), v.toString());
      }
    } catch (IllegalAccessException ex) {
      throw new IOException(ex);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    md.store(out, null);
    out.write('\n');
    out.write(data, 0, length);
    return out.toByteArray();
  }

  /** Fills the descriptor and data from a stored message, with the read position at the start. */
  void fromBytes(byte[] stored) throws IOException {
    // Finds the first "\n\n", the blank line toBytes writes after the properties. Without one,
    // split stops one byte short of the end.
    int split = 0;
    while (split + 1 < stored.length && !(stored[split] == '\n' && stored[split + 1] == '\n'))
      split++;
    Properties md = new Properties();
    md.load(new ByteArrayInputStream(stored, 0, split + 1));
    try {
      for (Field f : MQMessage.class.getFields()) {
        String v = md.getProperty(f.getName());
        // A field missing from the stored properties is set to null; for an int field this throws,
        // so int fields must be present.
        if (v == null)
          f.set(this, null);
        else if (f.getType() == int.class)
          f.setInt(this, Integer.parseInt(v));
        else if (f.getType() == byte[].class)
          f.set(this, HexFormat.of().parseHex(v));
        else if (f.getType() == GregorianCalendar.class) {
          GregorianCalendar c = new GregorianCalendar();
          c.setTimeInMillis(Long.parseLong(v));
          f.set(this, c);
        } else
          f.set(this, v);
      }
    } catch (IllegalAccessException ex) {
      throw new IOException(ex);
    }
    // The data starts after the blank line; if there is none, Math.min keeps the start within the
    // array and the data is empty.
    data = Arrays.copyOfRange(stored, Math.min(split + 2, stored.length), stored.length);
    length = data.length;
    offset = 0;
  }
}
