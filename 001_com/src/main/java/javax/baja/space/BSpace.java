package javax.baja.space;

import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavContainer;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * BSpace is a namespace of objects mounted in a session of a host.
 * A host mounts it with {@link #mount}; a space that is not mounted
 * takes its session and host from its nav ancestors.
 */
public abstract class BSpace
  extends BNavContainer
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Make a space with its nav name and display text.
   */
  protected BSpace(String name, LexiconText lexText)
  {
    super(name, lexText);
  }

////////////////////////////////////////////////////////////////
// Mount
////////////////////////////////////////////////////////////////

  /**
   * Mount the space in a session of a host; called by the host.
   */
  public void mount(BHost host, BISession session)
  {
    // Values set here win over the nav ancestors in getHost and getSession.
    this.host = host;
    this.session = session;
  }

  /**
   * Get the host of the space: the one it is mounted in, else the
   * closest host among its nav ancestors; null if none.
   */
  public BHost getHost()
  {
    if (host != null) return host;
    // The walk stops at the nearest host, so an outer host is never returned.
    for (BINavNode n = getNavParent(); n != null; n = n.getNavParent())
      if (n instanceof BHost) return (BHost)n;
    return null;
  }

  /**
   * Get the session of the space: the one it is mounted in, else
   * the closest session among its nav ancestors; null if none.
   */
  public BISession getSession()
  {
    if (session != null) return session;
    for (BINavNode n = getNavParent(); n != null; n = n.getNavParent())
      if (n instanceof BISession) return (BISession)n;
    return null;
  }

////////////////////////////////////////////////////////////////
// Ords
////////////////////////////////////////////////////////////////

  /**
   * Get the ord of the space within its session.
   */
  public abstract BOrd getOrdInSession();

  /**
   * Get the ord of the space within its host: the session's ord in
   * the host followed by the space's ord in the session.
   */
  public BOrd getOrdInHost()
  {
    BOrd inSession = getOrdInSession();
    BISession s = getSession();
    // With no session, or a session that is itself the host, the ord in the session is already
    // relative to the host.
    if (s == null || s == getHost()) return inSession;
    BOrd sessionOrd = s.getNavOrd();
    if (sessionOrd == null) return inSession;
    OrdQuery[] q = sessionOrd.parse();
    int start = 0;
    // Everything up to and including the last host query is dropped. For queries [host, session],
    // start is 1, so only the session query is put before the space's ord.
    for (int i = 0; i < q.length; ++i)
      if (q[i].isHost()) start = i + 1;
    return BOrd.make(BOrd.make(q, start, q.length), inSession);
  }

  /**
   * Get the absolute ord of the space: the session's (or else the
   * host's) nav ord followed by the space's ord in the session.
   */
  public BOrd getAbsoluteOrd()
  {
    BOrd inSession = getOrdInSession();
    BINavNode s = getSession();
    // With no session, the host's nav ord serves as the base.
    if (s == null) s = getHost();
    BOrd base = (s == null) ? null : s.getNavOrd();
    // With no base, the result is only relative to the session.
    if (base == null) return inSession;
    return BOrd.make(base, inSession);
  }

  /**
   * The nav ord of a space is its absolute ord.
   */
  public BOrd getNavOrd()
  {
    return getAbsoluteOrd();
  }

////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////

  public void spy(SpyWriter out)
    throws Exception
  {
    super.spy(out);
    out.startProps();
    out.trTitle("Space", 2);
    out.prop("host", getHost());
    out.prop("session", getSession());
    out.prop("ordInSession", getOrdInSession());
    out.prop("absoluteOrd", getAbsoluteOrd());
    out.endProps();
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSpace.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private volatile BHost host;
  private volatile BISession session;
}
