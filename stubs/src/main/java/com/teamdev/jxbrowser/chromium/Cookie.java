/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): a cookie of a browser context.
 */
package com.teamdev.jxbrowser.chromium;

import java.net.HttpCookie;

/** A cookie that a context keeps. */
public class Cookie
{
  Cookie(HttpCookie cookie)
  {
    this.cookie = cookie;
  }

  /** The name. */
  public String getName() { return cookie.getName(); }

  /** The value. */
  public String getValue() { return cookie.getValue(); }

  /** The domain, null for a host-only cookie. */
  public String getDomain() { return cookie.getDomain(); }

  /** The path. */
  public String getPath() { return cookie.getPath(); }

  /** Whether it is sent over secure connections only. */
  public boolean isSecure() { return cookie.getSecure(); }

  /** Whether scripts may not read it. */
  public boolean isHTTPOnly() { return cookie.isHttpOnly(); }

  /** Whether it ends with the session (it has no expiration time). */
  public boolean isSession() { return cookie.getMaxAge() < 0; }

  /** When it expires, in microseconds since the epoch; 0 for a session cookie. */
  public long getExpirationTime()
  {
    return isSession() ? 0 : (created + cookie.getMaxAge() * 1000) * 1000;
  }

  final HttpCookie cookie;
  private final long created = System.currentTimeMillis();
}
