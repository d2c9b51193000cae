package com.tridium.web;

import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Utilities to handling cookie
 *
 */
public class CookieUtil
{

////////////////////////////////////////////////////////////////
// Utility
////////////////////////////////////////////////////////////////

  /**
   * Find the cookie with the given name, comparing against the decoded
   * cookie name and returning a cookie with decoded value. This method
   * assumes cookie name and value have been
   * Application/x-www-form-urlencoded server-side.
   */
  public static Cookie getCookieFromName(HttpServletRequest req, String cname)
  {
    return getCookieFromName(req, cname, true);
  }

  public static Cookie getCookieFromName(HttpServletRequest req, String cname, boolean decode)
  {
    Cookie[] cookies = req.getCookies();
    // A request without cookies yields null rather than an empty search.
    if (cookies == null) return null;
    for(Cookie c : cookies)
    {
      String name = c.getName();
      try
      {
        // If the name cannot be decoded, the raw name is compared instead.
        if (decode) name = URLDecoder.decode(name, "UTF-8");
      }
      catch(Exception ignore) {}
      // The first cookie whose name matches is returned; later duplicates are ignored.
      if (cname.equals(name))
      {
        if (decode)
        {
          try
          {
            String value = c.getValue();
            value = URLDecoder.decode(value, "UTF-8");
            // A new cookie is built because the decoded value replaces the original; the other
            // attributes are copied across, and on a decode failure the raw cookie is returned.
            Cookie newCookie = new Cookie(name, value);
            newCookie.setMaxAge(c.getMaxAge());
            newCookie.setSecure(c.getSecure());
            newCookie.setHttpOnly(c.isHttpOnly());
            if (c.getDomain() != null) newCookie.setDomain(c.getDomain());
            if (c.getComment() != null) newCookie.setComment(c.getComment());
            if (c.getPath() != null) newCookie.setPath(c.getPath());
            return newCookie;
          }
          catch(Exception e)
          {
            // default to non-encoded cookie
            return c;
          }
        }
        return c;
      }
    }
    return null;
  }

  /**
   * Create a new javax.servlet.http.Cookie. Cookie name and value will
   * be encoded using Application/x-www-form-urlencoded. HttpOnly will
   * also be set to true.
   */
  public static Cookie createCookie(String cookieName, String cookieValue, int age)
  {
    return createCookie(cookieName, cookieValue, age, true);
  }

  /**
   * Create a new javax.servlet.http.Cookie. HttpOnly will
   * also be set to true.
   */
  public static Cookie createCookie(String cookieName, String cookieValue, int age, boolean encode)
  {
    Cookie cookie = null;
    if (encode)
    {
      try
      {
        // Name and value are form-encoded as UTF-8, e.g. "a b" becomes "a+b"; getCookieFromName
        // with decode true reverses this.
        cookie = new Cookie(URLEncoder.encode(cookieName, "UTF-8"), URLEncoder.encode(cookieValue, "UTF-8"));
      }
      catch(Exception e)
      {
        // fall back to no encoding
        cookie = new Cookie(cookieName, cookieValue);
      }
    }
    else
    {
      cookie = new Cookie(cookieName, cookieValue);
    }
    // Every created cookie is HttpOnly and scoped to "/", so it is sent for the whole site.
    cookie.setHttpOnly(true);
    cookie.setMaxAge(age);
    cookie.setPath("/");
    return cookie;
  }

  public static final String CNAME_USERID = "niagara_userid";
  public static final String CNAME_SESSIONID = "jsessionid";
  public static final String CNAME_SUPER_SESSION_ID = "super_session_id";
  public static final String CNAME_SSO_SCHEME = "niagara_sso_scheme";


}
