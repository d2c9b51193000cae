package com.tridium.web.filters.cache;

import com.tridium.file.types.gzip.BIGzipFile;
import com.tridium.file.util.BInputStreamFileStore;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.naming.OrdTarget;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.web.BIDynamicFile;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.owasp.encoder.Encode;

/**
 * File cache filter.  This filter caches the content of a BIFile object
 * so that later requests for it are served from the cache.  HTTP GET requests
 * that resolve to a non-dynamic BIFile object are cached; responses whose status
 * is not 200 are removed from the cache again.
 * <p>
 * If a {@code pattern} init parameter is supplied, only requests whose path info
 * matches it are cached.  If a pattern is not supplied, all cacheable files will be cached.
 * <p>
 * When the client accepts gzip and gzip is not disabled, a gzipped copy is cached.
 * The cache can be disabled through system properties.
 * <p>
 * Relies on {@code niagara.target} being set as a {@link OrdTarget} in the request attributes.
 */
public final class FileCacheFilter
  implements Filter
{
  /**
   * Init method for the filter.
   *
   * @param config FilterConfig
   * @throws ServletException Invalid cache type
   */
  @Override
  public void init(FilterConfig config)
    throws ServletException
  {
    cacheName = config.getFilterName();
    log = Logger.getLogger("web.filecache." + cacheName);

    // Disable gzip if system property is set
    disableGzip = AccessController.doPrivileged((PrivilegedAction<Boolean>)
        () -> Boolean.getBoolean("web.filecache." + cacheName + ".gzip.disable" ));

    // Configure Cache Pattern matching.
    final String pattern = config.getInitParameter(CACHE_PATTERN_PARAM_NAME);
    // With no pattern every cacheable file matches; find() means the pattern may match anywhere in
    // the path info.
    cachePattern = pattern != null ? Pattern.compile(pattern) : null;

    // Check to see if we are passed in a cache type
    final String cacheType = Objects.toString(
        config.getInitParameter(CACHE_TYPE_PARAM_NAME), "");
    // When the cache is disabled, cache stays null and the cache type is never checked.
    disableCache = isWebCacheDisabled(cacheName);

    // Create the cache unless disabled by system property
    if (!disableCache)
    {
      switch (cacheType)
      {
        case "heapMemory":
          cache = new HeapMemoryFileCache();
          break;
        default:
          // An unknown or empty cache type fails init, unless the cache is disabled.
          cache = null;
          throw new ServletException("Invalid cache type: " + cacheType);
      }
    }

    // Setup Spy -- creating if necessary (should only happen once)
    SpyDir spy = (SpyDir) Spy.ROOT.find(WEB_FILE_CACHE_SPY_NAME);
    // All filter instances share one spy dir and add an entry under their own filter name.
    if (spy == null)
    {
      spy = new SpyDir();
      Spy.ROOT.add(WEB_FILE_CACHE_SPY_NAME, spy);
    }
    spy.add(cacheName, new WebFileCacheSpy());
  }

  /**
   * Main method of the filter; caches the file or substitutes the
   * BIFile file store with the cached file.
   *
   * @param servletRequest  Servlet request.
   * @param servletResponse Servlet response.
   * @param chain           Filter chain.
   * @throws IOException      Internal error while processing/caching file.
   * @throws ServletException Error during the rest of the filter chain.
   */
  @Override
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
    throws IOException, ServletException
  {
    final HttpServletRequest request = (HttpServletRequest) servletRequest;
    final HttpServletResponse response = (HttpServletResponse) servletResponse;
    boolean written = false;
    
    // Use cache?  -- If cache is disabled or there is no cache,
    // continue with the filter chain and just return.
    // If cache is enabled and is a HTTP Get
    if (!disableCache && "GET".equals(request.getMethod()))
    {
      // Ord was resolved by Bajaweb, cache file
      final OrdTarget target = (OrdTarget) request.getAttribute("niagara.target");
      final BObject object = target != null ? target.get() : null;
      
      // If file is a BIFile and not a dynamic file
      if (object != null && object instanceof BIFile && !(object instanceof BIDynamicFile))
      {
        final BIFile originalFile = (BIFile) object;  // The file being cached.
        final String pathInfo = Objects.toString(request.getPathInfo(), "");

        // Check to make sure we are supposed to cache this file.
        if (cachePattern == null || cachePattern.matcher(pathInfo).find())
        {
          final boolean doGzip = isGzipEnabled(object, request, response);
          // If loading a regular file and the client supports gzip and not already applying gzip.
          // Needs to add the gzip stream.
          final String path = Objects.toString(request.getRequestURI(), "") + (doGzip ? ".gz" : "");
          try
          {
            // One monitor per path so that only one request creates the cached file;
            // null if the file is already cached.
            final Object monitor = monitorMap.computeIfAbsent(path,
                key -> cache.has(path) ? null : new Object());

            if (monitor != null)
            {
              synchronized (monitor)
              {
                // File hasn't finished caching
                if (!cache.has(path)) {
                  if (log.isLoggable(Level.FINE))
                    log.fine("Cached file creation start: " + path);
                  
                  if (doGzip)
                  {
                    // Must be set before the chain writes the body, since headers cannot change
                    // once the response is committed.
                    response.setHeader("Content-Encoding", "gzip");
                  }

                  try
                  {
                    // Call the chain with a wrapper that also writes the output into the cache.
                    chain.doFilter(request, new HttpServletResponseWrapper(response)
                    {
                      @Override
                      public ServletOutputStream getOutputStream()
                        throws IOException
                      {
                        // Add the cache wrapper, gzip if doGzip is true.
                        final ServletOutputStreamWrapper out = new ServletOutputStreamWrapper(
                          super.getOutputStream(), cache.create(path), throwable -> {
                            lastFilterException = throwable;
                            lastFilterExceptionTime = BAbsTime.now();
                            lastFilterExceptionPath = path;
                            // It's okay to lose cached files, ignore exceptions here.
                            if (log.isLoggable(Level.FINE))
                              log.log(Level.FINE, "Cached file problem: " + path, throwable);
                            try
                            {
                              cache.delete(path);
                            }
                            catch (IOException e)
                            {
                              log.log(Level.WARNING, "Cached file could not be removed: " + path, throwable);
                            }
                          }
                        );
                        return doGzip ? new GzipServletOutputStream(out) : out;
                      }
                    });
                    // Could be a redirect or forward -- check if the response code was supposed to be 200.
                    if (response.getStatus() != HttpServletResponse.SC_OK)
                    {
                      // Not a 200 response -- delete the cache file
                      if (log.isLoggable(Level.FINE))
                        log.log(Level.FINE, "Cached file problem: " + path + ":" + response.getStatus());
                      cache.delete(path);
                    }
                  }
                  catch (IOException | ServletException | RuntimeException error)
                  {
                    // Failure, just remove from cache
                    if (log.isLoggable(Level.FINE))
                      log.log(Level.FINE, "Cached file problem: " + path, error);
                    cache.delete(path);
                    // Rethrown after the partial copy is removed, so the caller still sees the
                    // failure.
                    throw error;
                  }
                  
                  // The response was already produced through the chain, so the final chain call
                  // below must be skipped.
                  written = true;
                  // Remove the monitor; requests waiting on it still hold their reference.
                  monitorMap.remove(path);
                  if (log.isLoggable(Level.FINE))
                    log.fine("Cached file creation complete: " + path);
                }
              }
            }
            
            // The file has already been cached, serve the cached version.
            if (cache.has(path) && !written)
            {
              if (log.isLoggable(Level.FINE))
                log.fine("Cached file already created: " + path);

              // Takes the last path segment, e.g. "/file/a.min.js.gz" gives name "a.min.js" and
              // extension "gz"; without a dot nothing is swapped and the original target is used.
              final Matcher matcher = FILE_PATTERN.matcher(path);
              if (matcher.find())
              {
                // Setup the file name and extension.
                final String extension = matcher.group(2);
                final String fileName = matcher.group(1) + "." + extension;
                // Create a file out of the cache file
                final BIFile file = (BIFile) Sys.getRegistry().getFileTypeForExtension(extension).getInstance();
                final Context cx = (Context) request.getAttribute("niagara.context");
                file.setStore(
                  new BInputStreamFileStore(
                    new FilePath(fileName), originalFile.getLastModified(), originalFile.getPermissions(cx),
                    () -> {
                      try
                      {
                        return cache.getInputStream(path);
                      }
                      catch (IOException err)
                      {
                        throw new RuntimeException(err);
                      }
                    }
                  )
                );
                // Later filters and servlets now serve the cached copy in place of the original
                // file.
                request.setAttribute("niagara.target", OrdTarget.unmounted(file.asObject()));
              }
            }
          }
          catch (RuntimeException | IOException | ServletException err)
          {
            // Expected exceptions pass unchanged; only others are recorded for the spy page below.
            throw err;
          }
          catch (Throwable err)
          {
            // Record unexpected errors for the spy page.
            lastFilterException = err;
            lastFilterExceptionTime = BAbsTime.now();
            lastFilterExceptionPath = path;

            // Other checked exceptions are wrapped, since doFilter may only throw IOException or
            // ServletException; Errors pass unchanged.
            if (err instanceof Exception)
              throw new ServletException(err);
            else
             throw err;
          }
        }
      }
    }

    // Not already written by the caching pass, continue the chain.
    if (!written)
    {
      chain.doFilter(request, response);
    }
  }

  /**
   * Destroy method for the filter.
   */
  @Override
  public void destroy()
  {
    try
    {
      // Clear the cache
      if (cache != null)
        cache.clear();
    }
    catch (IOException err)
    {
      log.log(Level.WARNING, "Error clearing cache", err);
    }

    // Remove from the SpyDir
    SpyDir spy = (SpyDir) Spy.ROOT.find(WEB_FILE_CACHE_SPY_NAME);
    if (spy != null)
    {
      spy.remove(cacheName);
    }
  }

  /**
   * Check to see if cache has been disabled by system properties.
   *
   * @param cacheName Cache name
   * @return True or False
   */
  private static boolean isWebCacheDisabled(String cacheName)
  {
    final String disabledSysProp = AccessController.doPrivileged(
      (PrivilegedAction<String>) () -> System.getProperty(
        "web.filecache." + cacheName + ".disable" ));
    boolean disabled;
    // A per-cache property, when set, decides alone; the global web.filecache.disable applies only
    // when it is missing.
    if (disabledSysProp == null)
    {
      disabled = AccessController.doPrivileged(
        (PrivilegedAction<Boolean>) () -> Boolean.getBoolean("web.filecache.disable"));
    }
    else
    {
      disabled = Boolean.valueOf(disabledSysProp);
    }
    return disabled;
  }

  /**
   * Check to see if we can use gzip.
   */
  private boolean isGzipEnabled(BObject object, HttpServletRequest request, HttpServletResponse response)
  {
    // No gzip when the file is already gzipped, another encoding is already set, or the client
    // does not accept gzip.
    return !disableGzip &&
        !(object instanceof BIGzipFile) &&
        Objects.toString(response.getHeader("Content-Encoding"), "").isEmpty() &&
        Objects.toString(request.getHeader("Accept-Encoding"), "").contains("gzip");
  }

  /**
   * Helper to clear the cache.
   */
  private void clear()
    throws IOException
  {
    log.info("Web File Cache cleared");

    // Called only from the clear spy, which exists only while a cache exists; a null cache would
    // throw here.
    getCache().clear();
    this.lastFilterException = null;
    this.lastFilterExceptionTime = null;
    this.lastFilterExceptionPath = null;
  }
  
  private String getSpyPath()
  {
    return new StringBuilder("/")
        .append(WEB_FILE_CACHE_SPY_NAME).append("/")
        .append(getCacheName()).toString();
  }

  ///////////////////////////////////////////////////////////
  // Inner Classes
  ///////////////////////////////////////////////////////////

  /**
   * Spy dir for the File Cache
   */
  private final class WebFileCacheSpy
      extends SpyDir
  {
    WebFileCacheSpy()
    {
      super();
      add("clear", new ClearCacheSpy());
    }

    @Override
    public void write(SpyWriter out)
      throws Exception
    {
      out.startProps()
          .prop("Cache name", Encode.forHtml(cacheName))
          .prop("Cache disabled", disableCache)
          .prop("Gzip disbled", disableGzip)
          .prop("Cache pattern", cachePattern != null ? Encode.forHtml(cachePattern.pattern()) : "--match everything--")
          .endProps();

      // Write cache specific stuff
      if (cache != null)
      {
        cache.spy(out);
        // The clear link carries a CSRF token; find() below checks it before giving the clear
        // action.
        out.w("<b><a href='" + getSpyPath() + "/" + SpyWriter.addCsrfToken("clear") + "'>Clear</a></b><br/><br/>");
      }

      if (lastFilterException != null)
      {
        final StringBuilder stackTrace = new StringBuilder();
        final String message = lastFilterException.getMessage();
        if (message != null)
          stackTrace.append(message);

        for (StackTraceElement line : lastFilterException.getStackTrace())
          stackTrace.append("&nbsp;&nbsp;").append(line.toString()).append("<br />");

        out.startProps("Last Exception from doFilter()");
        out.prop("Timestamp", lastFilterExceptionTime);
        out.prop("Path", Encode.forHtml(lastFilterExceptionPath));
        out.prop("Exception", stackTrace.toString());
        out.endProps();
      }
    }

    @Override
    public Spy find(String name)
    {
      // Only a name with a valid token reaches clear; other names are looked up as given.
      if (SpyWriter.verifyNameAndCsrfToken(name, "clear"))
      {
        return super.find("clear");
      }
      return super.find(name);
    }
  }

  /**
   * Cache clear action
   */
  final class ClearCacheSpy
    extends SpyDir
  {
    @Override
    public void write(SpyWriter out)
    {
      try
      {
        // Rendering this page clears the cache, so each visit to it is a clear.
        FileCacheFilter.this.clear();
        out.w("<b>Web File Cache Clear Complete</b>");
        out.w("<br/>");
        out.w("<br/>");
        out.w("<b><a href='" + getSpyPath() + "'>return to Web File Cache</a></b>");
      }
      catch (IOException ioe)
      {
        out.w("<b>Web File Cache Clear Failed</b>");
        out.w("<br/>");
        out.w("<p>").w(ioe.getMessage()).w("</p>");
        out.w("<br/>");
        out.w("<b><a href='" + getSpyPath() + "'>return to Web File Cache</a></b>");
        // The stack trace is logged only at FINE; otherwise just the message line.
        if (log.isLoggable(Level.FINE))
          log.log(Level.WARNING, "Web File Cache Clear failed", ioe);
        else
          log.log(Level.WARNING, "Web File Cache Clear failed");
      }
    }
  }
  
  ///////////////////////////////////////////////////////////
  // Attributes Access
  ///////////////////////////////////////////////////////////

  public String getCacheName() { return cacheName; }
  public FileCache getCache() { return cache; }
  public void setCache(FileCache cache) { this.cache = cache; }
  public Logger getLog() { return log; }
  public boolean isCacheDisabled() { return disableCache; }
  public boolean isGzipDisabled() { return disableGzip; }
  public Pattern getCachePattern() { return cachePattern; }
  
  ///////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////

  private Map<String, Object> monitorMap = new ConcurrentHashMap<>();
  private FileCache cache;
  public static final String CACHE_PATTERN_PARAM_NAME = "pattern";
  private Pattern cachePattern;
  private String cacheName = "";
  public static final String CACHE_TYPE_PARAM_NAME = "cacheType";
  private boolean disableCache;
  private boolean disableGzip;

  private Logger log;
  private Throwable lastFilterException;
  private BAbsTime lastFilterExceptionTime;
  private String lastFilterExceptionPath;
  private static final Pattern FILE_PATTERN = Pattern.compile(".*/(.+)\\.(.+)$");
  private static final String WEB_FILE_CACHE_SPY_NAME = "webFileCache";
}
