package javax.baja.history;

import javax.baja.sys.BajaRuntimeException;

/**
 * A failure of a history operation.
 */
public class HistoryException
  extends BajaRuntimeException
{
  public HistoryException() { super(); }

  public HistoryException(String msg) { super(msg); }

  private static final long serialVersionUID = 1L;
}
