package javax.baja.naming;

/**
 * BasicQuery is an ord query that keeps its scheme and body verbatim.
 */
public class BasicQuery
  implements OrdQuery
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Make a query for the scheme id and body.
   */
  public BasicQuery(String scheme, String body)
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
   * A basic query is not a host.
   */
  public boolean isHost()
  {
    return false;
  }

  /**
   * A basic query is not a session.
   */
  public boolean isSession()
  {
    return false;
  }

  /**
   * A basic query leaves the list as it is.
   */
  public void normalize(OrdQueryList list, int index)
  {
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
