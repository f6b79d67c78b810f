package others;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Serialized objects as Base64 text. Failures return null rather than throwing.
 */
public class Base64
{
  /** Option for encodeObject: gzip the serialized object before encoding. */
  public static final int GZIP = 2;

  public static String encodeObject(Serializable obj, int options)
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      OutputStream out = (options & GZIP) != 0 ? new GZIPOutputStream(bytes) : bytes;
      ObjectOutputStream oos = new ObjectOutputStream(out);
      oos.writeObject(obj);
      oos.close();
      return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
    catch (IOException ex)
    {
      return null;
    }
  }

  /** Decodes what encodeObject wrote, gzipped or not. */
  public static Object decodeToObject(String encoded)
  {
    try
    {
      byte[] bytes = java.util.Base64.getDecoder().decode(encoded);
      boolean gzipped = bytes.length > 1 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b;
      ObjectInputStream in = new ObjectInputStream(gzipped
        ? new GZIPInputStream(new ByteArrayInputStream(bytes)) : new ByteArrayInputStream(bytes));
      try
      {
        return in.readObject();
      }
      finally
      {
        in.close();
      }
    }
    catch (IOException | ClassNotFoundException | IllegalArgumentException ex)
    {
      return null;
    }
  }
}
