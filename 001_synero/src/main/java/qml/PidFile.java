/*
 * Manages a process-ID file named processName.pid in the given directory, extending File so that
 * ordinary file operations apply to it. openForWriting creates the file, writes the pid and marks
 * it for deletion when the JVM exits. openForReading opens a reader used by readLine. close
 * releases every handle and nulls it, so each open method can be called again afterwards.
 */
package qml;

import java.io.File;
import java.io.IOException;

public class PidFile extends File
{
   java.io.BufferedReader reader = null;
   java.io.FileOutputStream output = null;
   java.nio.channels.FileChannel channel = null;
   java.nio.channels.FileLock lock = null;
   
   int pid = 0;
   
   public PidFile(String path, String processName, int pid)
   {
      super(path, processName + ".pid");
      this.pid = pid;
   }
   
   public boolean openForWriting()
   {
      try
      {
         output = new java.io.FileOutputStream(this);
         deleteOnExit(); // this will cause this file to be deleted when the main application is closed.
         
         // write the PID; false when it could not be written
         return this.write("" + pid);
      }
      catch (java.io.IOException ex)
      {
         // Failures to open come out as unchecked exceptions; a failed write returns false.
         throw new RuntimeException(ex.getMessage());
      }
   }
   
   public boolean openForReading()
   {
      try
      {
         reader = new java.io.BufferedReader(new java.io.FileReader(this));
      }
      catch (java.io.IOException ex)
      {
         throw new RuntimeException(ex.getMessage());
      }
      return true;
   }
   
   public String readLine()
   {
      // Returns "" when no reader is open and null at end of file.
      String str = "";
      if (reader != null)
      {
         try
         {
            str = reader.readLine();
         }
         catch (java.io.IOException ex)
         {
            throw new RuntimeException(ex.getMessage());
         }
      }
      return str;
   }
   
   public boolean write(String str)
   {
      try
      {
         if (output == null)
         {
            // Returns false before openForWriting or after close; an I/O error is printed and also
            // gives false, not an exception.
            return false;
         }
         output.write(str.getBytes());
         output.flush();
         return true;
      }
      catch (IOException ex)
      {
         ex.printStackTrace();
      }
      finally
      {}
      return false;
   }
   
   public void touch()
   {
      // Updates only the modification time; the contents are unchanged.
      setLastModified( System.currentTimeMillis() );
   }
   
   public void close()
   {
      try
      {
         if (lock != null)
         {
            lock.release();
         }
      }
      catch (IOException ex)
      {}
      if (output != null)
      {
         IOUtil.closeIgnoreException(output);
      }
      if (reader != null)
      {
         IOUtil.closeIgnoreException(reader);
      }
      // Nulling the handles makes readLine return "" and write return false until the file is
      // reopened.
      lock = null;
      output = null;
      reader = null;
   }
   
}
