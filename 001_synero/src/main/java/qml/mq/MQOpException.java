/*
 * Checked exception for failed queue operations; each constructor passes its message and cause to
 * Exception.
 */
package qml.mq;

/** A MQ queue manager operation exception class.
 * 
 */
public class MQOpException extends java.lang.Exception
{
  public MQOpException()
  {
    super();
  }

  public MQOpException(String msg)
  {
    super(msg);
  }

  public MQOpException(String msg, Throwable inner)
  {
    super(msg, inner);
  }

  public MQOpException(Throwable inner)
  {
    super(inner);
  }
}
