/*
 * Stand-in for the IBM MQ classes for Java (see README, "stubs/"). Not the real client: it holds
 * only the members SyneRo calls.
 */
package com.ibm.mq;

/**
 * Connection settings read by the next MQQueueManager constructed. The stand-in picks the queue
 * manager folder from hostname and port; channel and SSL settings are accepted and not simulated.
 */
public class MQEnvironment {
  public static String hostname;
  public static int port = 1414;
  public static String channel;
  public static String sslCipherSuite;
}
