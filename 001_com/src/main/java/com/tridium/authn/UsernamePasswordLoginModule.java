package com.tridium.authn;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.logging.Level;

import javax.baja.authn.AuthenticationUtil;
import javax.baja.security.BPasswordCache;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Class UsernamePasswordLoginModule is an implementation of the JAAS LoginModule class. It
 * is designed to authenticate usernames and passwords of users whose authenticator is a
 * BPasswordCache. If authentication is successful, the user (a BUser object) is added to
 * the Subject's principals on commit.
 *
 */
public class UsernamePasswordLoginModule
  implements LoginModule
{
  // class instance members

  private static BUserService userService =
    (BUserService)Sys.getService(BUserService.TYPE);

  private Subject subject;

  private CallbackHandler callbackHandler;

  /**
   * Stored but never read by this module.
   */
  private Map<String, ?> sharedState;

  private Map<String, ?> options;

  /**
   * Set only when the user exists, has a BPasswordCache authenticator and the password validates.
   */
  private boolean succeeded = false;
  private boolean commitSucceeded = false;

  private BUser user = null;

  // constructor

  /**
   * The constructor does nothing except serve as a public constructor.
   */
  public
  UsernamePasswordLoginModule()
  {
  }

  /**
   * Initialize this <code>LoginModule</code>. <p> This method is called by the
   * <code>LoginContext</code> <code>javax.security.auth.login.LoginContext</code>
   * after this <code>LoginModule</code> has been instantiated. The purpose of this method
   * is to initialize this <code>LoginModule</code> with the relevant information. If this
   * <code>LoginModule</code> does not understand any of the data stored in
   * <code>sharedState</code> or <code>options</code> parameters, they can be ignored. <p>
   *
   * @param subject         the <code>Subject</code> <code>javax.security.auth.Subject</code> to
   *                        be authenticated.  <p>
   * @param callbackHandler a <code>CallbackHandler</code>
   *                        <code>javax.security.auth.callback.CallbackHandler</code>
   *                        for communicating with the end user (prompting for
   *                        usernames and passwords, for example).  <p>
   * @param sharedState     shared <code>LoginModule</code> state.  <p>
   * @param options         options specified in the login {@code Configuration}
   *                        for this particular
   *                        <code>LoginModule</code>.
   * @see javax.security.auth.Subject
   * @see javax.security.auth.callback.CallbackHandler
   * @see javax.security.auth.spi.LoginModule
   */
  @Override
  public void
  initialize(
    Subject subject,
    CallbackHandler callbackHandler,
    Map<String, ?> sharedState,
    Map<String, ?> options)
  {
    this.subject = subject;
    this.callbackHandler = callbackHandler;
    this.sharedState = sharedState;
    this.options = options;
  }

  /**
   * Authenticate the user by prompting for a name/password and doing a lookup against a
   * matching BUser object. <p>
   * <p> This method prompts the user for a name and password and looks up the
   * corresponding BUser object using information provided by NameCallback and
   * PasswordCallback. If successful, the user is authenticated.
   * If the name/password does not match the BUser, this method will throw a
   * FailedLoginException.
   * <p>
   * <p> This method implements the <code>login</code> method of the
   * <code>javax.security.auth.spi.LoginModule</code> interface.
   *
   * @exception javax.security.auth.login.LoginException the login failed
   *
   * @see javax.security.auth.callback.CallbackHandler
   * @see javax.security.auth.callback.NameCallback
   * @see javax.security.auth.callback.PasswordCallback
   */
  @Override
  public boolean
  login()
    throws LoginException
  {
    String username;
    char[] plainCharPassword;
    String checkPassword;

    // a callback handler is required
    if (callbackHandler == null)
    {
      // A missing handler is reported as an error rather than as false, which would make the
      // LoginContext ignore this module.
      throw new LoginException("CallbackHandler cannot be null for username and password "
        + "login");
    }

    // look up username and password using callbacks.
    Callback[] callbacks = new Callback[2];
    callbacks[0] = new NameCallback("name");
    callbacks[1] = new PasswordCallback("password", false);

    // attempt to authenticate using callbacks
    try
    {
      callbackHandler.handle(callbacks);

      // store name of thing to authenticate against
      username = ((NameCallback)callbacks[0]).getName();

      // an empty name implies "abort"
      if (username.isEmpty())
      {
        // Returning false instead of throwing makes the LoginContext ignore this module for this
        // attempt.
        return false;
      }
      // retrieve password information
      char[] password = ((PasswordCallback)callbacks[1]).getPassword();
      // The password is copied before clearPassword, which would otherwise wipe the only copy.
      plainCharPassword = new char[password.length];
      System.arraycopy(password, 0, plainCharPassword, 0, password.length);

      // clear the callback's copy of the password
      ((PasswordCallback)callbacks[1]).clearPassword();
    }
    catch (UnsupportedCallbackException e)
    {
      final String msg = "Provided callback handler could not handle: " + e.getCallback().toString();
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

    // look up user with the user service
    user = userService.getUser(username);

    // check credentials
    if (user != null && (user.getAuthenticator() instanceof BPasswordCache)
      && (((BPasswordCache)user.getAuthenticator()).validate(new String(plainCharPassword))))
    {
      // authentication succeeded!
      succeeded = true;
      return true;
    }
    else
    { //tear down plainCharPassword aggressively, in case of data dump
      // Zeroing runs only on failure; after a successful login the copy in plainCharPassword is
      // not cleared.
      for (int i = 0; i < plainCharPassword.length; i++)
      {
        plainCharPassword[i] = 0;
      }
      checkPassword = null;

      // authentication failed -- clean out variables
      succeeded = false;
      plainCharPassword = null;
    }

    // if we made it here, authentication failed. Prepare to throw the appropriate exception.
    FailedLoginException e;
    // invalid username/password combination
    if (user != null)
    {
      e = new NiagaraFailedLoginException(user.getName(), "Login failed: Invalid username or password.");
    }
    // username/password combination was not provided
    else if (user != null && (user.getAuthenticator() instanceof BPasswordCache))
    {
      e = new FailedLoginException("Login failed: expected a username and password.");
    }
    else
    {
      e = new FailedLoginException("Login failed: Invalid username or password.");
    }

    // clean up the user object
    user = null;
    throw e;
  }

  /**
   * commit the authentication (second phase). <p> <p> This method is called if the
   * LoginContext's overall authentication succeeded (the relevant REQUIRED, REQUISITE,
   * SUFFICIENT and OPTIONAL LoginModules succeeded). <p> If this LoginModule's own
   * authentication attempt succeeded (the login method completed successfully) then this
   * method adds the BUser for the authenticated user to the Subject's principals. <p>
   *
   * @return true if this method succeeded, or false if this LoginModule's own login and/or
   * commit attempts failed, and LoginModule processing should be ignored.
   * @exception LoginException if the commit fails
   */
  @Override
  public boolean
  commit()
    throws LoginException
  {
    // cannot commit a non-existent login
    if (succeeded == false)
    {
      return false;
    }
    else
    {
      // The principal set of a Subject may need permission to change, so the add and the flag
      // update both run privileged.
      return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
      {
        @Override
        public Boolean
        run()
        {
          // add the user as a principal if it isn't already present
          if (subject.getPrincipals().contains(user) == false)
          {
            subject.getPrincipals().add(user);
          }

          // indicate success
          commitSucceeded = true;
          return true;
        }
      });
    }
  }

  /**
   * Abort the authentication (second phase). <p> <p> This method is called if the
   * LoginContext's overall authentication failed. (the relevant REQUIRED, REQUISITE,
   * SUFFICIENT and OPTIONAL LoginModules did not succeed). <p> If this LoginModule's own
   * authentication attempt succeeded (the login method completed successfully) and then
   * this LoginModule's commit method failed, then this method resets the login state.
   * If the commit method succeeded, this method calls the logout method.
   *
   * @return true if this method succeeded, or false if this LoginModule's own login and/or
   * commit attempts failed, and LoginModule processing should be ignored.
   * @exception LoginException if the abort fails
   */
  @Override
  public boolean
  abort()
    throws LoginException
  {
    // nothing to abort here
    if (succeeded == false)
    {
      return false;
    }

    // authentication succeeded, but the commit did not happen
    if (succeeded && (commitSucceeded == false))
    {
      // roll back the login authentication
      succeeded = false;
    }
    // the commit() method was called, so we need to clean up the Subject
    else
    {
      // Only reached when commit succeeded, so the principal it added has to come out.
      logout();
    }
    return true;
  }

  /**
   * Logout the user. <p> <p> This method removes the BUser that was added by the commit()
   * method. <p>
   *
   * @return true in all cases since this <code>LoginModule</code>
   * should not be ignored.
   * @exception LoginException if the logout fails
   */
  @Override
  public boolean
  logout()
    throws LoginException
  {
    // Runs privileged because it changes the subject's principals; it can be called repeatedly and
    // always returns true.
    return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
    {
      @Override
      public Boolean
      run()
      {
        // disconnect the user from the subject
        if (user != null)
        {
          subject.getPrincipals().remove(user);
        }

        // clear login
        succeeded = false;

        // clear commit
        commitSucceeded = false;

        // clear user reference
        user = null;

        return true;
      }
    });
  }
}
