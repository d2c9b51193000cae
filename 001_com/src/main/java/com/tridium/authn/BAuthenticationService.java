package com.tridium.authn;

import com.tridium.session.NiagaraSession;
import com.tridium.session.NiagaraSuperSession;
import com.tridium.session.SessionManager;
import com.tridium.session.SuperSessionPrincipal;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.baja.authn.AuthenticationUtil;
import javax.baja.authn.BAuthenticationScheme;
import javax.baja.authn.BSSOAuthenticationScheme;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.AuditEvent;
import javax.baja.security.Auditor;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BIRestrictedComponent;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;

/**
 * The Authentication Service acts as an entry point of sorts between
 * the different authentication components and a users login session.
 *
 * It also serves as the point of entry for the {@link BAuthenticationScheme} components via
 * its {@link #getAuthenticationSchemes() store} and {@link #getSupportedSchemes() accessor}
 * methods.
 *
 * It also provides a {@link #getAuthenticationScheme(String) method}
 * to access the authentication schemes by scheme name when calling the
 * {@link #authenticate(com.tridium.session.NiagaraSession, javax.baja.user.BUser, javax.security.auth.callback.CallbackHandler, BAuthenticationScheme) authenticate method}
 *
 */
@NiagaraType
@NiagaraProperties(
{
  @NiagaraProperty(
     name = "authenticationSchemes",
     type = "BAuthenticationSchemeFolder",
     defaultValue = "new BAuthenticationSchemeFolder()"
  ),
  @NiagaraProperty(
    name = "ssoConfiguration",
    type = "BSSOConfiguration",
    defaultValue = "new BSSOConfiguration()"
    ),
  @NiagaraProperty(
    name = "debug",
    type = "boolean",
    defaultValue = "false",
    flags = 4
  )
})
public final class BAuthenticationService extends BComponent implements BIService, BIRestrictedComponent
{

  public BAuthenticationSchemeFolder getAuthenticationSchemes() { return (BAuthenticationSchemeFolder)get(authenticationSchemes); }
  public void setAuthenticationSchemes(BAuthenticationSchemeFolder l) { set(authenticationSchemes, l, null); }
  /**
   * Slot for the <code>authenticationSchemes</code> property.
   */
  public static final Property authenticationSchemes = newProperty(0, new BAuthenticationSchemeFolder(), null);


  public BSSOConfiguration getSsoConfiguration() { return (BSSOConfiguration)get(ssoConfiguration); }
  public void setSsoConfiguration(BSSOConfiguration l) { set(ssoConfiguration, l, null); }
  /**
   * Slot for the <code>ssoConfiguration</code> property.
   */
  public static final Property ssoConfiguration = newProperty(0, new BSSOConfiguration(), null);


  public boolean getDebug() { return getBoolean(debug); }
  public void setDebug(boolean b) { setBoolean(debug, b, null); }

  /**
   * Slot for the <code>debug</code> property.
   */
  public static final Property debug = newProperty(4, false, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAuthenticationService.class);

  /////////////////////////////////////////////////////////
  // Construction
  /////////////////////////////////////////////////////////
  public BAuthenticationService()
  {
    // add the platform authentication schemes
    getAuthenticationSchemes().add("DigestScheme", new BDigestAuthenticationScheme());
    // The default folder always holds these two schemes. Since the folder refuses removal of its
    // last scheme, at least one of them, or a replacement, stays present.
    getAuthenticationSchemes().add("AXDigestScheme", new BLegacyDigestAuthenticationScheme());
  }

  private static Type[] serviceTypes = { BAuthenticationService.TYPE };

  /**
   * Returns all available service types for this class.
   */
  @Override
  public Type[] getServiceTypes() { return serviceTypes; }

  // Logs a warning when debug is enabled, then syncs the SSO flag with the schemes loaded at
  // startup.
  @Override
  public void serviceStarted() throws Exception
  {
    if (getDebug())
    {
      AuthenticationUtil.debug(Level.WARNING, "DEBUG mode is enabled. This should only be used for troubleshooting " +
                                              "and should be turned off as soon as possible", null);
    }

    setAutoSSO();
  }

  @Override
  public void serviceStopped() throws Exception { }

  ///////////////////////////////////////////////////////////////////////////////////////////
  // Security
  ///////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public final void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    // Only a super user context may place this service, and only under a permitted parent.
    BIRestrictedComponent.checkContextForSuperUser(this, cx);
    BIRestrictedComponent.checkParentForRestrictedComponent(parent, this);
  }

  ///////////////////////////////////////////////////////////////////////////////////////////
  // Authentication
  ///////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Tries to authenticate a user using the given session, user, callback handler and authentication scheme.
   *
   * @param session The current session.
   * @param user The user whose authentication scheme is used when no scheme is given.
   * @param cb The CallbackHandler passed to the login of the scheme.
   * @param scheme The authentication scheme to use, or null.
   *
   * @exception AuthenticationException if the login fails.
   */
  public BUser authenticate(NiagaraSession session,
                            BUser user,
                            CallbackHandler cb,
                            BAuthenticationScheme scheme)
  throws AuthenticationException
  {

    final BUserService service = (BUserService)Sys.getService(BUserService.TYPE);

    final BAuthenticationScheme atthNScheme;

    // Legacy connections always use a new legacy digest scheme and ignore both the given scheme
    // and the user's configured scheme. After that an explicit scheme wins, and otherwise the user
    // service chooses the scheme for the user.
    if (session.isLegacyConnection())
    {
      atthNScheme = new BLegacyDigestAuthenticationScheme(); // legacy
    }
    else if (scheme != null)
    {
      atthNScheme = scheme;
    }
    else
    {
      atthNScheme = service.getAuthenticationSchemeForUser(user);
    }

    // When the super session is already authenticated, its user is returned without a new login
    // and without a login attempt being recorded.
    if (SessionManager.isAuthenticated(session.getSuperId()))
    {
      return AccessController.doPrivileged((PrivilegedAction<BUser>) () -> SessionManager.getAuthenticatedUserFromSession(session.getSuperId()));
    }

    try
    {
      LoginContext loginContext = atthNScheme.login(cb);
      BUser res = null;
      final Subject subject = loginContext.getSubject();

      if (subject != null)
      {
        Set<BUser> userPrincipals = subject.getPrincipals(BUser.class);

        if (!userPrincipals.isEmpty())
        {
          // Takes the first non-null BUser principal. If the subject holds several, the iteration
          // order of the set decides which one is used.
          for (Iterator<BUser> iter = userPrincipals.iterator(); iter.hasNext(); )
          {
            BUser usr = iter.next();
            if (usr != null)
            {
              res = usr;
              break;
            }
          }
        }

        if (res != null)
        {
          final NiagaraSuperSession superSession = SessionManager.getNiagaraSuperSession(session);
          if (superSession != null)
          {
            // Any SuperSessionPrincipal already on the subject is treated as invalid and removed,
            // so exactly one principal for the current super session is left. This must happen
            // before setReadOnly below, because a read-only subject rejects changes to its
            // principals.
            AccessController.doPrivileged((PrivilegedAction<Object>) () ->
            {
              Set<SuperSessionPrincipal> currentSessionPrincipal = subject.getPrincipals(SuperSessionPrincipal.class);
              if (!currentSessionPrincipal.isEmpty())
              {
                AuthenticationUtil.debug(Level.SEVERE, "an invalid super session principal was found with the " +
                                                       "subject and is being removed", null);
                for (Iterator<SuperSessionPrincipal> iter = currentSessionPrincipal.iterator(); iter.hasNext(); )
                {
                  SuperSessionPrincipal nextPrincipal = iter.next();
                  subject.getPrincipals().remove(nextPrincipal);
                }
              }
              subject.getPrincipals().add(new SuperSessionPrincipal(superSession));
              return null;
            });
          }
        }

        // The subject is frozen whether or not a user was found.
        AccessController.doPrivileged((PrivilegedAction<Object>) () ->
        {
          subject.setReadOnly();
          return null;
        });
      }

      // A login that returns no user is logged and failed here, so the session is not marked
      // authenticated. The login module is still expected to throw instead.
      if (res == null)
      {
        String errorStr = "Authentication failed for scheme <" + atthNScheme.getSchemeName() +
                          ">, but" + "the corresponding LoginModule did not throw a FailedLoginException. " +
                          "Failed LoginModule logins must *always* throw a FailedLoginException.";
        AuthenticationUtil.debug(Level.SEVERE, errorStr, null);
        throw new AuthenticationException("Login Failed");
      }

      AccessController.doPrivileged((PrivilegedAction<Object>) () ->
      {
        session.setAuthenticated(subject);
        return null;
      });

      processLoginAttempt(true, res, session);
      return res;
    }
    catch (NiagaraFailedLoginException ex)
    {
      //This is the typical exception case - the login attempt has failed.
      //log the incident and throw an exception
      BUser userObj = service.getUser(ex.getUsername());

      // The failed attempt is recorded only when the username from the exception matches a known
      // user. Lockout is then checked after that record, so the failure that reaches the limit is
      // already reported as USER_LOCKOUT.
      if (userObj != null)
      {
        processLoginAttempt(false, userObj, session);
      }

      if (userObj != null && !service.canLogin(userObj))
      {
        AuthenticationUtil.debug(Level.WARNING, "Authentication failed due to User Lockout. Cause is: ", ex);
        AuthenticationException e = new AuthenticationException("User Lockout", ex, null);
        e.setLoginFailureCause(LoginFailureCause.USER_LOCKOUT);
        throw e;
      }
      else
      {
        AuthenticationUtil.debug(Level.WARNING, "Authentication failed due to invalid user credentials. Cause is: ",
                                 ex);
        throw new AuthenticationException("Login Failed", ex, null);
      }

    }
    catch (Exception ex)
    {
      //Any other failure: log it and fail the login
      AuthenticationUtil.debug(Level.SEVERE, "Authentication failed. Cause is: ", ex);
      // Every other exception, including a missing login configuration, becomes a generic login
      // failure without a failure cause.
      throw new AuthenticationException("Login Failed", ex, null);
    }
  }

  /**
   * Returns a list of all the supported AuthenticationSchemes available to this host.
   * @return A list of all the supported AuthenticationSchemes available to this host.
   *         However be aware that each scheme may not be configured, so scheme
   *         configuration and validation (via {@link BAuthenticationScheme#isConfigured} checks
   *         will still need to be performed.
   */
  public List<BAuthenticationScheme> getSupportedSchemes()
  {
    return getAuthenticationSchemes().getAuthenticationSchemes();
  }

  /**
   * Returns a list of all the remotely supported AuthenticationSchemes available to this host.
   * @return a list of all the remotely supported AuthenticationSchemes available to this host.
   *         This excludes any schemes that do not support remote users.
   */
  public List<BAuthenticationScheme> getRemoteSchemes()
  {
    // Keeps only the schemes whose supportsRemoteUsers returns true.
    return getSupportedSchemes().stream().filter(BAuthenticationScheme::supportsRemoteUsers).collect(Collectors.toList());
  }

  /**
   * Returns the BAuthenticationScheme stored under the supplied name.
   * @param schemeName the name of the scheme whose matching scheme will be returned.
   * @throws AuthenticationException if no scheme is found under that name.
   */
  public BAuthenticationScheme getAuthenticationScheme(String schemeName)
  {
    // Looks the name up as a child slot of the scheme folder, not by the getSchemeName value.
    BValue scheme = getAuthenticationSchemes().get(schemeName);
    if (scheme != null && scheme.getType().is(BAuthenticationScheme.TYPE))
    {
      return (BAuthenticationScheme)scheme;
    }
    else
    {
      throw new AuthenticationException("No BAuthenticationScheme corresponding "
                                        + "to name <" + schemeName + "> found.");
    }
  }

  /**
   * Examine the number of SSO schemes. If there is exactly one, clear the flag on the
   * autoAttemptSingleSignOn property of the sso config; otherwise turn that property
   * off and set the flag.
   */
  void setAutoSSO()
  {
    // With exactly one SSO scheme, bit 1 is cleared from the property flags so automatic SSO can
    // be configured. With zero or several schemes the property is forced off and bit 1 is set. For
    // example, flags 3 become 2 when a single scheme exists.
    BAuthenticationScheme[] ssoSchemes = getAuthenticationSchemes().getChildren(BSSOAuthenticationScheme.class);
    Property pro = BSSOConfiguration.autoAttemptSingleSignOn;
    if (ssoSchemes.length == 1)
    {
      getSsoConfiguration().setFlags(pro, getSsoConfiguration().getFlags(pro) &~ 1);
    }
    else // not exactly one SSO scheme
    {
      getSsoConfiguration().setAutoAttemptSingleSignOn(false);
      getSsoConfiguration().setFlags(pro, getSsoConfiguration().getFlags(pro) | Flags.READONLY);
    }
  }

  // Updates the user's login success or failure state through the user service, then writes the
  // audit entry.
  private void processLoginAttempt(boolean success, BUser user, NiagaraSession niagaraSession)
  {
    BUserService service = (BUserService)Sys.getService(BUserService.TYPE);

    if (success)
    {
      user.authenticateOk(service);
    }
    else
    {
      user.authenticateFailed(service);
    }

    auditLoginAttempt(success, user, niagaraSession);
  }

  // Auditing errors are caught and printed so that a failing auditor cannot change the login
  // result.
  private void auditLoginAttempt(boolean success, BUser origUser, NiagaraSession niagaraSession)
  {
    //Without a session there is nothing to audit.
    if (niagaraSession == null)
    {
      return;
    }

    try
    {
      Auditor auditor = Sys.getAuditor();
      if (auditor != null)
      {
        AuditEvent auditEvent = niagaraSession.makeAuditEvent(success ? "Login" : "Login Failure", origUser);
        if (auditEvent != null)
        {
          auditor.audit(auditEvent);
        }
      }
    }
    catch (Throwable ex)
    {
      ex.printStackTrace();
    }
  }

  ////////////////////////////////////////////////////////////////
  // Icon
  ////////////////////////////////////////////////////////////////

  @Override
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("navOnly/authenticationService.png");
}
