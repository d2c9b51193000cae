package javax.baja.naming;

/**
 * OrdQuery is one parsed segment of an ord: a scheme id and its body.
 */
public interface OrdQuery
{
  /**
   * Get the scheme id of this query.
   */
  public String getScheme();

  /**
   * Get the body of this query, the text after the scheme's colon.
   */
  public String getBody();

  /**
   * Return true if this query resolves to a host.
   */
  public boolean isHost();

  /**
   * Return true if this query resolves to a session.
   */
  public boolean isSession();

  /**
   * Normalize this query, found at index in the list, by trimming,
   * merging or shifting the queries of the list.
   */
  public void normalize(OrdQueryList list, int index);
}
