/*
 * Base for result types exchanged through MQ messages and savable to files. Subclasses supply the
 * MQ copy, the ack and the audit output. Every save overload ends in save(File, boolean), which
 * opens a FileWriter and hands it to the subclass's writeTo.
 */
package qml;

import com.ibm.mq.MQMessage;

import java.io.File;

import qml.mq.MQOpException;

public abstract class PathResult
{
   
   /** Copy results to MQMessage for Path. */
   public abstract void copyTo( MQMessage m ) throws MQOpException;
   
   /** Copy results from MQMessage for Path. */
   public abstract void copyFrom( MQMessage m ) throws MQOpException;
   
   /** Write results to a stream. */
   protected abstract void writeTo( java.io.OutputStreamWriter stream ) throws java.io.IOException;
   
   public void saveTo( String parent, String filename, boolean overwriteExisting )
         throws java.io.IOException
   {
      File file = new File( parent, filename );
      save( file, overwriteExisting );
   }
   
   public void save( String newFileName, boolean overwriteExisting ) throws java.io.IOException
   {
      save( new File( newFileName ), overwriteExisting );
   }
   
   public void save( File file, boolean overwriteExisting )
         throws java.io.IOException
   {
      // Without overwrite, an existing file raises IOException before anything is opened; with
      // overwrite, FileWriter truncates the existing file.
      if (!overwriteExisting && file.exists())
      {
         throw new java.io.IOException( "File [" + file.getPath() + "] already exists." );
      }
      
      java.io.FileWriter out = null;
      
      try
      {
         out = new java.io.FileWriter( file );
         this.writeTo( out );
      }
      finally
      {
         if (out != null)
         {
            out.close();
         }
      }
   }
   
   public abstract String createAck();
   
   public abstract void writeAuditLog( synero.AuditLog al );
   
} // class
