package javax.baja.naming;

/**
 * ViewQuery is the query of the "view:" scheme: it names the view
 * in which its base is shown and resolves to the base itself.
 */
public class ViewQuery
  implements OrdQuery
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Make a view query for the scheme id and body.
   */
  public ViewQuery(String scheme, String body)
  {
    this.scheme = scheme;
    this.body = body;
  }

////////////////////////////////////////////////////////////////
// OrdQuery
////////////////////////////////////////////////////////////////

  /**
   * Get the scheme id.
   */
  public String getScheme()
  {
    return scheme;
  }

  /**
   * Get the body.
   */
  public String getBody()
  {
    return body;
  }

  /**
   * A view query is not a host.
   */
  public boolean isHost()
  {
    return false;
  }

  /**
   * A view query is not a session.
   */
  public boolean isSession()
  {
    return false;
  }

  /**
   * A view query followed by another view query is replaced by
   * the later one.
   */
  public void normalize(OrdQueryList list, int index)
  {
    if (list.isSameScheme(index, index + 1))
      list.merge(index, list.get(index + 1));
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  /**
   * Return "scheme:body".
   */
  public String toString()
  {
    return scheme + ':' + body;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final String scheme;
  private final String body;
}
