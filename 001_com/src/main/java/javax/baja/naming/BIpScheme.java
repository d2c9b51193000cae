package javax.baja.naming;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIpScheme is used to map to BIpHost as a Host objects.
 *
 */
public class BIpScheme extends BOrdScheme
{
  private BIpScheme()
  {
    super("ip");
  }

////////////////////////////////////////////////////////////////
// parse
////////////////////////////////////////////////////////////////

  /** Parse a query string into a query component. */
  public OrdQuery parse(String s)
  {
    // The body is kept as given, without checks; it is the host name used in resolve.
    return new IpQuery(s);
  }

////////////////////////////////////////////////////////////////
// OrdQuery
////////////////////////////////////////////////////////////////

  static class IpQuery implements OrdQuery
  {
    IpQuery(String hostname)
    {
      this.hostname = hostname;
    }

    public boolean isHost()
    {
      return true;
    }

    public boolean isSession()
    {
      return false;
    }

    public void normalize(OrdQueryList parent, int pos)
    {
      parent.trim(pos);
    }

    public String getScheme()
    {
      return "ip";
    }

    public String getBody()
    {
      return hostname;
    }

    public String toString()
    {
      return "ip:" + hostname;
    }

    final String hostname;
  }

////////////////////////////////////////////////////////////////
// resolve
////////////////////////////////////////////////////////////////

  /** Resolve a query component into a target object. */
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
    String host = query.getBody();

    // check if we already have one
    BHost h = BHost.getHost(host);

    // Reuse a host already mounted under this name; otherwise mount a new BIpHost so later lookups
    // find it.
    if (h == null)
    {
      h = new BIpHost(host);
      BHost.mount(h);
    }

    return new OrdTarget(base, h);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /** INSTANCE is the singleton instance of this scheme */
  public static final BIpScheme INSTANCE = new BIpScheme();

  /**
   * INSTANCE is the only instance, as the constructor is private.
   */
  public static final Type TYPE = Sys.loadType(BIpScheme.class);

}
