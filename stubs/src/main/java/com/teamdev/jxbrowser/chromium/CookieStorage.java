/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the cookies of a browser context.
 */
package com.teamdev.jxbrowser.chromium;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** The cookies of a context, which its browsers send and receive. */
public class CookieStorage
{
  CookieStorage(CookieStore store)
  {
    this.store = store;
  }

  /** Every cookie. */
  public List<Cookie> getAllCookies()
  {
    return wrap(store.getCookies());
  }

  /** The cookies that a request to the URL sends. */
  public List<Cookie> getAllCookies(String url)
  {
    return wrap(store.get(URI.create(url)));
  }

  /**
   * Sets a cookie for the URL; an expiration time (microseconds since the epoch) of 0 or less
   * makes a session cookie.
   */
  public boolean setCookie(String url, String name, String value, String domain, String path,
                           long expirationTime, boolean secure, boolean httpOnly)
  {
    HttpCookie c = new HttpCookie(name, value);
    if (domain != null) { c.setDomain(domain); }
    c.setPath(path);
    c.setSecure(secure);
    c.setHttpOnly(httpOnly);
    c.setMaxAge(expirationTime <= 0 ? -1 : Math.max(0, (expirationTime / 1000 - System.currentTimeMillis()) / 1000));
    store.add(URI.create(url), c);
    return true;
  }

  /** Deletes a cookie. */
  public boolean delete(Cookie cookie)
  {
    return store.remove(null, cookie.cookie);
  }

  /** Deletes every cookie. */
  public boolean deleteAll()
  {
    return store.removeAll();
  }

  /** The store that the context's requests use. */
  CookieStore getStore()
  {
    return store;
  }

  private static List<Cookie> wrap(List<HttpCookie> cookies)
  {
    List<Cookie> list = new ArrayList<>();
    for (HttpCookie c : cookies) { list.add(new Cookie(c)); }
    return list;
  }

  private final CookieStore store;
}
