/*
 * Stand-in for the IBM MQ classes for Java (see README, "stubs/"). Not the real client: it holds
 * only the members SyneRo calls.
 */
package com.ibm.mq;

/** Get options: 2 syncpoint, 16 browse first, 32 browse next; the others are accepted. */
public class MQGetMessageOptions {
  public int options;
}
