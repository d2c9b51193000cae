package com.tridium.web;

import com.tridium.authn.LoginFailureCause;
import com.tridium.session.NiagaraSession;
import com.tridium.session.SessionManager;

import java.util.HashMap;
import java.util.Map;

import javax.baja.user.BUser;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * WebSession is the station session of a browser: it lives in the browser's
 * HTTP session, is added to the SessionManager when it is made, and leaves it
 * when the HTTP session ends.
 */
public final class WebSession
  implements NiagaraSession, HttpSessionBindingListener
{
  private WebSession(HttpSession http, String remoteHost)
  {
    this.http = http;
    this.remoteHost = remoteHost;
    // The id is made here, once, and never changes.
    this.id = SessionManager.generateSessionId(WebSession.class, SessionManager.DEFAULT_SESS_ID_LEN);
  }

  /**
   * The station session of the request's HTTP session, made and added to the
   * SessionManager when create is true and it has none.
   */
  public static WebSession get(HttpServletRequest request, boolean create)
  {
    HttpSession http = request.getSession(create);
    if (http == null) return null;
    // Locked on the HTTP session, so two requests of one browser cannot both make and add a
    // station session.
    synchronized (http)
    {
      WebSession session = (WebSession)http.getAttribute(ATTRIBUTE);
      if (session == null && create)
      {
        session = new WebSession(http, request.getRemoteAddr());
        // Added to the SessionManager before it is stored in the HTTP session; from then on its
        // removal comes from valueUnbound.
        SessionManager.addSession(session);
        http.setAttribute(ATTRIBUTE, session);
      }
      return session;
    }
  }

////////////////////////////////////////////////////////////////
// NiagaraSession
////////////////////////////////////////////////////////////////

  @Override
  public Map<String, String> getSessionInfo()
  {
    Map<String, String> info = new HashMap<>();
    info.put("remoteHost", remoteHost);
    if (user != null) info.put("user", user.getUsername());
    return info;
  }

  @Override
  public String getRemoteHost() { return remoteHost; }

  @Override
  public long getCreationTime() { return created; }

  @Override
  public String getId() { return id; }

  @Override
  public String getSuperId() { return superId; }

  @Override
  public void setSuperId(String superId) { this.superId = superId; }

  @Override
  public void doSetAuthenticated(BUser authenticatedUser) { user = authenticatedUser; }

  /**
   * End the session with its HTTP session.
   */
  @Override
  public void invalidate()
  {
    try
    {
      // Ending the HTTP session unbinds its attributes, which calls valueUnbound and removes this
      // session from the SessionManager.
      http.invalidate();
    }
    catch (IllegalStateException e)
    {
      // the HTTP session has ended already
      SessionManager.removeSession(this);
    }
  }

  @Override
  public void invalidate(LoginFailureCause cause)
  {
    // The cause is recorded before ending the session, and only once a super id has been set.
    if (superId != null) SessionManager.putCloseCause(superId, cause);
    invalidate();
  }

  @Override
  public String getAuditTarget() { return "Web"; }

////////////////////////////////////////////////////////////////
// HttpSessionBindingListener
////////////////////////////////////////////////////////////////

  @Override
  public void valueUnbound(HttpSessionBindingEvent event)
  {
    SessionManager.removeSession(this);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /** The attribute of the HTTP session that holds its station session. */
  private static final String ATTRIBUTE = "webSession";

  private final HttpSession http;
  private final String remoteHost;
  private final String id;
  private final long created = System.currentTimeMillis();
  /**
   * Set and read by different request threads, hence volatile.
   */
  private volatile String superId;
  private volatile BUser user;
}
