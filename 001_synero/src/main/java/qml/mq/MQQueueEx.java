package qml.mq;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import java.io.IOException;

/** Extends WebSphere MQQueue class.
 *  <p>Provides higherlevel message processing methods.</p>
 */
public class MQQueueEx extends MQQueue
{
  /** Queue open constructor.
   * Opens the queue with no alternate user id.
   * @param qMgr queue manager to link to.
   * @param qName name of the queue.
   * @param openOptions opening options.
   * @throw MQException
   */
  public MQQueueEx(MQQueueManager qMgr, String qName, int openOptions)
    throws MQException
  {
    super(qMgr, qName, openOptions, null, null, null);
  }

  /** Opens a queue.
   * @param qMgr connected queue manager.
   * @param qName name of queue.
   * @param openOptions options.
   * @return reference to opened queue.
   * @throw MQOpException
   */
  public static MQQueueEx open(MQQueueManager qMgr, String qName, int openOptions)
    throws MQOpException
  {
    try
    {
      return new MQQueueEx(qMgr, qName, openOptions);
    }
    catch (MQException ex)
    {
      throw new MQOpException("Error opening [" + qName + "]", ex);
    }
  }
  
  /** Puts a string message to the queue.
   * @param msg message string.
   * @throw MQOpException
   */
  public void put(String msg)
    throws MQOpException
  {
    MQMessage m = new MQMessage();
    try
    {
      m.writeString(msg);
      put(m);
    }
    catch (IOException ioe)
    {
      throw new MQOpException("Error writing data to message.", ioe);
    }
    catch (MQException mqe)
    {
      throw new MQOpException("Error putting message to [" + this.name + "].", mqe);
    }
  }
}
