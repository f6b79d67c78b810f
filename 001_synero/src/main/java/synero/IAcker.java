/*
 * Sends HL7 and PIT acknowledgement messages; either call may fail with MQOpException.
 */
package synero;

import qml.mq.MQOpException;

public interface IAcker
{
  void putHl7Ack(String message) throws MQOpException;
  void putPitAck(String message) throws MQOpException;
}
