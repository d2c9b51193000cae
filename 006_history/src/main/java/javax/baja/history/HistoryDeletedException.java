package javax.baja.history;

/**
 * The history was deleted from its space after it was looked up.
 */
public class HistoryDeletedException
  extends HistoryException
{
  public HistoryDeletedException(String msg) { super(msg); }

  private static final long serialVersionUID = 1L;
}
