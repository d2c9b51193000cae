/*
 * Adapts the browser's cookie storage to java.net.CookieStore: add converts an HttpCookie into a
 * storage call, while get, getCookies, getURIs and remove read the stored cookies and convert them
 * back through toHttpCookie. Expiry is kept in microseconds since the epoch on the storage side
 * and as a max age in seconds on the HttpCookie side.
 */
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.Cookie;
import com.teamdev.jxbrowser.chromium.CookieStorage;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The browser's cookies as a java.net.CookieStore, so that the connections that Java makes
 * (through the default CookieHandler) share the browser's session.
 */
class JxBrowserCookieStore
  implements CookieStore
{
  /** The store of the given browser's cookies. */
  JxBrowserCookieStore(Browser browser)
  {
    this.storage = browser.getCookieStorage();
  }

  @Override
  public void add(URI uri, HttpCookie c)
  {
    // A max age of 60 s at a clock of 1,000,000 ms gives (1,000,000 + 60,000) × 1000 =
    // 1,060,000,000 µs. A negative max age passes 0.
    long expires = c.getMaxAge() < 0 ? 0 : (System.currentTimeMillis() + c.getMaxAge() * 1000) * 1000;
    storage.setCookie(uri.toString(), c.getName(), c.getValue(), c.getDomain(), c.getPath(),
      expires, c.getSecure(), c.isHttpOnly());
  }

  @Override
  public List<HttpCookie> get(URI uri)
  {
    return toHttpCookies(storage.getAllCookies(uri.toString()));
  }

  @Override
  public List<HttpCookie> getCookies()
  {
    return toHttpCookies(storage.getAllCookies());
  }

  @Override
  public List<URI> getURIs()
  {
    List<URI> uris = new ArrayList<>();
    for (Cookie c : storage.getAllCookies())
    {
      if (c.getDomain() == null) { continue; }
      URI u = URI.create("http://" + c.getDomain().replaceFirst("^\\.", "") + (c.getPath() == null ? "" : c.getPath()));
      if (!uris.contains(u)) { uris.add(u); }
    }
    return uris;
  }

  @Override
  public boolean remove(URI uri, HttpCookie cookie)
  {
    for (Cookie c : storage.getAllCookies())
    {
      // The uri is not used: only the first stored cookie whose converted form equals the given
      // one is deleted.
      if (toHttpCookie(c).equals(cookie)) { return storage.delete(c); }
    }
    return false;
  }

  @Override
  public boolean removeAll()
  {
    return storage.deleteAll();
  }

  private static List<HttpCookie> toHttpCookies(List<Cookie> cookies)
  {
    List<HttpCookie> list = new ArrayList<>();
    for (Cookie c : cookies) { list.add(toHttpCookie(c)); }
    return list;
  }

  private static HttpCookie toHttpCookie(Cookie c)
  {
    HttpCookie h = new HttpCookie(c.getName(), c.getValue());
    h.setDomain(c.getDomain());
    h.setPath(c.getPath());
    h.setSecure(c.isSecure());
    h.setHttpOnly(c.isHTTPOnly());
    // This reverses add: 1,060,000,000 µs at a clock of 1,000,000 ms gives (1,060,000 − 1,000,000)
    // / 1000 = 60 s. A past expiry gives 0.
    h.setMaxAge(c.isSession() ? -1 : Math.max(0, (c.getExpirationTime() / 1000 - System.currentTimeMillis()) / 1000));
    h.setVersion(0);
    return h;
  }

  private final CookieStorage storage;
}
