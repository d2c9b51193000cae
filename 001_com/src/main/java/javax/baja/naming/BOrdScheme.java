/*
 * Base class for the singleton ord schemes, each registered under an id that is stored in lower
 * case. The static helpers fetch a scheme's instance through the registry, and find returns an
 * empty Optional when the registry has no entry for the id. Subclasses must implement resolve and
 * may override parse, whose default wraps the text in a BasicQuery tagged with this scheme's id.
 */
package javax.baja.naming;

import com.tridium.authn.AuthenticationClient;

import java.util.Optional;

import javax.baja.nre.util.TextUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BOrdScheme
  extends BSingleton
{
  public static BOrdScheme lookup(String id)
  {
    return (BOrdScheme)Sys.getRegistry().getOrdScheme(id).getInstance();
  }

  public static Optional<BOrdScheme> find(String id)
  {
    TypeInfo ti = Sys.getRegistry().findOrdScheme(id);
    return (ti != null) ? Optional.of((BOrdScheme)ti.getInstance()) : Optional.empty();
  }

  protected BOrdScheme(String id)
  {
    this.id = TextUtil.toLowerCase(id);
  }

  public final String getId() { return id; }

  public OrdQuery parse(String s)
  {
    return new BasicQuery(id, s);
  }
  
  public abstract OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException;

  // Delegates to resolve(base, query), ignoring the client
  public OrdTarget resolve(OrdTarget base, OrdQuery query, AuthenticationClient client)
    throws SyntaxException, UnresolvedException
  {
    return resolve(base, query);
  }
  
  public Type getType() { return TYPE; }

  private String id;
  
  public static final Type TYPE = Sys.loadType(BOrdScheme.class);

}
