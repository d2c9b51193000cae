/*
 * Resolves the query body as a type name in the registry and targets that type's spec, wrapping
 * TypeNotFoundException in an UnresolvedException with the cause attached. Parsing uses the
 * inherited default, so the body is passed through as written.
 */
package javax.baja.naming;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;

public final class BTypeScheme extends BOrdScheme
{
  public static final BTypeScheme INSTANCE = new BTypeScheme();

  private BTypeScheme()
  {
    super("type");
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery request)
    throws SyntaxException, UnresolvedException
  {
    String name = request.getBody();
    try
    {
      TypeInfo info = Sys.getRegistry().getType(name);
      return new OrdTarget(base, info.getTypeSpec());
    }
    catch(TypeNotFoundException e)
    {
      throw new UnresolvedException("Could not resolve type: " + name, e);
    }
  }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BTypeScheme.class);
}
