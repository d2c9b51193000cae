package javax.baja.history;

/**
 * No history of the given id is in the space.
 */
public class HistoryNotFoundException
  extends HistoryException
{
  /**
   * Thrown when the database is asked for an id it does not hold.
   */
  public HistoryNotFoundException(String msg) { super(msg); }

  private static final long serialVersionUID = 1L;
}
