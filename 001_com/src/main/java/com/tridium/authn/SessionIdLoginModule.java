package com.tridium.authn;

import com.tridium.session.NiagaraSession;
import com.tridium.session.SessionManager;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.logging.Level;

import javax.baja.authn.AuthenticationUtil;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * A JAAS-compatible {@link LoginModule} designed to authenticate an existing {@link
 * NiagaraSession} using its associated {@link SessionIdCallback}. If authentication is
 * successful the authenticated {@link BUser} is added to the principals of the
 * {@link Subject}.
 *
 */
public class SessionIdLoginModule
  implements LoginModule
{
  // class instance members

  private static BUserService userService =
    (BUserService)Sys.getService(BUserService.TYPE);

  /**
   * Set in initialize and used by commit and logout to add or remove the user principal; never
   * null-checked, so initialize must run first.
   */
  private Subject subject;

  private CallbackHandler callbackHandler;

  /**
   * True only after login found a user whose name matches the callback's username; commit does
   * nothing while it is false.
   */
  private boolean succeeded = false;
  /**
   * Lets abort tell a login that never reached the subject (just reset the flag) from one whose
   * principal must be removed through logout.
   */
  private boolean commitSucceeded = false;

  private BUser user = null;

  /**
   * Id read from the callback; login looks the user up by it and commit passes it back to
   * SessionManager with the session.
   */
  private String superSessionId;

  private NiagaraSession session;

  // constructor

  /**
   * The constructor does nothing except serve as a public constructor.
   */
  public
  SessionIdLoginModule()
  {
  }

  /**
   * Initialize this <code>LoginModule</code>. <p> This method is called by the
   * <code>LoginContext</code> <code>javax.security.auth.login.LoginContext</code>
   * after this <code>LoginModule</code> has been instantiated. The purpose of this method is
   * to initialize this <code>LoginModule</code> with the relevant information. If this
   * <code>LoginModule</code> does not understand any of the data stored in
   * <code>sharedState</code> or <code>options</code> parameters, they can be ignored. <p>
   *
   * @param subject         the <code>Subject</code> <code>javax.security.auth.Subject</code>
   *                        to be authenticated. <p>
   * @param callbackHandler a <code>CallbackHandler</code>
   *                        <code>javax.security.auth.callback.CallbackHandler</code> for
   *                        communicating with the end user (prompting for usernames and
   *                        passwords, for example). <p>
   * @param sharedState     shared <code>LoginModule</code> state. <p>
   * @param options         options specified in the login <code>Configuration</code> for
   *                        this particular <code>LoginModule</code>. <p>
   * @see javax.security.auth.Subject
   * @see javax.security.auth.callback.CallbackHandler
   * @see javax.security.auth.spi.LoginModule
   */
  @Override
  public void initialize(
    Subject subject,
    CallbackHandler callbackHandler,
    Map<String, ?> sharedState,
    Map<String, ?> options)
  {
    this.subject = subject;
    this.callbackHandler = callbackHandler;
  }

  /**
   * Authenticate the user by prompting for a NiagaraSession ID.
   * <p>
   * <p> This method prompts the user for a NiagaraSession ID and verifies it using a {@link
   * SessionIdCallback}.  If successful, the user is authenticated.
   * <p>
   * <p> This method implements the <code>login</code> method as specified by the
   * <code>LoginModule</code> interface.
   *
   * @exception LoginException an error occurred, problem authenticating, or
   * one of the specified callbacks is not supported
   */
  @Override
  public boolean
  login()
    throws LoginException
  {
    String username;

    // a callback handler is required
    if (callbackHandler == null)
    {
      // A missing handler is an error rather than a false return, so this module is never silently
      // ignored by the LoginContext.
      throw new LoginException("CallbackHandler cannot be null for sessionId login");
    }

    // The single SessionIdCallback supplies the session, its id and the claimed username all at
    // once.
    Callback[] callbacks = new Callback[1];
    callbacks[0] = new SessionIdCallback();

    try
    {
      callbackHandler.handle(callbacks);
      session = ((SessionIdCallback)callbacks[0]).getSession();
      superSessionId = ((SessionIdCallback)callbacks[0]).getSessionId();
      username = ((SessionIdCallback)callbacks[0]).getUsername();
    }
    catch (UnsupportedCallbackException e)
    {
      final String msg =
        "Provided callback handler could not handle: " + e.getCallback().toString();
      AuthenticationUtil.debug(Level.SEVERE, msg, e);
      throw new LoginException(msg);
    }
    // catching IO/Security and other exceptions
    catch (Exception e)
    {
      final String msg = "Error handling callbacks:" + e.toString();
      AuthenticationUtil.debug(Level.SEVERE, msg, e);
      throw new LoginException(msg);
    }

    // Runs privileged so the session lookup is not limited by the permissions of whatever code
    // started the login.
    user = AccessController.doPrivileged((PrivilegedAction<BUser>)() ->
      com.tridium.session.SessionManager.getAuthenticatedUserFromSession(
        superSessionId));

    // the session's user must match the supplied username
    if ((user != null) && user.getUsername().equals(username))
    {
      succeeded = true;
      return true;
    }
    // clean up user and prepare to throw login exception...

    FailedLoginException e;
    // A NiagaraFailedLoginException carrying the user's name is used only when the session
    // resolved to a user; both branches give the same message text.
    if (user != null)
    {
      e = new NiagaraFailedLoginException(user.getName(),
        "Login failed: Invalid username or password.");
    }
    else
    {
      e = new FailedLoginException("Login failed: Invalid username or password.");
    }

    // Cleared before throwing so a later logout or abort cannot remove a principal this failed
    // login never added.
    user = null;
    throw e;
  }

  /**
   * commit the authentication (second phase). <p>
   * <p> This method is called if the <code>LoginContext</code>
   * <code>javax.security.auth.login.LoginContext</code>'s overall authentication
   * succeeded (the relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL
   * <code>LoginModule</code>s <code>javax.security.auth.spi.LoginModules
   * </code> succeeded). <p>
   * <p> If this LoginModule's own authentication attempt succeeded (the login method
   * completed successfully) then this method changes the super session id of the
   * NiagaraSession and adds the BUser associated with the NiagaraSession to the
   * Subject's principals. <p>
   *
   * @return true if this method succeeded, or false if this LoginModule's own login and/or
   * commit attempts failed, and LoginModule processing should be ignored.
   * @exception javax.security.auth.login.LoginException if the commit fails.
   */
  @Override
  public boolean
  commit()
    throws LoginException
  {
    if (succeeded == false)
    {
      return false;
    }

    try
    {
      // The session id change comes before the principal is added, so a SecurityException here
      // leaves the subject untouched and commitSucceeded false.
      SessionManager.changeSuperSessionId(session, superSessionId);
    }
    catch (SecurityException e)
    {
      throw new LoginException("SessionId LoginModule commit failed. Cause is: " + e.toString());
    }

    // add the user as a principal if it isn't already present
    if (subject.getPrincipals().contains(user) == false)
    {
      // The principal set of a Subject may need permission to change, so the add runs privileged;
      // the contains check keeps a repeated commit from adding twice.
      AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
        subject.getPrincipals().add(user);
        return null;
      });
    }

    commitSucceeded = true;
    return true;
  }

  /**
   * Abort the authentication (second phase). <p>
   * <p> This method is called if the LoginContext's overall authentication failed. (the
   * relevant REQUIRED, REQUISITE, SUFFICIENT and OPTIONAL LoginModules did not succeed).
   * <p>
   * <p> If this LoginModule's own authentication attempt succeeded (the login method
   * completed successfully) and then this LoginModule's commit method failed, then this
   * method resets the login state. If the commit method succeeded, this method calls the
   * logout method. <p>
   *
   * @return true if this method succeeded, or false if this LoginModule's own login and/or
   * commit attempts failed, and LoginModule processing should be ignored.
   * @exception LoginException if the abort fails.
   */
  @Override
  public boolean
  abort()
    throws LoginException
  {
    if (succeeded == false)
    {
      return false;
    }
    else if (succeeded && (commitSucceeded == false))
    {
      // the login method succeeded, but the commit method failed
      succeeded = false;
    }
    else
    {
      // Reached only after a successful commit, so the principal added there has to be removed.
      logout();
    }

    return true;
  }

  /**
   * Logout the user. <p>
   * <p> This method removes the BUser that was added by the <code>commit</code> method.
   * <p>
   * <p>
   *
   * @return true in all cases since this <code>LoginModule</code> should not be ignored.
   * @exception javax.security.auth.login.LoginException if the logout fails.
   */
  @Override
  public boolean
  logout()
    throws LoginException
  {
    // remove principal if it's in the subject
    if (user != null)
    {
      // user is null after a failed login or an earlier logout, so logout can run more than once
      // without error.
      AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
        subject.getPrincipals().remove(user);
        return null;
      });
    }
    succeeded = false;
    commitSucceeded = false;
    user = null;
    return true;
  }
}
