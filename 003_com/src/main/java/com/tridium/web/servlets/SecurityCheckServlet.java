package com.tridium.web.servlets;

import com.tridium.authn.BAuthenticationService;
import com.tridium.authn.LoginFailureCause;
import com.tridium.web.WebSession;
import com.tridium.web.authn.BHttpCallbackHandler;

import java.io.IOException;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.Sys;
import javax.baja.user.BUserService;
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
 */
public final class SecurityCheckServlet
  extends UnauthenticatedServlet
{
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    doPost(request, response);
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    HttpSession http = request.getSession();
    BUserService users = (BUserService)Sys.getService(BUserService.TYPE);
    BAuthenticationScheme scheme = (BAuthenticationScheme)http.getAttribute(LoginSupport.SSO_SCHEME_ATTR);
    String username = (String)http.getAttribute(LoginSupport.USERNAME_ATTR);
    if (scheme == null)
    {
      if (username == null)
      {
        response.sendRedirect("/prelogin");
        return;
      }
      scheme = users.getAuthenticationSchemeForUser(username);
    }

    BHttpCallbackHandler handler = scheme.getAgentOn(BHttpCallbackHandler.class);
    if (handler == null)
    {
      fail(request, response, LoginFailureCause.LOGIN_INTERFACE_NOT_SUPPORTED);
      return;
    }
    if (handler.handleRequest(request, response) != BHttpCallbackHandler.AUTHENTICATE) return;
    if (handler.getUsername() != null) username = handler.getUsername();

    try
    {
      BAuthenticationService service = (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
      service.authenticate(WebSession.get(request, true), users.getUser(username), handler, scheme);
      request.changeSessionId();
    }
    catch (AuthenticationException e)
    {
      fail(request, response, e.getLoginFailureCause());
      return;
    }

    String origin = (String)http.getAttribute(LoginSupport.ORIGIN_URI_ATTR);
    http.removeAttribute(LoginSupport.ORIGIN_URI_ATTR);
    LoginSupport.cleanupSession(request);
    response.sendRedirect(origin == null || LoginSupport.isLoginURI(origin) ? HOME : origin);
  }

  private static void fail(HttpServletRequest request, HttpServletResponse response, LoginFailureCause cause)
    throws IOException
  {
    HttpSession http = request.getSession();
    http.setAttribute(LoginSupport.LOGIN_FAILURE_CAUSE_ATTR, cause == null ? LoginFailureCause.GENERIC : cause);
    boolean sso = http.getAttribute(LoginSupport.SSO_SCHEME_ATTR) != null;
    response.sendRedirect(sso ? "/prelogin?auth=fail" : "/login?auth=fail");
  }

  /** Where a login goes when the browser asked for no page before. */
  public static final String HOME = "/ord?station:%7Cslot:/";

  private static final long serialVersionUID = 1L;
}
