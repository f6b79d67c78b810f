/*
 * Reads newline-terminated text from a stream on its own daemon thread and hands each line, in
 * arrival order, to an IMessageProcessor. The loop ends at end of stream, on an interrupt seen
 * between reads, or on a reset or closed connection, and it closes the reader on the way out.
 */
package synero;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MQIPCPump extends Thread {
  
    IMessageProcessor processor; // Processor for message processing for IPC.
    BufferedReader reader;
    
    public MQIPCPump(InputStream is, IMessageProcessor processor) {
        super("MQIPCPump");
        this.reader = new BufferedReader(new InputStreamReader(is));        
        this.processor = processor;
        setDaemon(true);
    }
    
    public void run() {  
      String msg;
      // The interrupt flag is tested only between lines, so a thread blocked in readLine keeps
      // waiting until a line arrives or the stream ends.
      while (!isInterrupted()) {
        try {
          if ((msg = reader.readLine()) != null) {
            if (msg != null && processor != null)
              processor.onReceived(msg);
          } else {
            // readLine returns null once the peer has closed its side.
            break;
          }
        } catch (IOException ex) {
          cleanUp();
          String message = ex.getMessage().toLowerCase();
          // A reset or closed connection ends the pump quietly; any other error is rethrown.
          if (message.indexOf("connection reset") == -1 &&
              message.indexOf("closed") == -1)
          throw new RuntimeException(ex.getMessage());
          else
            break;
        }
      }
      cleanUp();
    }

    private void cleanUp() {    
      try { reader.close(); } catch (IOException ex) {}
    }
}
