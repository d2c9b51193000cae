package com.tridium.sys.station;

import com.tridium.authn.LoginFailureCause;
import com.tridium.session.NiagaraSession;
import com.tridium.session.SessionManager;

import java.util.HashMap;
import java.util.Map;

import javax.baja.user.BUser;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

/**
 * The session of a client, as a server that accepts connections makes it,
 * added to the SessionManager when it is made; and a callback handler that
 * answers a name and a password, for a login through a password scheme.
 */
public final class TestSession
  implements NiagaraSession
{
  /**
   * A new session, added to the SessionManager.
   */
  public TestSession()
  {
    SessionManager.addSession(this);
  }

  /**
   * A callback handler that answers the name and the password.
   */
  public static CallbackHandler login(String name, String password)
  {
    return callbacks ->
    {
      for (Callback c : callbacks)
      {
        if (c instanceof NameCallback) ((NameCallback)c).setName(name);
        if (c instanceof PasswordCallback) ((PasswordCallback)c).setPassword(password.toCharArray());
      }
    };
  }

  @Override public Map<String, String> getSessionInfo() { return new HashMap<>(); }
  @Override public String getRemoteHost() { return "127.0.0.1"; }
  @Override public long getCreationTime() { return created; }
  @Override public String getId() { return id; }
  @Override public String getSuperId() { return superId; }
  @Override public void setSuperId(String superId) { this.superId = superId; }
  @Override public void doSetAuthenticated(BUser user) { this.user = user; }
  @Override public void invalidate() { SessionManager.removeSession(this); }
  @Override public void invalidate(LoginFailureCause cause) { invalidate(); }
  @Override public String getAuditTarget() { return "test"; }

  /** The user that the session was authenticated as. */
  public BUser user;

  private final long created = System.currentTimeMillis();
  private final String id = SessionManager.generateSessionId(TestSession.class, 16);
  private String superId;
}
