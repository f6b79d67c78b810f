/*
 * A SysInfo reads the JVM's system properties and the local host name when it is constructed.
 * createXMLFile builds a fresh instance on each call and serializes every field, including the
 * fixed build fields, into the given file.
 */
package synero;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import qml.IOUtil;

/**
 * System and build information; the fields are written out as XML by XStream.
 */
public class SysInfo
{
    String build;
    String date;
    String version = "3.0.0";
    String JRTName;
    String JRTVersion;
    String JVMVersion;
    String JVMVendor;
    String OSName;
    String OSVersion;
    String OSPatchLevel;
    String userName;
    String javaClassPath;
    String hostName;

    public SysInfo()
    {
        build = "1630";
        date = "18 November 2009 11:13:37";

        // Properties.getProperty returns null for an undefined key, so any property the running
        // JVM does not set leaves its field null.
        Properties props = System.getProperties();

        JRTName = props.getProperty("java.runtime.name");
        JRTVersion = props.getProperty("java.runtime.version");
        JVMVersion = props.getProperty("java.vm.version");
        JVMVendor = props.getProperty("java.vm.vendor");
        OSName = props.getProperty("os.name");
        OSVersion = props.getProperty("os.version");
        OSPatchLevel = props.getProperty("sun.os.patch.level");
        userName = props.getProperty("user.name");
        javaClassPath = props.getProperty("java.class.path");

        // host name stays null if it cannot be resolved
        try
        {
            hostName = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException ex)
        {}
    }


    public static void createXMLFile(File file)
    {
        // DomDriver reads and writes through the JDK's DOM API, so no separate XML parser library
        // is needed.
        XStream xstream = new XStream(new DomDriver());

        FileWriter fw = null;
        try
        {
            // Passing false truncates an existing file, so each call replaces the previous
            // snapshot instead of appending to it.
            fw = new FileWriter(file, false);
            xstream.toXML(new SysInfo(), fw);
        }
        catch (IOException ex)
        {
            // write failures are ignored
        }
        finally
        {
            // Runs whether or not the write succeeded. fw is still null if the FileWriter could
            // not be opened.
            IOUtil.closeIgnoreException(fw);
        }
    }
}
