/*
 * Static helpers for the login servlets that turn session attributes, request parameters and
 * cookies into redirects. handleSSOPost and handleSSOCookie both resolve a scheme name through the
 * authentication service. When it is an SSO scheme, they store it under the ssoScheme session
 * attribute and redirect to its login URL; cleanupSession later removes that attribute and the
 * failure cause. A true result means a redirect was already sent and the caller must stop. The
 * attribute-name constants are the shared keys between these helpers and the servlets.
 */
package com.tridium.web.servlets;

import com.tridium.authn.BAuthenticationService;
import com.tridium.authn.BSSOConfiguration;
import com.tridium.authn.LoginFailureCause;
import com.tridium.web.CookieUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.authn.BSSOAuthenticationScheme;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;
import javax.baja.web.BWebService;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helper class for the login servlets.
 */
public class LoginSupport
{
  /**
   * Handle SSO scheme selection, if necessary.
   */
  static boolean handleSSOPost(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    Lexicon lex = Lexicon.make("web");

    String ssoSchemeName = request.getParameter(SSO_LOGIN_ATTR);
    // No ssoLogin parameter means no scheme was chosen, so the method falls through to return
    // false and the caller carries on.
    if (ssoSchemeName != null)
    {
      //is it an SSO scheme? fail otherwise
      BAuthenticationService service =
        (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
      BAuthenticationScheme ssoScheme = service.getAuthenticationScheme(ssoSchemeName);

      BSSOConfiguration ssoConfiguration = service.getSsoConfiguration();
      if (ssoScheme instanceof BSSOAuthenticationScheme)
      {
        //remember the scheme choice if requested to remove UI for auto select
        String autoSSOCookieName = "niagara_sso_scheme";
        String ssoRememberOption = request.getParameter("ssoRememberOption");
        // Only the exact string "true" remembers the choice; any other value, including "TRUE" or
        // an absent parameter, takes the clearing branch.
        if (ssoRememberOption != null && ssoRememberOption.equals("true"))
        {
          Cookie cookie = CookieUtil.createCookie(autoSSOCookieName, ssoSchemeName,
            60 * 60 * 24 * 365); //one year
          cookie.setDomain(ssoConfiguration.getRememberMyChoiceDomain());
          response.addCookie(cookie);
        }
        else
        {
          // The cookie is expired only if the browser sent one; max age 0 tells the browser to
          // delete it, and the domain is set to the same configured value used when creating it so
          // the deletion matches that cookie.
          if (CookieUtil.getCookieFromName(request, autoSSOCookieName) != null)
          {
            Cookie cookie = CookieUtil.createCookie(autoSSOCookieName, "", 0);
            cookie.setDomain(ssoConfiguration.getRememberMyChoiceDomain());
            response.addCookie(cookie);
          }
        }

        // The chosen scheme is kept in the session until cleanupSession removes it.
        request.getSession().setAttribute(SSO_SCHEME_ATTR, ssoScheme);
        response.sendRedirect(((BSSOAuthenticationScheme)ssoScheme).getLoginRedirectURL());
        return true;
      }
      else
      {
        //selected scheme for login is not a configured SSO scheme
        log.warning(lex.get("login.failed.invalidAuthnScheme"));
        // A name that is unknown to the service or not an SSO scheme sends the user back to
        // prelogin with a generic failure cause.
        request.getSession().setAttribute(LOGIN_FAILURE_CAUSE_ATTR,
          LoginFailureCause.GENERIC);
        response.sendRedirect("/prelogin");
        return true;
      }
    }
    return false;
  }

  /**
   * If there is an SSO cookie, make sure it is valid,
   * and use it to redirect to appropriate scheme.
   */
  static boolean handleSSOCookie(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    //cookie check
    String query = request.getQueryString();
    Cookie ssoCookie = CookieUtil.getCookieFromName(request, "niagara_sso_scheme");
    // An auth=fail query disables the remembered scheme, so a failed SSO attempt is not redirected
    // straight back into the same scheme.
    if (ssoCookie != null && (query == null || !query.contains("auth=fail")))
    {
      BAuthenticationService service =
        (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);

      try
      {
        //if ssoScheme is not found, AuthenticationException will be thrown
        BAuthenticationScheme ssoScheme = service.
          getAuthenticationScheme(ssoCookie.getValue());
        // A cookie naming a scheme that exists but is not SSO is left in place and the method
        // returns false.
        if (ssoScheme instanceof BSSOAuthenticationScheme)
        {
          //is this a login URI? then we aren't logging in anytime soon; ignore cookie
          String originURI = (String)request.getSession().getAttribute(ORIGIN_URI_ATTR);
          // A null origin also counts as a login URI here, so the cookie is ignored when no origin
          // was recorded.
          if (isLoginURI(originURI))
            return false;

          request.getSession().setAttribute(SSO_SCHEME_ATTR, ssoScheme);
          response.sendRedirect(((BSSOAuthenticationScheme)ssoScheme).getLoginRedirectURL());
          return true;
        }
      }
      catch (AuthenticationException e)
      {
        //invalidcookie
        request.getSession().setAttribute(LOGIN_FAILURE_CAUSE_ATTR, LoginFailureCause.INVALID_SSO_SCHEME);
        // The redirect target carries auth=fail, which stops this method acting on the same cookie
        // on the next request; /login is used only when a username is already known.
        String username = (String)request.getSession().getAttribute(LoginSupport.USERNAME_ATTR);
        if (username != null)
          response.sendRedirect("/login?auth=fail");
        else
          response.sendRedirect("/prelogin?auth=fail");
        return true;
      }

    }
    return false;
  }

  static boolean isLoginURI(String uri)
  {
    // Paths are compared exactly: null and "/login" give true, while "/login/" or "/login?x=1"
    // give false.
    return uri == null || loginURIs.contains(uri);
  }

  static void cleanupSession(HttpServletRequest request)
  {
    request.getSession().removeAttribute(SSO_SCHEME_ATTR);
    request.getSession().removeAttribute(LOGIN_FAILURE_CAUSE_ATTR);
  }

  public static void handleUsernameCookie(HttpServletRequest request, HttpServletResponse response)
  {
    //take the username from the username cookie if the session has none
    if (request.getSession().getAttribute(USERNAME_ATTR) == null)
    {
      String userCookieName = "niagara_userid";
      Cookie cookie = CookieUtil.getCookieFromName(request, userCookieName);
      if (cookie != null)
      {
        // The cookie value goes into the session before the remember setting is checked, so the
        // username is kept for this session even when the cookie is then deleted.
        request.getSession().setAttribute(USERNAME_ATTR, cookie.getValue());

        BWebService webService = (BWebService)Sys.getService(BWebService.TYPE);
        // With remembering turned off the cookie is sent back with max age 0 and an empty value,
        // so the browser drops it.
        if (!webService.getRememberUserIdCookie())
        {
          cookie.setMaxAge(0);
          cookie.setValue("");
        }
        else
        {
          //one year expiration
          cookie.setMaxAge(60 * 60 * 24 * 365);
        }
        response.addCookie(cookie);
      }
    }
  }

  static Logger log = Logger.getLogger("web.login");

  ///
  /// GENERAL
  ///
  public static final String ORIGIN_URI_ATTR = "originURI";
  public static final String SSO_SCHEME_ATTR = "ssoScheme";
  public static final String SSO_LOGIN_ATTR = "ssoLogin";
  public static final String USERNAME_ATTR = "username";
  public static final String LOGIN_FAILURE_CAUSE_ATTR = "loginFailureCause";

  /**
   * Exact paths treated as login pages by isLoginURI.
   */
  public static final Set<String> loginURIs = new HashSet<>();
  static
  {
    loginURIs.add("/login");
    loginURIs.add("/prelogin");
  }

}
