/*
 * A Runnable transfer task that reports its schedule time and whether it can start.
 */
package synero;

import java.util.Date;

public interface ITransferingTask extends Runnable
{
  public  Date getScheduleTime();
  public abstract boolean getCanStartTransfer();
  public abstract void execute();
}
