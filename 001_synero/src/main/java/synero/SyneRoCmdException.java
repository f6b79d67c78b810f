/*
 * Checked exception for SyneRo command errors; the no-argument form carries a fixed default
 * message.
 */
package synero;

public class SyneRoCmdException extends Exception {
  
  public SyneRoCmdException() {
    super("SyneRo command error.");
  }
  
  public SyneRoCmdException(Throwable t) {
    super(t);
  }
  
  public SyneRoCmdException(String msg) {
    super(msg);
  }

  public SyneRoCmdException(String msg, Throwable t) {
    super(msg, t);
  }
}
