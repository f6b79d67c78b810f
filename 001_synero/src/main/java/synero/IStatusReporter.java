/*
 * Sends event report messages; the call may fail with MQOpException.
 */
package synero;

import qml.mq.MQOpException;

public interface IStatusReporter
{
  void putEventReport(String message) throws MQOpException;
}
