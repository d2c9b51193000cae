package javax.baja.nav;

/**
 * NavListener receives the nav events that the nav root fires.
 */
public interface NavListener
{
  /**
   * Called for each nav event.
   */
  void navEvent(NavEvent event);
}
