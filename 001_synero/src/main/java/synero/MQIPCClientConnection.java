package synero;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

import qml.IOUtil;
import qml.PidFile;

/**
 * Line-based client link to a port on the local host. Every message travels as one line, and
 * incoming lines go to the processor only when one is given.
 */
public class MQIPCClientConnection {
  
  SyneRo        synero;
  PidFile     pidFile;                              // PidFile class.
  Socket      socket          = null;               // Client socket.
  PrintWriter writer          = null;               // IPC writer.
  BufferedReader reader       = null;               // IPC reader.
  MQIPCPump    mqIpcPump;                           // Pump thread. 
  IMessageProcessor processor = null;               // Processor of incoming messages.
  int schedulerPort           = 0;                  // Port scheduler listens.
  
  public MQIPCClientConnection(int schedulerPort, IMessageProcessor processor) {    
    this.schedulerPort = schedulerPort;
    this.processor = processor;
    connectToScheduler();
  }
  
  /**
   * Create connection object using pid file for connecting to the server.
   * @param pidFileName Pid filename to read from.
   * @param processor Message processor class. 
   */
  public MQIPCClientConnection(String pidFileName, IMessageProcessor processor) {    
    // The port is read from the pid file. If the file has no usable port, zero is used.
    this.schedulerPort = getSchedulerPid(pidFileName);
    this.processor = processor;   
    connectToScheduler();
  }
  
  /**
   * Return whether clinet connected.
   */
  public boolean isConnected() {
    return socket != null && socket.isConnected();
  }
  
  /**
   * Send message and flush the writer.
   */
  public void sendToScheduler(String message) {
    if (writer != null) {
      writer.write(message);
      // A newline is added only when the message has none, so the reader on the other side sees a
      // line end. A message with embedded newlines goes out unchanged and arrives as several
      // lines.
      if (message.indexOf(IOUtil.NL) == -1) {
        writer.write(IOUtil.NL);
      }
      writer.flush();
    }
  }
  
  /**
   * Connect to the scheduler listening on the local machine.
   */
  public void connectToScheduler() {
    try {
      socket = new Socket(InetAddress.getLoopbackAddress(), schedulerPort);
      // Create IPC reader pump or not.
      if (processor != null) {
        mqIpcPump = new MQIPCPump(socket.getInputStream(), processor);
      }
      writer = new PrintWriter(socket.getOutputStream(), true);
      // The pump starts only after the writer exists. Without a processor the connection can send
      // but never reads.
      if (mqIpcPump != null) {
        mqIpcPump.start();
      }
    } catch (Exception ex) {
      // Any failure, from host lookup to a refused connection, comes out as a RuntimeException
      // holding only the message text.
      throw new RuntimeException(ex.getMessage());
    }
  }

  /**
   * Disconnect from the scheduler.
   */
  public void disconnect() {
    // Interrupting only sets a flag. A pump blocked in readLine is released when the socket is
    // closed below.
    if (mqIpcPump != null) mqIpcPump.interrupt();
    if (writer != null)    IOUtil.closeIgnoreException(writer);
    if (socket != null)   
      try {socket.close();} 
      catch (IOException ex) {}
    // Clearing the fields makes sendToScheduler a no-op and a repeated disconnect harmless.
    writer = null; 
    socket = null;
    mqIpcPump = null;
  }
  
  /**
   * Return the running scheduler port number from pid file.
   * @param filename Pid file name.
   * @return Scheduler port number, zero indicate non-found.
   */
  public static int getSchedulerPid(String filename) {
    int port = 0;
    BufferedReader reader = IOUtil.openTextFileForReading(filename);
    // A null reader is turned into a RuntimeException instead of a zero port.
    if (reader ==  null)
      throw new RuntimeException(IOUtil.lastException.getMessage());
    
    try {
      String line = reader.readLine();
      // Only the first line is read. For example, "host/33557" gives 33557, while a line with no
      // slash or a non-numeric second field gives 0.
      if (line != null && line.length() > 1) { // <host_name>/<pid>
        String[] ss = line.split("\\/");
        if (ss.length > 1)
          try {
            port = Integer.parseInt(ss[1]);
          } catch (NumberFormatException ex) {

          }
      }
    } catch (IOException ex) {
      throw new RuntimeException(ex.getMessage());
    } finally {
      IOUtil.closeIgnoreException(reader);
    }
    return port;
  }
  
  
}
