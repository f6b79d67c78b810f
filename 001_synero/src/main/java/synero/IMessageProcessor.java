/*
 * Receives message strings, such as formatted log records, as callbacks.
 */
package synero;

public interface IMessageProcessor
{
  void onReceived(String message);
}
