package javax.baja.naming;

/**
 * ViewQuery is the query of the "view:" scheme: it names the view
 * in which its base is shown and resolves to the base itself.
 */
public class ViewQuery
  extends BasicQuery
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Make a view query for the scheme id and body.
   */
  public ViewQuery(String scheme, String body)
  {
    super(scheme, body);
  }

////////////////////////////////////////////////////////////////
// OrdQuery
////////////////////////////////////////////////////////////////

  /**
   * A view query followed by another view query is replaced by
   * the later one.
   */
  public void normalize(OrdQueryList list, int index)
  {
    // The next query is passed as the merged result, so of two view queries in a row only the
    // later one is kept.
    if (list.isSameScheme(index, index + 1))
      list.merge(index, list.get(index + 1));
  }
}
