/*
 * Resolves a service ord by turning the query body, a type spec, into a Type and asking the base's
 * session for the component that provides it. Only sessions that implement ServiceSession can
 * answer. Any other session, or a base with no session, raises InvalidOrdBaseException. During
 * normalization, the query asks the list to shift it to the session at its index.
 */
package javax.baja.naming;

import javax.baja.sys.BComponent;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.util.BTypeSpec;

/**
 * This class implements the following ord scheme:
 * <pre>
 *   service:<i>qualifiedname</i>
 * </pre>
 * where <em>qualifiedname</em> is an API interface type name.
 */
public class BServiceScheme extends BOrdScheme
{
  public static final BServiceScheme INSTANCE = new BServiceScheme();

  private BServiceScheme()
  {
    super("service");
  }

  public OrdQuery parse(String s)
  {
    // A body needs at least three characters with a colon after the first one, so "a:b" passes
    // while ":ab" and "ab" are rejected.
    if ((s.length() < 3) || (s.indexOf(':') <= 0))
      throw new SyntaxException("Not a typespec: \"" + s + "\"");
    return new ServiceQuery(s);
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery request)
    throws SyntaxException, UnresolvedException
  {
    BComponent service = null;
    try
    {
      Type iface = BTypeSpec.make(request.getBody()).getResolvedType();
      BISession session = BOrd.toSession(base.get());
      if (session == null)
        throw new InvalidOrdBaseException(base + "");
      if (!(session instanceof ServiceSession))
        throw new InvalidOrdBaseException("Session does not support services");
      service = ((ServiceSession)session).getService(iface);
    }
    catch(ServiceNotFoundException e)
    {
    }
    catch(ModuleNotFoundException e)
    {
    }
    catch(TypeNotFoundException e)
    {
    }

    // Missing services, modules and types are all caught above and end here, so each is reported
    // as an UnresolvedException naming the body.
    if (service == null)
      throw new UnresolvedException("Service not found: " + request.getBody());

    return new OrdTarget(base, service);
  }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BServiceScheme.class);

////////////////////////////////////////////////////////////////
// ServiceSession
////////////////////////////////////////////////////////////////

  /**
   * Optional interface for BISession implementations which
   * support services.
   */
  public interface ServiceSession
  {
    /**
     * Returns the component that provides the given service type, or null, which resolve reports
     * as not found.
     */
    BComponent getService(Type service);
  }

////////////////////////////////////////////////////////////////
// ServiceQuery
////////////////////////////////////////////////////////////////

  static class ServiceQuery implements OrdQuery
  {
    ServiceQuery(String body)
    {
      this.body = body;
    }

    public boolean isHost()       { return false; }
    public boolean isSession()    { return false; }
    public void normalize(OrdQueryList list, int index)
    {
      list.shiftToSession(index);
    }

    public String getScheme() { return "service"; }
    public String getBody()   { return body; }

    public String toString() { return "service:" + body; }

    String body;
  }

}
