package synero;

import java.util.EventListener;

/**
 * Listener for SyneRo events, following the java.util.EventListener convention.
 */
public interface SyneRoEventListener extends EventListener {
  
  public void onSyneRoEvent(SyneRoEvent e);

}
