/*
 * Stand-in for the IBM MQ classes for Java (see README, "stubs/"). Not the real client: it holds
 * only the members SyneRo calls.
 */
package com.ibm.mq;

/** Put options: 2 syncpoint; the others are accepted. */
public class MQPutMessageOptions {
  public int options;
}
