/*
 * JAAS login module that turns SAML authentication info, fetched through a SAMLCallback, into a
 * user principal. Calls follow the LoginModule cycle: initialize stores the subject and handler,
 * login resolves and checks the user, commit adds it to the subject's principals, and abort or
 * logout undo that. The succeeded and commitSucceeded flags and the user field carry state between
 * these calls.
 */
package com.tridium.saml.authnScheme;

import com.tridium.authn.NiagaraFailedLoginException;
import com.tridium.saml.rp.servlet.SAMLAuthenticationInfo;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.logging.Level;

import javax.baja.authn.AuthenticationUtil;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * This class is the LoginModule used by the SAML Authentication Scheme
 */
public final class SAMLLoginModule implements LoginModule {

  public void initialize(Subject subject,
                         CallbackHandler callbackHandler,
                         Map<String, ?> sharedState,
                         Map<String, ?> options)
  {
    this.subject = subject;
    this.callbackHandler = callbackHandler;
  }

  /////////////////////////////////////////////////////////////////
  // Login / Logout methods
  /////////////////////////////////////////////////////////////////

  public boolean login() throws LoginException  {

    // Without a handler the SAML info cannot be fetched, so login cannot go on.
    if (callbackHandler == null) {
      throw new LoginException("CallbackHandler cannot be null for username and password login");
    }
    else {
      Callback[] callbacks = new Callback[1];
      callbacks[0] = new SAMLCallback();

      SAMLAuthenticationInfo authenticationInfo;
      try {
        callbackHandler.handle(callbacks);
        SAMLCallback samlCallback = (SAMLCallback) callbacks[0];
        authenticationInfo = samlCallback.getAuthenticationInfo();
        // No session info means this module has nothing to check; returning false tells JAAS to
        // ignore it rather than fail.
        if (authenticationInfo == null) {
          return false;
        }
      } catch (UnsupportedCallbackException e) {
        // Both handler failures are logged at SEVERE and rethrown as a plain LoginException.
        String msg = "Provided callback handler could not handle: " + e.getCallback().toString();
        AuthenticationUtil.debug(Level.SEVERE, msg, e);
        throw new LoginException(msg);
      } catch (Exception e) {
        String msg = "Error handling callbacks:" + e.toString();
        AuthenticationUtil.debug(Level.SEVERE, msg, e);
        throw new LoginException(msg);
      }

      String username = authenticationInfo.getUsername();
      // Only the username from the SAML info is used, and the user must already exist in the user
      // service.
      user = getUserService().getUser(username);
      if (user == null || !getUserService().canLogin(user)) {
        FailedLoginException failedLoginException;
        // An unknown user gets a message that does not reveal whether the name exists, while a
        // user the service refuses gets one naming that user.
        if (user == null) {
          failedLoginException = new FailedLoginException("Login failed: Invalid username or password.");
        }
        else if (!getUserService().canLogin(user)) {
          failedLoginException = new  NiagaraFailedLoginException(user.getName(),
              Lexicon.make("saml").get("saml.exception.login.lockedOut"));
        }
        else {
          failedLoginException = new NiagaraFailedLoginException(user.getName(), "Login failed: Invalid username or password.");
        }

        // Cleared before throwing so that a later commit or logout cannot act on a rejected user.
        user = null;
        throw failedLoginException;
      }
    }

    succeeded = true;
    return true;
  }

  public boolean commit() throws LoginException {
    // make sure the login succeeded
    if (succeeded == false) {
      return false;
    }

    return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
      public Boolean run() {
        // We are committing so we will add the user to the subject.
        if (!subject.getPrincipals().contains(user)) {
          subject.getPrincipals().add(user);
        }

        commitSucceeded = true;
        return true;
      }
    });
  }

  public boolean abort() throws LoginException {
    // Before commit, abort only clears the login flag; after commit, it removes the principal
    // through logout.
    if (succeeded == false) {
      return false;
    }
    else if (commitSucceeded == false) {
      succeeded = false;
    }
    else {
      // our commit succeeded, so just logout
      logout();
    }

    return true;
  }

  public boolean logout() throws LoginException {
    return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
      public Boolean run() {
        // user is null after a failed or reset login, so nothing is removed in that case.
        if (user != null) {
          subject.getPrincipals().remove(user);
        }

        // Clean Up local state
        succeeded = false;
        commitSucceeded = false;
        user = null;

        return true;
      }
    });
  }

  /////////////////////////////////////////////////////////////////
  // Static helper methods
  /////////////////////////////////////////////////////////////////

  private static BUserService getUserService()
  {
    // Looked up on every call rather than cached.
    return (BUserService)Sys.getService(BUserService.TYPE);
  }

  private Subject subject;
  private CallbackHandler callbackHandler;
  private boolean succeeded = false;
  private boolean commitSucceeded = false;
  private BUser user = null;
}
