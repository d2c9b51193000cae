package javax.baja.sys;

/**
 * Topic is a slot through which a component fires events.
 */
public interface Topic
  extends Slot
{
  /**
   * Get the event type, or null if the topic carries none.
   */
  Type getEventType();
}
