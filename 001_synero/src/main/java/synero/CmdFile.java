/*
 * Holds an ordered list of remote commands and reads or writes it as XML through XStream. Reading
 * goes from fromFile through fromStream into a serializer that accepts only the listed types. The
 * static fields name the recognised command names and the upload parameters.
 */
package synero;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.StreamException;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This module contains the remote user commands.
 */
public class CmdFile
{
  // Read/Write commands
  public static String CMD_UPLOAD = "upload";
  public static String CMD_BROWSE = "browse";
  public static String CMD_GET = "get";
  /**
   * Ends with a colon because the target follows directly in the name, e.g. "update:synero.jar".
   */
  public static String CMD_UPDATE = "update:";
  public static String CMD_DIRLIST = "dirlist";
  public static String CMD_RESULTDIRS = "resultdirs";
  
  // Optional parameters to cmd="upload"
  public static String PAR_UPLOAD_LOG = "log";
  public static String PAR_UPLOAD_ACTIVITY_LOG = "activitylog";
  public static String PAR_UPLOAD_AUDIT_LOG = "auditlog";
  public static String PAR_UPLOAD_CONFIG = "config";
  /**
   * The list is untyped; each element is a Cmd, and getAt casts it back.
   */
  private ArrayList cmds = new ArrayList();

  public CmdFile() {
  }
  
  public CmdFile(String name, String parameters)
  {
    cmds.add(new Cmd(name, parameters));
  }
  
  public CmdFile(Cmd cmd) {
    cmds.add(cmd);
  }
  
  // The number of commands currently present in this cmd file.
  public int getCount()
  {
    return cmds.size();
  }
  
  public Cmd getAt(int idx)
  {
    // An idx outside 0 to getCount() - 1 throws IndexOutOfBoundsException.
    return (Cmd)cmds.get(idx);
  }
  
  public void add(Cmd cmd)
  {
    cmds.add(cmd);
  }
  
  public void add(String name, String parameters)
  {
    cmds.add(new Cmd(name, parameters));
  }
  
  public static XStream createXmlSerializer()
  {
    XStream xs = new XStream(new DomDriver());
    
    // Denies every type first, then allows null, primitives and the four listed classes, so XML
    // naming any other class is refused when it is read.
    xs.addPermission(NoTypePermission.NONE);
    xs.addPermission(NullPermission.NULL);
    xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
    xs.allowTypes(new Class[] { CmdFile.class, Cmd.class, ArrayList.class, String.class });
    
    // Only Cmd gets an alias, so the root element carries the full class name synero.CmdFile.
    xs.alias(Cmd.ALIAS, Cmd.class);
    xs.useAttributeFor(Cmd.class, "name");
    xs.useAttributeFor(Cmd.class, "parameters");
    
    return xs;
  }
  
  public String toString()
  {
    return createXmlSerializer().toXML(this);
  }

  public String toString(XStream xs)
  {
    // Uses the caller's serializer in place of the restricted one.
    return xs.toXML(this);
  }

  /**
   * A missing file is reported as SyneRoCmdException with its path.
   */
  public static CmdFile fromFile(File file) throws SyneRoCmdException
  {
    // try-with-resources closes the stream whether parsing succeeds or fails.
    try (FileInputStream is = new FileInputStream(file))
    {
      return fromStream(is);
    }
    catch (IOException ex)
    {
      throw new SyneRoCmdException("Error reading cmd file " +
        file.getPath() + ": " + ex.getMessage());
    }
  }
  
  public static CmdFile fromStream(FileInputStream is) throws SyneRoCmdException
  {
    CmdFile cf = null;
    
    try
    {
      // If the root element maps to another allowed type, such as a bare cmd element, the cast
      // throws ClassCastException.
      cf = (CmdFile)createXmlSerializer().fromXML(is);
      return cf;
    }
    catch (StreamException ex)
    {
      throw new SyneRoCmdException("Error parsing cmd file" + ex.getMessage());
    }
  }
  
  /**
   * Prints a sample file with four commands, then parses a file from a fixed location.
   */
  public static void main(String[] args) throws SyneRoCmdException
  {
    CmdFile f1 = new CmdFile();
    f1.add("get", "the.queue");
		f1.add("upload", "log");
		f1.add("upload", "auditlog");
		f1.add("update:synero.jar", "$(BIN)/lib");
		System.out.println(f1);
		System.out.println(fromFile(new File("C:/SyneRoJ/upgrade/synero.cmdfile.xml")));
	}
}
