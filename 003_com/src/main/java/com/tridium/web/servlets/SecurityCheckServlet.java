package com.tridium.web.servlets;

import com.tridium.authn.BAuthenticationService;
import com.tridium.authn.LoginFailureCause;
import com.tridium.session.SessionManager;
import com.tridium.user.BUserPasswordConfiguration;
import com.tridium.web.WebSession;
import com.tridium.web.authn.BHttpCallbackHandler;
import com.tridium.web.authn.BPasswordLoginForm;

import java.io.IOException;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.authn.BPasswordAuthenticationScheme;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BPassword;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;
import javax.baja.web.servlets.UnauthenticatedServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Serves "/j_security_check", where the login form posts to: the user's
 * authentication scheme (or the single sign-on scheme chosen before) gives
 * the callback handler that reads the request, and the authentication
 * service logs the browser's session in through the scheme with it (and the
 * session takes a new id). A login goes on to the page that the browser first asked for; a failed one goes
 * back to the login page with its cause.
 * <p>
 * A password scheme's user whose password must be reset at this login, or
 * expires within the scheme's warning period, goes back to the login page
 * first, which asks for a new password or whether to change it now; the
 * answer is posted here on the logged-in session.
 */
public final class SecurityCheckServlet
  extends UnauthenticatedServlet
{
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    // GET is handled as POST.
    doPost(request, response);
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    HttpSession http = request.getSession();
    BUser loggedIn = loggedInUser(request);
    // A logged-in session that must reset its password can only post a new one; nothing else here
    // is reached until the reset is done.
    if (loggedIn != null && Boolean.TRUE.equals(http.getAttribute(FORCE_RESET_ATTR)))
    {
      resetPassword(request, response, loggedIn);
      return;
    }
    // The expiry warning's answer. The attributes are removed first, so the warning is answered
    // once. "passwordReset=true" turns it into a forced reset, and anything else goes on.
    if (loggedIn != null && http.getAttribute(PASSWORD_EXPIRES_ATTR) != null)
    {
      http.removeAttribute(PASSWORD_EXPIRES_ATTR);
      http.removeAttribute(NETWORK_USER_ATTR);
      if ("true".equals(request.getParameter("passwordReset")))
      {
        http.setAttribute(FORCE_RESET_ATTR, Boolean.TRUE);
        response.sendRedirect("/login");
      }
      else proceed(request, response);
      return;
    }

    BUserService users = (BUserService)Sys.getService(BUserService.TYPE);
    // A single sign-on scheme chosen at prelogin takes the place of the user's own scheme.
    BAuthenticationScheme scheme = (BAuthenticationScheme)http.getAttribute(LoginSupport.SSO_SCHEME_ATTR);
    String username = (String)http.getAttribute(LoginSupport.USERNAME_ATTR);
    if (scheme == null)
    {
      // With neither a name nor a single sign-on scheme there is no one to log in, so the login
      // starts over.
      if (username == null)
      {
        response.sendRedirect("/prelogin");
        return;
      }
      scheme = users.getAuthenticationSchemeForUser(username);
    }

    BHttpCallbackHandler handler = scheme.getAgentOn(BHttpCallbackHandler.class);
    // A scheme with no HTTP callback handler cannot log in from a browser.
    if (handler == null)
    {
      fail(request, response, LoginFailureCause.LOGIN_INTERFACE_NOT_SUPPORTED);
      return;
    }
    // RESPONDED means the handler has already answered this request, so nothing more is written.
    if (handler.handleRequest(request, response) != BHttpCallbackHandler.AUTHENTICATE) return;
    // The handler's name wins over the session's, since a handler such as single sign-on can learn
    // the user only from the request.
    if (handler.getUsername() != null) username = handler.getUsername();

    BUser user;
    try
    {
      BAuthenticationService service = (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
      user = service.authenticate(WebSession.get(request, true), users.getUser(username), handler, scheme);
      // Only after authenticate returns: the session id from before the login stops being valid.
      request.changeSessionId();
    }
    catch (AuthenticationException e)
    {
      fail(request, response, e.getLoginFailureCause());
      return;
    }

    // The reset and expiry checks apply only to a password scheme whose user has a password
    // authenticator.
    if (scheme instanceof BPasswordAuthenticationScheme && user.getAuthenticator() instanceof BPasswordAuthenticator)
    {
      BUserPasswordConfiguration config = ((BPasswordAuthenticator)user.getAuthenticator()).getPasswordConfig();
      BAbsTime expiration = config.getExpiration();
      // A forced reset is checked before expiry. The user stays logged in with the flag, so the
      // next post goes to resetPassword.
      if (config.getForceResetAtNextLogin())
      {
        http.setAttribute(FORCE_RESET_ATTR, Boolean.TRUE);
        response.sendRedirect("/login");
        return;
      }
      // The warning is given when expiry falls within the warning period from now. With a 7-day
      // period, a password expiring in 3 days is warned of; a null expiration never is.
      if (!expiration.isNull() && expiration.isBefore(BAbsTime.now().add(
        ((BPasswordAuthenticationScheme)scheme).getGlobalPasswordConfiguration().getWarningPeriod())))
      {
        // Kept in ms for the login page's warning.
        http.setAttribute(PASSWORD_EXPIRES_ATTR, expiration.getMillis());
        http.setAttribute(NETWORK_USER_ATTR, user.getNetworkUser());
        response.sendRedirect("/login");
        return;
      }
    }
    proceed(request, response);
  }

  /**
   * Go on to the page that the browser first asked for, or home.
   */
  private static void proceed(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    HttpSession http = request.getSession();
    // Removed before the redirect, so the page that was first asked for is used only once.
    String origin = (String)http.getAttribute(LoginSupport.ORIGIN_URI_ATTR);
    http.removeAttribute(LoginSupport.ORIGIN_URI_ATTR);
    LoginSupport.cleanupSession(request);
    // An origin that is a login page goes home instead, so a finished login never lands on the
    // login again.
    response.sendRedirect(origin == null || LoginSupport.isLoginURI(origin) ? HOME : origin);
  }

  /**
   * Take the new password of the reset form for the logged-in user: a
   * password that is refused goes back to the login page with its message,
   * one that is taken is set, the reset is done, and the browser goes on.
   */
  private static void resetPassword(HttpServletRequest request, HttpServletResponse response, BUser user)
    throws IOException
  {
    // Network users cannot reset their password here.
    if (user.getNetworkUser())
    {
      fail(request, response, LoginFailureCause.ILLEGAL_NETWORK_USER_RESET);
      return;
    }
    HttpSession http = request.getSession();
    Lexicon lex = Lexicon.make("web", request.getLocale());
    BPasswordAuthenticationScheme scheme = (BPasswordAuthenticationScheme)user.getAuthenticationScheme();
    BPasswordAuthenticator authenticator = (BPasswordAuthenticator)user.getAuthenticator();
    String password = request.getParameter(BPasswordLoginForm.NEW_PASSWORD_PARAM);
    String error = null;
    try
    {
      // A missing new password counts as a mismatch.
      if (password == null || !password.equals(request.getParameter(BPasswordLoginForm.CONFIRM_PASSWORD_PARAM)))
        error = lex.get("login.password.mismatch");
      else
      {
        // A password the scheme refuses throws; its message becomes the error shown on the login
        // page.
        scheme.checkPassword(password);
        if (scheme.isDuplicatePassword(password, user)) error = lex.get("login.password.used");
      }
    }
    catch (Exception e)
    {
      error = e.getMessage();
    }
    if (error != null)
    {
      // The login page reads this message when it shows the reset form again.
      http.setAttribute("resetError", error);
      response.sendRedirect("/login");
      return;
    }

    // Set only after every check has passed. The force-reset flag is cleared after the new
    // password is set.
    authenticator.setPassword(BPassword.make(password));
    authenticator.getPasswordConfig().setForceResetAtNextLogin(false);
    http.removeAttribute(FORCE_RESET_ATTR);
    proceed(request, response);
  }

  /**
   * The user of the request's logged-in session, or null.
   */
  private static BUser loggedInUser(HttpServletRequest request)
  {
    WebSession session = WebSession.get(request, false);
    // A session counts as logged in only when its super id maps to an authenticated user.
    return session == null ? null : SessionManager.getAuthenticatedUserFromSession(session.getSuperId());
  }

  private static void fail(HttpServletRequest request, HttpServletResponse response, LoginFailureCause cause)
    throws IOException
  {
    HttpSession http = request.getSession();
    // A null cause is recorded as GENERIC, so the login page always has a cause to show.
    http.setAttribute(LoginSupport.LOGIN_FAILURE_CAUSE_ATTR, cause == null ? LoginFailureCause.GENERIC : cause);
    boolean sso = http.getAttribute(LoginSupport.SSO_SCHEME_ATTR) != null;
    // A single sign-on failure goes back to prelogin, where that scheme was chosen.
    response.sendRedirect(sso ? "/prelogin?auth=fail" : "/login?auth=fail");
  }

  /** Where a login goes when the browser asked for no page before. */
  public static final String HOME = "/ord?station:%7Cslot:/";

  /** The session attribute set while the user must reset the password. */
  public static final String FORCE_RESET_ATTR = "forceReset";
  /** The session attribute of a password's expiry (ms) that the login page warns of. */
  private static final String PASSWORD_EXPIRES_ATTR = "passwordExpires";
  /** The session attribute of whether the user whose password expires is a network user. */
  private static final String NETWORK_USER_ATTR = "networkUser";

  private static final long serialVersionUID = 1L;
}
