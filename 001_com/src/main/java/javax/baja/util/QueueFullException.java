package javax.baja.util;

import javax.baja.sys.BajaRuntimeException;

/**
 * QueueFullException is thrown when an item is enqueued on a
 * Queue that already holds its maximum number of items.
 */
public class QueueFullException
  extends BajaRuntimeException
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Create an exception with a detail message.
   *
   * @param msg the detail message
   */
  public QueueFullException(String msg)
  {
    // Queue.enqueue passes the limit in the message, for example "Queue full: 10".
    super(msg);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final long serialVersionUID = 1L;
}
