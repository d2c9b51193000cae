package com.tridium.web;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.sys.BModule;
import javax.baja.web.WebDev;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HttpHeaderUtil is a utility for helping
 * with Java Servlets.
 *
 */
public class HttpHeaderUtil
{

////////////////////////////////////////////////////////////////
// Setters
////////////////////////////////////////////////////////////////

  /**
    * Get Last Modified accurate to 1 second.
    */
  public static long getLastModified(BIFile f)
  {
    // null is throwing NPE
    return (f.getLastModified().getMillis() / 1000L) * 1000L;
  }

  /**
    * Get Last Modified accurate to 1 second.
    */
  public static long getLastModified(File f)
  {
    // HTTP dates carry whole seconds, so milliseconds are dropped, e.g. 1234567 becomes 1234000;
    // otherwise a file would never compare equal to the If-Modified-Since value sent back.
    return (f.lastModified() / 1000L) * 1000L;
  }

  /**
    * Set Last-Modified accurate to 1 second.
    */
  public static void setLastModified(HttpServletResponse res, BIFile f)
  {
    long lastMod = getLastModified(f);
    res.setDateHeader(H_LAST_MODIFIED, lastMod);
  }

  /**
    * Set Last-Modified accurate to 1 second.
    */
  public static void setLastModified(HttpServletResponse res, File f)
  {
    long lastMod = getLastModified(f);
    res.setDateHeader(H_LAST_MODIFIED, lastMod);
  }

  /**
    * Determine if the file has been modified since the given request.
    */
  public static boolean isModifiedSince(HttpServletRequest req, BIFile f)
  {
    long lastMod = getLastModified(f);
    long ifMod = req.getDateHeader(H_IF_MODIFIED_SINCE);
    // -1 means the header is absent, which counts as modified; an equal timestamp counts as not
    // modified.
    return ifMod == -1 || lastMod > ifMod;
  }

  /**
    * Set cache-control to private+must-revalidate, and max-age to a certain number of seconds in the future.
    */
  public static void cacheAndRevalidateAfter(HttpServletResponse res, int seconds)
  {
    // "private" keeps shared caches from storing the response; only the client may cache it, for
    // the given seconds.
    res.setHeader(H_CACHE_CONTROL, "private, must-revalidate, max-age="+seconds);
  }

  /**
    * Set cache-control to private+must-revalidate (always re-validate).
    */
  public static void cacheAndAlwaysRevalidate(HttpServletResponse res)
  {
    res.setHeader(H_CACHE_CONTROL, "private, must-revalidate");
  }

  /**
    * Set cache-control to no cache.
    */
  public static void neverCache(HttpServletResponse res)
  {
    res.setHeader(H_CACHE_CONTROL, "no-cache, no-store");
  }

  /**
    * Determine whether the 'expires' header should be set.
    */
  public static boolean shouldAddExpires(BIFile f)
  {
    // Expires is added only when the niagara.web.addExpires system property is true, and only for
    // files in a module file space.
    if (ADD_EXPIRES_PROPERTY_VALUE)
    {
      BFileSpace fileSpace = f.getFileSpace();
      return (fileSpace != null && BModule.isModuleFileSpace(fileSpace));
    }
    return false;
  }

  /**
    * Determine whether caching should be disabled, which is the case
    * when the "fileServlet" WebDev setting is enabled.
    */
  public static boolean shouldDisableCache()
  {
    // This reads the WebDev setting on every call, so toggling it takes effect at once.
    return WebDev.get("fileServlet").isEnabled();
  }

  /**
    * If the "fileServlet" WebDev setting is enabled this will disable caching. Otherwise,
    * responses are cached and must re-validate after the given number of seconds.
    */
  public static void setCacheHeader(HttpServletResponse res, int seconds)
  {
    if (shouldDisableCache())
    {
      neverCache(res);
    }
    else
    {
      cacheAndRevalidateAfter(res, seconds);
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /** The number of seconds in a day */
  public static int MAX_AGE_ONE_DAY = 60 * 60 * 24;

  /** The number of seconds in three days */
  public static int MAX_AGE_THREE_DAYS = MAX_AGE_ONE_DAY * 3;

  /** The number of seconds in thirty days */
  public static int MAX_AGE_THIRTY_DAYS = MAX_AGE_ONE_DAY * 30;

  /** The HTTP accept-encoding header */
  public static final String H_ACCEPT_ENCODING = "accept-encoding";

  /** The HTTP cache-control header */
  public static final String H_CACHE_CONTROL = "cache-control";

  /** The HTTP content-encoding header */
  public static final String H_CONTENT_ENCODING = "content-encoding";

  /** The HTTP if-modified-since header */
  public static final String H_IF_MODIFIED_SINCE = "If-Modified-Since";

  /** The HTTP last-modified header */
  public static final String H_LAST_MODIFIED = "Last-Modified";

  /** The HTTP transfer-encoding header */
  public static final String H_TRANSFER_ENCODING = "transfer-encoding";

  public static final String ADD_EXPIRES_PROPERTY = "niagara.web.addExpires";
  /**
   * The system property is read once, when the class loads; changing it later has no effect. The
   * privileged block lets the read succeed under a security manager.
   */
  private static boolean ADD_EXPIRES_PROPERTY_VALUE =
    AccessController.doPrivileged((PrivilegedAction<Boolean>)()->Boolean.getBoolean(ADD_EXPIRES_PROPERTY));

}
