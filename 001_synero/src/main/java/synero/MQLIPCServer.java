/*
 * Runs a loopback-only server thread that serves one client at a time. It accepts a connection and
 * opens an autoflushing writer to it. When a processor is set, it also starts an MQIPCPump that
 * feeds the client's lines to that processor, then waits for the pump to end before closing the
 * client and accepting the next one. Messages go out through sendMessage to whichever client is
 * current, and as its own IMessageProcessor the server echoes each received line back. The loop
 * stops once canceled is set or the thread is interrupted, and it tests this only between clients.
 */
package synero;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class MQLIPCServer extends Thread 
  implements IMessageProcessor {

  ServerSocket server         = null;
  Socket       client         = null;
  PrintWriter  writer         = null;
  IMessageProcessor processor = null;
  MQIPCPump    ipcPump        = null;
  private volatile boolean canceled;

  public MQLIPCServer() throws IOException {
    super("MQLIPCServer");
    canceled = false;
    init();
    setDaemon(true);
  }

  protected void init() throws IOException {
    // Bind to local address on any free port.
    server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
  }

  public synchronized void sendMessage(String msg) {
    if (writer != null)
      if (client != null && client.isConnected()) {
        writer.print(msg);
        writer.println();
      }
  }

  public void run() {
    while (!canceled && !isInterrupted()) {
      try {
        client = server.accept();
        try {           
          writer = new PrintWriter(client.getOutputStream(), true);
          // Without a processor no pump starts, so the finally block closes the client right after
          // it is accepted.
          if (processor != null) {
            ipcPump = new MQIPCPump(client.getInputStream(), processor);
            ipcPump.start();
            
            // Wait for client to disconnect.
            try {
              ipcPump.join();
            } catch (InterruptedException ex) {
              // Kept, so the loop test sees it and the thread stops.
              interrupt();
            }
          }
        } finally {
          cleanUpAfterClient();
        }
       
      } catch (SocketException ex) {
        String message = ex.getMessage().toLowerCase();
        // Broken connection expected.
        if (!(message.indexOf("socket closed") != -1 ||
          message.indexOf("reset") != -1))
          ex.printStackTrace();
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
  }
  
  public void onReceived(String message) {
    sendMessage(message);
  }
  
  /**
   * Synchronized with sendMessage so a send never runs on a writer that is being closed;
   * interrupting the pump only takes effect at its next loop test.
   */
  private synchronized void cleanUpAfterClient() {
    try {
      if (ipcPump != null) {
        ipcPump.interrupt();
        ipcPump = null;
      }
      if (writer != null){
        writer.close();
        writer = null;
      }
      if (client != null) {
        try { client.close(); } catch (IOException ex) { }
        client = null;
      }
    } catch (Exception ex) {

    }
  }

  public int getPort() {
    if (server != null)
      return server.getLocalPort();
    else
      return -1;
  }

  public void close() {
    cleanUpAfterClient();
    try {
      if (server != null) 
        server.close();
    } catch (IOException ex) {

    }
  }

  public synchronized IMessageProcessor getProcessor() {
    return processor;
  }

  public synchronized void setProcessor(IMessageProcessor processor) {
    this.processor = processor;
  }

  public synchronized boolean isCanceled() {
    return canceled;
  }

  public synchronized void setCanceled(boolean canceled) {
    this.canceled = canceled;
  }
  
}
