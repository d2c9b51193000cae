package javax.baja.naming;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLocalScheme is the "local:" scheme: it resolves to the local host,
 * {@link BLocalHost#INSTANCE}, the root of absolute ords such as
 * {@code local:|module://baja/...}.
 */
public class BLocalScheme extends BOrdScheme
{
  private BLocalScheme()
  {
    super("local");
  }

////////////////////////////////////////////////////////////////
// parse
////////////////////////////////////////////////////////////////

  /** Parse a query string into a query component. */
  public OrdQuery parse(String s)
  {
    return new LocalQuery(s);
  }

////////////////////////////////////////////////////////////////
// OrdQuery
////////////////////////////////////////////////////////////////

  static class LocalQuery implements OrdQuery
  {
    LocalQuery(String body)
    {
      this.body = body;
    }

    public boolean isHost()
    {
      return true;
    }

    public boolean isSession()
    {
      return true;
    }

    public void normalize(OrdQueryList parent, int pos)
    {
      parent.trim(pos);
    }

    public String getScheme()
    {
      return "local";
    }

    public String getBody()
    {
      return body;
    }

    public String toString()
    {
      return "local:" + body;
    }

    final String body;
  }

////////////////////////////////////////////////////////////////
// resolve
////////////////////////////////////////////////////////////////

  /** Resolve a query component into the local host. */
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
    return new OrdTarget(base, BLocalHost.INSTANCE);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /** INSTANCE is the singleton instance of this scheme */
  public static final BLocalScheme INSTANCE = new BLocalScheme();

  public static final Type TYPE = Sys.loadType(BLocalScheme.class);
}
