package qml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * When a second instance of this class is created, it asks the other
 * instance to handle the message.  If the previous instance doesn't answer, it becomes
 * the handler.
 *
 * <B>Use:</B>
 * <blockquote><code>
 *    SingleInstance.create( 4949, new ApplicationInstanceHandler(  )
 *    {
 *       public void onInstanceMessage( String message )
 *       { ... do something with message ... }
 *    });
 * </code></blockquote>
 * NB: SingleInstance.create(...) starts listening on its own thread, which
 * can be stopped using stopListening().
 * 
 */
public class SingleInstance implements Runnable
{
   /**
    * The first line a client sends must equal this key after trimming, or the connection is
    * dropped.
    */
   static final String HANDSHAKE_KEY = "==$#New=Instance#$==";
   
   static final boolean debugging = false;
   
   public SingleInstance()
   {
   }
   
   public SingleInstance( int port, ApplicationInstanceHandler lis )
   {
      this.port = port;
      instanceListener = lis;
   }
   
   public static SingleInstance create( int port, ApplicationInstanceHandler lis )
   {
      SingleInstance sil = new SingleInstance( port, lis );
      // The listener runs on this new thread, so onInstanceMessage is called there, not on the
      // caller's thread.
      sil.myRunner = new Thread( sil );
      sil.myRunner.start();
      return sil;
   }
   
   public void stopListening()
   {
      // Set first, so a run() that opens its socket after this sees it and closes the socket.
      stopped = true;
      try
      {
         if( serverSocket != null )
         {
            serverSocket.close();
         }
      }
      catch( IOException e )
      {
         
      }
      // Closing the socket makes a blocked accept() in run() throw a SocketException; the loop
      // checks stopped after that.
   }
   
   /**
    * When <B>this</B> instance is up first and the second instance is started,
    * interested classes can get notification from this class via the listener.
    */
   private ApplicationInstanceHandler instanceListener;
   
   public ApplicationInstanceHandler getInstanceListener()
   {
      return instanceListener;
   }
   
   public void setInstanceListener( ApplicationInstanceHandler instanceListener )
   {
      this.instanceListener = instanceListener;
   }
   
   public int getPort()
   {
      return port;
   }
   
   public void setPort( int port )
   {
      this.port = port;
   }
   
   private int port;
   
   private Thread myRunner;
   
   volatile ServerSocket serverSocket;
   
   volatile boolean stopped;
   
   // static class methods
   
   /**
    * Checks to see if a specific port is available or not.
    *
    * @param portNo the port to check for availability
    */
   public static boolean getPortAvailable( int portNo )
   {
      if( debugging )
      {
         System.out.println( "Trying to bind to localhost on port " + portNo );
      }
      
      boolean bAvailable = false;
      
      try
      {
         // Backlog of 1, bound to the loopback address; a bind failure or any other I/O error
         // gives false.
         ServerSocket ss = new ServerSocket( portNo, 1, InetAddress.getLoopbackAddress() );
         ss.close();
         bAvailable = true;
         if( debugging )
         {
            System.out.println( "Success binding to port " + portNo + " bAvailable= " + bAvailable );
         }
      }
      catch( java.net.BindException be )
      {
         if( debugging )
         {
            System.out.println( "Error binding to port " + portNo + ": " + be );
         }
      }
      catch( java.net.UnknownHostException uhex )
      {
         uhex.printStackTrace();
      }
      catch( IOException ioe )
      {
         ioe.printStackTrace();
      }
      
      return bAvailable;
   }
   
   /**
    * Attempt to contact a previous instance of this application.
    * @param message the message to send to the previous instance.
    */
   public static void sendMessageToOtherInstance( String message, int port )
   {
      // A ConnectException means no instance is listening; it is ignored, so the caller cannot
      // tell whether the message was delivered.
      try (Socket client = new Socket( InetAddress.getLoopbackAddress(), port ))
      {
         OutputStream out = client.getOutputStream();
         out.write( HANDSHAKE_KEY.getBytes() );
         out.write( "\n".getBytes() );
         // The receiver reads only one line after the key, so text after a newline in message is
         // lost.
         out.write( message.getBytes() );
         // Closing the stream ends input, so the receiver's readLine returns.
         out.close();
      }
      catch( java.net.ConnectException ce )
      {
      }
      catch( java.net.UnknownHostException e1 )
      {
      }
      catch( IOException e1 )
      {
         System.err.println( "Error connecting to local port " + port + "." );
         e1.printStackTrace();
      }
   }
   
   public void run()
   {
      try
      {
         // Fails if another process already holds the port; the error is printed and the thread
         // ends.
         serverSocket = new ServerSocket( port, 5, InetAddress.getLoopbackAddress() );
         // accept the connection
         // release the connection.
         while( !stopped )
         {
            try (Socket client = serverSocket.accept())
            {
               BufferedReader in = new BufferedReader( new InputStreamReader( client.getInputStream() ) );
               String message = in.readLine();
               // trim lets a key that ends in "\r\n" still match.
               if( message != null && HANDSHAKE_KEY.equals( message.trim() ) )
               {
                  // Read the message on subsequent lines:
                  message = in.readLine();
                  // Empty messages are dropped, and so are all messages while no listener is set.
                  if( message != null && message.length() > 0 && getInstanceListener() != null )
                  {
                     getInstanceListener().onInstanceMessage( message );
                  }
               }
               else if( debugging )
               {
                  System.out.println( "Invalid handshake received: " + message + " != " + HANDSHAKE_KEY );
               }
               in.close();
            }
            catch( RuntimeException re )
            {
               // A failing handler does not end the listener.
               re.printStackTrace();
            }
            catch( SocketException se )
            {
               // demand closed.
               if( debugging )
               {
                  System.out.println( "SocketException: " + se );
               }
            }
            catch( IOException e )
            {
               // ignored;
               if( debugging )
               {
                  System.out.println( "IOException: " + e );
               }
            }
         }
      }
      catch( IOException ioe )
      {
         ioe.printStackTrace();
      }
      // Closes a socket opened after a stop request, and marks the instance stopped after a bind
      // failure.
      stopListening();
   }
   
}
