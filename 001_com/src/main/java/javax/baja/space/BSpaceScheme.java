package javax.baja.space;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.NoSuchAgentException;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.InvalidOrdBaseException;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavContainer;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSpaceScheme is used to resolve an Ord to an instance
 * of BSpace which mounts a ComponentSpace hierarchy
 * based on the current BISession.
 */
public abstract class BSpaceScheme
  extends BOrdScheme
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BSpaceScheme.class);

  public Type getType() { return TYPE; }

  protected BSpaceScheme(String id)
  {
    super(id);
  }

  /**
   * Resolve the query.  This method gives the subclass the
   * session base and resolves the ord to the a target as
   * returned by {@link #resolve(OrdTarget, OrdQuery, BSpace) resolve(base, query, space)}.
   */
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
    // get session and fetch instance from navChild cache
    BISession session = toSession(base.get());
    // Each session caches its space as a nav child under getNavChildSpaceId(), so a session gets
    // one space, reused across resolves.
    BSpace space = (BSpace)session.getNavChild(getNavChildSpaceId());
    if (space == null)
    {
      // Any RuntimeException here is caught and followed by a second lookup. That covers another
      // caller adding the space first, a session that is not a BINavContainer, and an
      // InvalidOrdBaseException from makeSpaceForSession. It is rethrown only if the space is
      // still absent.
      try
      {
        // if not in nav cache, make one for current session
        space = makeSpaceForSession(session);
        
        // cache the new space as a nav child of the session
        ((BINavContainer) session).addNavChild(space);
      }
      catch(RuntimeException re)
      {
        // another caller may have added the space meanwhile;
        // see if the space is known now -- but if not, throw
        space = (BSpace)session.getNavChild(getNavChildSpaceId());
        if (space == null)
        {
          throw re;
        }
      }
    }
    return resolve(base, query, space);
  }

  /**
   * Resolve ord to a BSpace instance.
   */
  public abstract OrdTarget resolve(OrdTarget base, OrdQuery query, BSpace space);

  /**
   * Which type of BSpace do we return in {@link #makeSpaceForSession}.
   */
  public abstract Type getSpaceType();

  /** 
   * Get a compatible space for the provided session.
   */
  public BSpace makeSpaceForSession(BISession session)
  {
    Type t = getSpaceType();
    try
    {
      // Uses the default agent on the session's type that is of the space type.
      // NoSuchAgentException is converted to InvalidOrdBaseException.
      return (BSpace)session.asObject().getAgents().filter(AgentFilter.is(t)).getDefault().getInstance();
    }
    catch(NoSuchAgentException ex)
    {
      throw new InvalidOrdBaseException("Cannot find impl of " + t + " for " + session.getType());
    }
  }

  /**
   * Return the pseudo-nav-child id used to host
   * the generated space impl.  Defaults to return getId()
   */
  protected String getNavChildSpaceId()
  {
    // Subclasses override this to store their space under a different id than the scheme id.
    return getId();
  }

  /** Convert a BObject to a session, or throw an InvalidOrdBaseException. */
  public BISession toSession(BObject obj)
  {
    BISession session = BOrd.toSession(obj);
    if (session != null) return session;
    // The message is the object's string form, "null" for a null base.
    throw new InvalidOrdBaseException("" + obj);
  }
}
