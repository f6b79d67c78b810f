/*
 * Shared constants: command words sent over the IPC link, and the fixed local ports that the
 * SyneRo, scheduler and configuration instances claim so that each port is held by one running
 * instance.
 */
package synero;

public interface SyneRoConst {
  // Scheduler commands on IPC link.
  public final static String CONFIGURE        = "configure";
  public final static String TRANSFER         = "transfer";
  public final static String SCHEDULE         = "schedule";
  public final static String STOP             = "stop";
  public final static String RUN_NOW          = "RUN NOW";
  public final static String OPEN_LOG_FILE    = "OPEN LOG";
  public final static int SYNERO_INSTANCE_PORT    = 33556;
  public final static int SCHEDULER_INSTANCE_PORT = 33557;
  public final static int CONFIG_INSTANCE_PORT    = 33558;
}
