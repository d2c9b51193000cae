package javax.baja.nav;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Shared implementation of the "root" ord scheme.  This scheme
 * resolves to the singleton root navigation object.  It is used
 * to create the top of URIs for navigation hierarchies, but is
 * not directly a part of the hierarchy itself.  The prefix for
 * the "root" ord scheme is:
 *<pre>
 *   root:
 *</pre>
 */
public class BRootScheme
  extends BOrdScheme
{
  private BRootScheme() { super("root"); }

  /**
   * The body is ignored, so every "root:" ord parses to the shared query.
   */
  public OrdQuery parse(String body)
  {
    return QUERY;
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
    // Always resolves to the root singleton, whatever the base and query are.
    return new OrdTarget(base,  BNavRoot.INSTANCE);
  }

//////////////////////////////////////////////////////////////////
// RootQuery
//////////////////////////////////////////////////////////////////

  static class RootQuery implements OrdQuery
  {
    public boolean isHost() { return false; }
    public boolean isSession() { return false; }
    /**
     * Trims the query list at this index during normalization.
     */
    public void normalize(OrdQueryList list, int index) { list.trim(index); }
    public String getScheme() { return "root"; }
    public String getBody() { return ""; }
    public String toString() { return "root:"; }
  }
  
  /**
   * QUERY and ORD are initialized before INSTANCE and TYPE in static order, so they are ready when
   * the scheme is constructed.
   */
  static final RootQuery QUERY = new RootQuery();
  public static final BOrd ORD = BOrd.make("root:"); 
  public static final BRootScheme INSTANCE = new BRootScheme();
  public static final Type TYPE = Sys.loadType(BRootScheme.class);
  public Type getType() { return TYPE; }

}
