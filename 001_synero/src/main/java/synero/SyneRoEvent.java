package synero;

import java.util.EventObject;

/**
 * Fired by SyneRo: 1 transfer started, 2 terminating, 3 transfer ended, 4 run finished,
 * 5 disposed.
 */
public class SyneRoEvent extends EventObject
{
  private int eventId;

  public SyneRoEvent(Object source, int id)
  {
    super(source);
    eventId = id;
  }

  public int getEventId()
  {
    return eventId;
  }
}
