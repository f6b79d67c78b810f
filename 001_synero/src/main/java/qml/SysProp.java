/*
 * A diagnostic program whose main prints every system property, then the load locations of SysProp
 * and MQMessage. It also prints the parts of SysProp's location URL, the File views of that path
 * and the configured base directory.
 */
package qml;

import com.ibm.mq.MQMessage;

import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import qml.ext.FileEx;

public class SysProp
{
   
   public static void printProperties()
   {
      Properties props = System.getProperties();
      Enumeration ep = props.propertyNames();
      while( ep.hasMoreElements() )
      {
         String k = ( String )ep.nextElement();
         // Each value is looked up again by key through System.getProperty rather than read from
         // the enumeration.
         System.out.println( k + ": '" + System.getProperty( k ) + "'" );
      }
   }
   
   public static void main( String[] args ) throws Exception
   {
      printProperties();
      
      System.out.println( qml.ext.Util.getClassLocation( SysProp.class ) );
      System.out.println( qml.ext.Util.getClassLocation( MQMessage.class ) );
      URL url = qml.ext.Util.getClassLocation( SysProp.class );
      System.out.println( "Path: " + url.getPath() );
      System.out.println( "File: " + url.getFile() );
      System.out.println( "getQuery: " + url.getQuery() );
      System.out.println( "getProtocol: " + url.getProtocol() );
      String path = url.getPath();
      // When the path contains '!', only the text from index 5 up to the first '!' is kept; the
      // next line then prints everything before the last '/'.
      if( path.indexOf( "!" ) != -1 )
      {
         path = path.substring( 5, path.indexOf( "!" ) );
      }
      System.out.println( "Path: " + path.substring( 0, path.lastIndexOf( "/" ) ) );
      System.out.println( "=============" );
      FileEx f = new FileEx( url.getFile() );
      System.out.println( "getName(): " + f.getName() );
      System.out.println( "getParent(): " + f.getParent() );
      System.out.println( "getPath(): " + f.getPath() );
      System.out.println( "getAbsolutePath(): " + f.getAbsolutePath() );
      System.out.println( "getAbsoluteFile(): " + f.getAbsoluteFile() );
      System.out.println( "getRoot(): " + f.getRoot() );
      System.out.println( "baseDir: " + synero.conf.Configuration.getBaseDir() );
      
   }
   
}
