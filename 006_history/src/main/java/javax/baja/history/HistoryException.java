package javax.baja.history;

import javax.baja.sys.BajaRuntimeException;

/**
 * A failure of a history operation.
 */
public class HistoryException
  extends BajaRuntimeException
{
  /**
   * A failure told by the given message.
   */
  public HistoryException(String msg) { super(msg); }

  /**
   * HistoryException and its subclasses are unchecked, so callers need not declare them.
   */
  private static final long serialVersionUID = 1L;
}
