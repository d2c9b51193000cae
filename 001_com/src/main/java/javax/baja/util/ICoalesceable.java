package javax.baja.util;

/**
 * ICoalesceable is implemented by items placed on a CoalesceQueue
 * which may be merged with an item already waiting in the queue.
 * Two items coalesce when their coalesce keys are equal.
 */
public interface ICoalesceable
{
  /**
   * Get the key which identifies items that may be merged.
   * The key must implement equals and hashCode, and must not
   * change while the item is in a queue.
   */
  public Object getCoalesceKey();

  /**
   * Merge this item, which is waiting in the queue, with a newly
   * enqueued item of the same coalesce key.  The result replaces
   * this item at its position in the queue and must keep the
   * same coalesce key.
   *
   * @param c the newly enqueued item
   * @return the merged item
   */
  public ICoalesceable coalesce(ICoalesceable c);
}
