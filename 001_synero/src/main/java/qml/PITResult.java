/*
 * Holds a pathology extract as a list of text lines read from an MQ message, where each line
 * begins with a three-digit line number. The getters find the first line with a given prefix and
 * cut fixed columns from it to get the run number, site code and routing flag. createAck and
 * writeAuditLog are built from those values. writeTo dumps the lines for PathResult.save. copyFrom
 * must run before any of these, because the logger-only constructor leaves the line list null.
 */
package qml;

import com.ibm.mq.MQMessage;

import java.io.IOException;
import java.util.logging.Logger;

import qml.mq.MQOpException;

public class PITResult extends PathResult
{
   public final static String RF_DI = "RouterFlag: DI";
   public final static String RF_DR = "RouterFlag: DR";
   public final static String RF_ED = "RouterFlag: ED";
   
   private java.util.logging.Logger logger;
   /**
    * Stays null until copyFrom runs; after that it is cleared and refilled on each call rather
    * than replaced.
    */
   private java.util.ArrayList lines = null;
   private PITResultLineNumberComparator pitLNC = new PITResultLineNumberComparator();
   
   /** Creates a new instance of PITResult from MQ message 'm'. */
   public PITResult( Logger l, MQMessage m ) throws MQOpException
   {
      logger = l;
      copyFrom( m );
   }
   
   /** Creates a new instance of PITResult. */
   public PITResult( Logger l )
   {
      logger =l;
   }
   
   public void copyTo( MQMessage m ) throws MQOpException
   {
      throw new MQOpException( "Not implemented (yet)." );
   }
   
   public String createAck()
   {
      String ack = this.getSiteCode()+"|"+this.getRunNumber()+"|"+EDIDate.getPITTimeStamp();
      return ack;
   }
   
   public void writeAuditLog( synero.AuditLog al )
   {
      String line;
      int lineNo;
      int patientCount = 0;
      
      // each line starts with a 3-digit line number followed by a separator
      
      al.println("Path. extract for site: "+getSiteCode());
      for (int i=0; i < lines.size(); i++)
      {
         line = (String) lines.get( i );
         // Lines shorter than four characters, or whose first three characters are not an integer,
         // are skipped. For example, "021 Smith J" gives lineNo 21, prints "Smith J" and counts
         // one patient; a later 029 line prints the count reached so far.
         if (line.length() >= 4)
         {
            try
            {
               lineNo = Integer.parseInt(line.substring(0,3));
            }
            catch (NumberFormatException nfe1)
            {
               continue;
            }
            switch (lineNo)
            {
               case  3 :
               case  6 :
                  line = line.substring( 4 );
                  al.println(line);
                  break;
               case  4 :
                  line = "Site code: "+line.substring(13,20);
                  al.println(line);
                  break;
               case  5 :
                  line = line.substring( 4 )+" (routing flag)";
                  al.println(line);
                  break;
               case 21 :
                  line = line.substring( 4 );
                  al.println(line);
                  patientCount++;
                  break;
               case 29 :
                  line = "Number of patient reports: "+patientCount;
                  al.println(line);
                  break;
                  
            }
         }
      }
   }
   
   public void copyFrom( MQMessage m ) throws MQOpException
   {
      if (lines == null)
      {
         lines = new java.util.ArrayList( 1000 );
      }
      int offset=0;
      String line=null;
      
      lines.clear(); // now empty
      
      try
      {
         // The offset is saved before reading and restored in finally, so the message can be read
         // again from the same point after this method, even when a read fails.
         offset = m.getDataOffset();
         line = m.readLine();
         while (line != null)
         {
            lines.add( line );
            line = m.readLine();
         }
      }
      catch (java.io.IOException ex)
      {
         logger.fine(line);
         throw new MQOpException(ex.getMessage(), ex);
      }
      finally
      {
         try
         {
            // reset the message.
            m.setDataOffset( offset );
         }
         catch (IOException ex)
         {}
      }
   }
   
   protected void writeTo( java.io.OutputStreamWriter stream ) throws java.io.IOException
   {
      for (int i=0; i < lines.size(); i++)
      {
         stream.write( (String) lines.get( i ) + IOUtil.NL );
      }
   }
   
   /**
    * Linear scan returning the first line that starts with ln, or null if none does; a duplicate
    * line number after the first is never returned.
    */
   public String getLineNumber( String /*e.g. "003"*/ ln )
   {
      String str;
      
      for (int i=0; i < lines.size(); i++)
      {
         str = (String) lines.get( i );
         if (str.startsWith( ln ))
         {
            return str;
         }
      }
      return null;
   }
   
   public String getRunNumber()
   {
      String rn = getLineNumber( "003" );
      return (rn == null) ? null : rn.substring( 23, 28 ).trim();
   }
   
   public String getSiteCode()
   {
      String rn = getLineNumber( "004" );
      return (rn == null) ? null : rn.substring( 13, 20 ).trim();
   }
   
   public String getRouterLine()
   {
      String rn = getLineNumber( "005" );
      return (rn == null) ? null : rn.substring( 4 ).trim();
   }
   
   public boolean isDIResult()
   {
      return PITResult.RF_DI.equals( getRouterLine() );
   }
   
   public boolean isDRResult()
   {
      return PITResult.RF_DR.equals( getRouterLine() );
   }
   
   public boolean isEDResult()
   {
      return PITResult.RF_ED.equals( getRouterLine() );
   }
   
   //=========================================================
   // Accessors
   public Logger getLogger()
   {
      return logger;
   }
   
   public void setLogger( Logger logger )
   {
      this.logger = logger;
   }
   
} // class
