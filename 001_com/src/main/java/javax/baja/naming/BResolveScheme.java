package javax.baja.naming;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Scheme with an empty body that re-resolves an alias's ord against the alias's own base.
 */
public class BResolveScheme extends BOrdScheme
{
  public static final BResolveScheme INSTANCE = new BResolveScheme();

  private BResolveScheme()
  {
    super("resolve");
  }

  public OrdQuery parse(final String s)
  {
    return new OrdQuery()
    {
      // The scheme is hard-coded as "resolve" and is reported as neither host nor session.
      // normalize leaves the query list as it is.
      public String getScheme() { return "resolve"; }
      public String getBody() { return s; }
      public boolean isHost() { return false; }
      public boolean isSession() { return false; }
      public void normalize(OrdQueryList list, int i) {}
      public String toString() { return "Resolve"; }
    };
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    // Only an empty body on a BIAlias base is accepted. Anything else throws
    // InvalidOrdBaseException.
    BObject base_obj = base.get();

    // if body not empty or not an alias, we have a problem
    if (!query.getBody().isEmpty() || !(base_obj instanceof BIAlias))
      throw new InvalidOrdBaseException("Invalid base for resolve scheme.");

    // base is an alias, so we'll
    //  1. get the incoming base
    //  2. resolve the translation ord against it
    BOrd translation = ((BIAlias)base_obj).getOrd();

    // get the base's base, then re-resolve against it
    OrdTarget incoming_base = (OrdTarget) base.getBase();
    // The translation ord resolves against the object before the alias, not against the alias
    // itself.
    return translation.resolve(incoming_base.get());
  }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BResolveScheme.class);
}
