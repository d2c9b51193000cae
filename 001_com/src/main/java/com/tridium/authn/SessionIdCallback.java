package com.tridium.authn;

import com.tridium.session.NiagaraSession;

import javax.security.auth.callback.Callback;

/**
 * A JAAS callback by which {@link SessionIdLoginModule} asks the callback handler for the
 * session to authenticate: the session itself, the id of the super session it claims, and the
 * name of the user it claims to be.
 */
public class SessionIdCallback
  implements Callback
{
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * The session to authenticate, as set by the callback handler.
   */
  public NiagaraSession getSession() { return session; }

  /**
   * Set the session to authenticate.
   */
  public void setSession(NiagaraSession session) { this.session = session; }

  /**
   * The super session id the session claims, as set by the callback handler.
   */
  public String getSessionId() { return sessionId; }

  /**
   * Set the super session id the session claims.
   */
  public void setSessionId(String sessionId) { this.sessionId = sessionId; }

  /**
   * The name of the user the session claims to be, as set by the callback handler.
   */
  public String getUsername() { return username; }

  /**
   * Set the name of the user the session claims to be.
   */
  public void setUsername(String username) { this.username = username; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private NiagaraSession session;
  /**
   * Each of the three values stays null until the callback handler sets it. This callback only
   * carries the claimed super session id and user name; it does not check them against the
   * session.
   */
  private String sessionId;
  private String username;
}
