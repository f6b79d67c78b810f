/*
 * Stand-in for the IBM MQ classes for Java (see README, "stubs/"). Not the real client: it holds
 * only the members SyneRo calls.
 */
package com.ibm.mq;

import java.util.HashSet;
import java.util.Set;

/**
 * An MQ failure with its completion and reason codes. Each new exception is written to System.err
 * unless its reason code was excluded with logExclude.
 */
public class MQException extends Exception {
  private static final Set<Integer> excluded = new HashSet<Integer>();

  public int completionCode;
  public int reasonCode;

  public MQException(int completionCode, int reasonCode, Object source) {
    super("MQ call failed: completion code " + completionCode + ", reason " + reasonCode + ".");
    this.completionCode = completionCode;
    this.reasonCode = reasonCode;
    synchronized (excluded) {
      if (!excluded.contains(reasonCode))
        System.err.println(getMessage());
    }
  }

  public static void logExclude(Integer reason) {
    synchronized (excluded) {
      excluded.add(reason);
    }
  }
}
