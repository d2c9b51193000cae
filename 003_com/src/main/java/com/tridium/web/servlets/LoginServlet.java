package com.tridium.web.servlets;

import com.tridium.authn.BAuthenticationService;
import com.tridium.web.CookieUtil;

import java.io.IOException;

import javax.baja.authn.BSSOAuthenticationScheme;
import javax.baja.sys.Sys;
import javax.baja.web.BLoginTemplate;
import javax.baja.web.BWebService;
import javax.baja.web.servlets.UnauthenticatedServlet;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Serves the login page, redirecting to the prelogin page or to an
 * SSO scheme when appropriate.
 */
public final class LoginServlet
  extends UnauthenticatedServlet
{

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    // Creates the session if absent so the attribute reads below never see a null session.
    HttpSession session = request.getSession();

    //check to see if the username Cookie is set
    LoginSupport.handleUsernameCookie(request, response);
    String userCookieName = "niagara_userid";
    Cookie cookie = CookieUtil.getCookieFromName(request, userCookieName);

    // Read after handleUsernameCookie, which may have copied the username from the cookie into the
    // session.
    String username = (String)request.getSession().getAttribute(LoginSupport.USERNAME_ATTR);

    BAuthenticationService service =
      (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
    boolean autoSSO = service.getSsoConfiguration().getAutoAttemptSingleSignOn();
    String originURI = (String)request.getSession().getAttribute(LoginSupport.ORIGIN_URI_ATTR);
    // A missing origin counts as a login URI, which disables auto SSO and sends a user without a
    // username to prelogin.
    boolean loginUri = LoginSupport.isLoginURI(originURI);
    boolean ignoreAutoSSO = service.getSsoConfiguration().getIgnoreAutoSSOIfUserCookiePresent();
    boolean failedAuth = false;
    String query = request.getQueryString();
    // A failed-auth marker stops auto SSO from redirecting straight back into the scheme that just
    // failed.
    if (query != null && query.contains("auth=fail"))
     failedAuth = true;


    //no username yet; go to the prelogin page
    if (username == null && (!autoSSO || loginUri))
    {
      response.sendRedirect("/prelogin"+ (query != null ? "?"+query : ""));
      return;
    }

    //
    // SSO REDIRECTS
    //

    //get the auto-redirect to sso option, if desired
    if (!failedAuth && autoSSO && !loginUri && (cookie == null || !ignoreAutoSSO))
    {
      // Auto SSO needs exactly one SSO scheme; with zero or several there is no scheme to pick, so
      // the request fails with 500.
      Object[] ssoSchemes = service.getSupportedSchemes().stream().
        filter(s -> s instanceof BSSOAuthenticationScheme).
        toArray();
      if (ssoSchemes.length != 1)
      {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Server configuration error. AutoSSO only permitted with one SSO scheme.");
        return;
      }

      // The chosen scheme is stored so the SSO callback can find which scheme started the login.
      session.setAttribute(LoginSupport.SSO_SCHEME_ATTR, ssoSchemes[0]);
      response.sendRedirect(((BSSOAuthenticationScheme)ssoSchemes[0]).getLoginRedirectURL());
      return;
    }

    //if SSOCookie found, attempt SSOLogin using the same scheme locally
    //handle SSO cookie, if exists, no other option
    if (LoginSupport.handleSSOCookie(request, response)) return;

    if (cookie != null)
    {
      BWebService webService = (BWebService)Sys.getService(BWebService.TYPE);
      // With remembering disabled the cookie is cleared and expired, so username becomes "" and
      // the template still renders.
      int cookieAge = 60 * 60 * 24 * 365; //one year
      if (!webService.getRememberUserIdCookie())
      {
        cookieAge = 0;
        cookie.setValue("");
      }
      cookie.setMaxAge(cookieAge);
      response.addCookie(cookie);

      username = cookie.getValue();
    }

    //
    // STANDARD LOGIN
    //

    //otherwise, do standard login template processing
    if (username != null)
    {
      response.setContentType("text/html; charset=utf-8");
      BLoginTemplate.getLoginTemplate().write(request, response);
      // Scheme and failure cause are cleared only after the template has rendered, so the page can
      // still read them.
      LoginSupport.cleanupSession(request);
    }
    else
    {
      // Keeps only the auth=fail marker from the original query.
      response.sendRedirect("/prelogin"+ (failedAuth ? "?auth=fail" : ""));
    }

  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    //handle sso scheme, if selected
    if (LoginSupport.handleSSOPost(request, response)) return;
  }

  private static final long serialVersionUID = -3841416385532920416L;

}
