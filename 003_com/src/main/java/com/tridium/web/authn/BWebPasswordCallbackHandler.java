package com.tridium.web.authn;

import com.tridium.web.servlets.LoginSupport;

import java.io.IOException;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.authn.BWebCallbackHandler;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * BWebPasswordCallbackHandler answers a password login module with the user
 * name and the password that the login form posted ({@code j_username},
 * {@code j_password}); the name that the login began with, kept in the
 * session, comes first.
 */
@NiagaraType(agent = @AgentOn(types = { "baja:HTTPBasicAuthenticationScheme" }))
public class BWebPasswordCallbackHandler
  extends BWebCallbackHandler
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebPasswordCallbackHandler.class);

  @Override
  public int handleRequest(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    // The name kept in the session at prelogin wins, so the posted j_username is used only when
    // there is none.
    username = (String)request.getSession().getAttribute(LoginSupport.USERNAME_ATTR);
    if (username == null) username = request.getParameter(USERNAME_PARAM);
    String p = request.getParameter(PASSWORD_PARAM);
    // A missing password becomes an empty array, so the PasswordCallback is never given null.
    password = p == null ? new char[0] : p.toCharArray();
    return AUTHENTICATE;
  }

  @Override
  public String getUsername() { return username; }

  @Override
  public void handle(Callback[] callbacks)
    throws IOException, UnsupportedCallbackException
  {
    // Name and password callbacks are answered here. Any other callback goes to answer(), and a
    // refused one ends the whole handle.
    for (Callback c : callbacks)
    {
      if (c instanceof NameCallback) ((NameCallback)c).setName(username);
      else if (c instanceof PasswordCallback) ((PasswordCallback)c).setPassword(password);
      else answer(c);
    }
  }

  /**
   * Answer a callback other than the name and the password.
   */
  protected void answer(Callback c)
    throws IOException, UnsupportedCallbackException
  {
    // Subclasses override this for the extra callbacks of their module.
    throw new UnsupportedCallbackException(c);
  }

  /** The parameter of the user name. */
  public static final String USERNAME_PARAM = "j_username";
  /** The parameter of the password. */
  public static final String PASSWORD_PARAM = "j_password";

  // Both are set by handleRequest; handle() before it gives a null name and password.
  protected String username;
  protected char[] password;
}
