package javax.baja.naming;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Scheme for view queries
 */
public class BViewScheme
  extends BOrdScheme
{
  public static final BViewScheme INSTANCE = new BViewScheme();

  private BViewScheme()
  {
    super("view");
  }

  public OrdQuery parse(String s)
  {
    // Parsing keeps the view body in a ViewQuery, but resolution ignores it.
    return new ViewQuery(getId(), s);
  }

  /**
   * Resolving does not navigate. It returns the base unchanged.
   */
  public OrdTarget resolve(OrdTarget base, OrdQuery request)
    throws SyntaxException, UnresolvedException
  {
    // Always return the current base, which should get used as the target.
    return base;
  }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BViewScheme.class);
}
