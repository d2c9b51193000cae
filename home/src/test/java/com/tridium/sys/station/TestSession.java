package com.tridium.sys.station;

import com.tridium.authn.LoginFailureCause;
import com.tridium.session.NiagaraSession;
import com.tridium.session.SessionManager;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import javax.baja.user.BUser;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

/**
 * The session of a client, as a server that accepts connections makes it,
 * added to the SessionManager when it is made; a callback handler that
 * answers a name and a password, for a login through a password scheme;
 * and the requests of a web client to the demo station's web service.
 */
public final class TestSession
  implements NiagaraSession
{
  /**
   * A new session, added to the SessionManager.
   */
  public TestSession()
  {
    // Construction registers the session, as an accepting server would. invalidate removes it.
    SessionManager.addSession(this);
  }

  /**
   * A callback handler that answers the name and the password.
   */
  public static CallbackHandler login(String name, String password)
  {
    // The handler fills every name and password callback it is given and ignores any other kind.
    return callbacks ->
    {
      for (Callback c : callbacks)
      {
        if (c instanceof NameCallback) ((NameCallback)c).setName(name);
        if (c instanceof PasswordCallback) ((PasswordCallback)c).setPassword(password.toCharArray());
      }
    };
  }

  /** A web client that keeps its cookies. */
  public static HttpClient client()
  {
    // The cookie manager carries the session cookie from one login step to the next.
    return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
  }

  /**
   * Log the user in through the login pages with the password: the answer
   * of the login form's post.
   */
  public static HttpResponse<String> login(HttpClient c, String name, String password)
    throws Exception
  {
    get(c, "/login");
    // The login takes three steps on one client: the login page, the user name, then the password.
    // The answer of the last step is returned.
    post(c, "/prelogin", "j_username=" + name);
    return post(c, "/j_security_check", "j_password=" + password);
  }

  /** GET the path of the web service. */
  public static HttpResponse<String> get(HttpClient c, String path)
    throws Exception
  {
    return c.send(HttpRequest.newBuilder(uri(path)).build(), HttpResponse.BodyHandlers.ofString());
  }

  /** POST the form to the path of the web service. */
  public static HttpResponse<String> post(HttpClient c, String path, String form)
    throws Exception
  {
    return c.send(HttpRequest.newBuilder(uri(path))
      .header("Content-Type", "application/x-www-form-urlencoded")
      .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
  }

  /** The address of the path on the web service of the demo station. */
  public static URI uri(String path)
  {
    // The demo station's web service is reached on loopback at TestStation.webPort.
    return URI.create("http://127.0.0.1:" + TestStation.webPort + path);
  }

  /**
   * A new map is returned on every call, so changes a caller makes to it are not kept.
   */
  @Override public Map<String, String> getSessionInfo() { return new HashMap<>(); }
  @Override public String getRemoteHost() { return "127.0.0.1"; }
  @Override public long getCreationTime() { return created; }
  @Override public String getId() { return id; }
  @Override public String getSuperId() { return superId; }
  @Override public void setSuperId(String superId) { this.superId = superId; }
  @Override public void doSetAuthenticated(BUser user) { this.user = user; }
  @Override public void invalidate() { SessionManager.removeSession(this); }
  /**
   * Every failure cause invalidates the session the same way.
   */
  @Override public void invalidate(LoginFailureCause cause) { invalidate(); }
  /**
   * "test" is the target of this session's login audit records.
   */
  @Override public String getAuditTarget() { return "test"; }

  /** The user that the session was authenticated as. */
  public BUser user;

  private final long created = System.currentTimeMillis();
  private final String id = SessionManager.generateSessionId(TestSession.class, 16);
  private String superId;
}
