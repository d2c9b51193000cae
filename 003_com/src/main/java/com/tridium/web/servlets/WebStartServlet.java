/*
 * Serves the /webstart/ endpoints that let a browser fetch a launcher file, an installer, icons
 * and a plain-text parameter set for starting WbLite outside the browser. doGet dispatches on the
 * exact request URI. Every path except the parameter endpoint needs both the license flag read in
 * init and the enabled flag from the web service's web-start config. Branding values such as
 * title, icons, vendor and VM options come from a lazily built JnlpOptions singleton that reads
 * brand.properties and nre.properties, and the parameter endpoint re-reads the brand file on each
 * call. The web service reference and the launcher timestamp are static and shared by all servlet
 * instances, and static helpers expose the launcher paths and the URIs allowed before login.
 */
package com.tridium.web.servlets;

import com.tridium.net.HttpUtil;
import com.tridium.security.UrlWhitelist;
import com.tridium.sys.license.Brand;
import com.tridium.web.HttpHeaderUtil;
import com.tridium.web.Template;
import com.tridium.web.WebUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.baja.file.BFileScheme;
import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.file.FilePath;
import javax.baja.io.HtmlWriter;
import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.license.LicenseDatabaseException;
import javax.baja.naming.BLocalScheme;
import javax.baja.naming.BModuleScheme;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BFacets;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;
import javax.baja.web.BWebService;
import javax.baja.web.BWebStartConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Support for launching WbLite from a web browser.
 */
public class WebStartServlet
  extends HttpServlet
{
///////////////////////////////////////////////////////////////////////////////////////
// Init
///////////////////////////////////////////////////////////////////////////////////////

  /** Called by Java web servlets container to setup servlet to service requests. */
  public void init(ServletConfig config) throws ServletException
  {
    // super.init runs first so the servlet config is stored before this servlet does its own
    // setup.
    super.init(config);
    // Fills the same static field that getWebStartConfig fills lazily, so both share one service
    // reference.
    webService =  (BWebService)Sys.getService(BWebService.TYPE);
    try
    {
      // The ui.wb flag of the web service's license feature decides licenseWb, and a missing flag
      // reads as false through the default argument.
      Feature feature = webService.getLicenseFeature();
      licenseWb = feature.getb("ui.wb", false);
    }
    catch (FeatureNotLicensedException e)
    {
      // An unlicensed feature or a license database error both leave licenseWb false. Every gated
      // path then answers 403, and webstartparams answers with its notLicensed message.
      licenseWb = false;
    }
    catch (LicenseDatabaseException lde)
    {
      // Though the reached state should not exist, there's nothing to do at this point
      // just prevent access to wb
      licenseWb = false;
    }
  }

  /** Get request handler for the web start pages. */
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
  {
    // The full request URI is compared as an exact string against the path constants, so a
    // trailing slash or any prefix sends the request to the 404 branch.
    String uri = req.getRequestURI();
    // Read per request rather than cached, so a change to the web-start config takes effect on the
    // next request.
    final boolean enabled = getWebStartConfig().getWebStartEnabled();

    // The parameter endpoint is checked before the combined gate so it can return a localized
    // reason with its 403 instead of a bare error.
    if (PATH_WEBSTART_PARAMS.equals(uri))  // parameters required to run web start version of WbLite
    {
      if (!enabled)
        sendStatusWithMessage(req, resp, HttpServletResponse.SC_FORBIDDEN, "webStart.notEnabled");
      else if (!licenseWb)
        sendStatusWithMessage(req, resp, HttpServletResponse.SC_FORBIDDEN, "webStart.notLicensed");
      else
        getInitialWebStartParameters(req, resp);
    }
    else if (licenseWb && enabled)  // check for license & config before allowing next pages
    {
      // Only PATH_NWL_REDIRECT is matched by prefix, since its last segment is the
      // station-specific launcher file name; every other path must match exactly.
      if (PATH_NWL_DOWNLOAD.equals(uri))
        getWbliteRedirectForHost(req, resp);
      else if (uri.startsWith(PATH_NWL_REDIRECT))
        generateWbLiteFileForWebStartApp(req, resp);
      else if (PATH_WEBSTART_SHORTCUT_ICON.equals(uri))
        getShortcutIcon(resp);
      else if (PATH_WEBSTART_APP_ICON.equals(uri))
        getBrandAppIcon(resp);
      else if (PATH_NWL_DOWNLOAD_PAGE.equals(uri) || PATH_WBLITE_LAUNCHER_NWL.equals(uri))
        generateWbLiteDownloadPage(req, resp);
      else if (uri.equals(PATH_NWL_DOWNLOAD_EXEC))
      {
        try
        {
          // When the installer-location system property is set, the link is a file: ORD served
          // from this station; otherwise it is the external default and the browser is redirected
          // there.
          String downloadLink = getNWLInstallLink(req);
          if (downloadLink.startsWith("file:/"))
            sendFile(resp, (BIFile) BOrd.make(downloadLink).resolve().get());
          else
            resp.sendRedirect(getNWLInstallLink(req));
        }
        catch (Exception e)
        {
          // Any failure lands here, including an unresolvable file ORD or a request without a
          // user-agent header; the client is then redirected to a fixed fallback address.
          log.log(Level.FINE, "Cannot obtain Niagara Web Launcher executable", e);
          resp.sendRedirect("www.downloads.example");
        }
      }
      else
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);      // Unknown page
    }
    else
      resp.sendError(HttpServletResponse.SC_FORBIDDEN);   // web start not licensed or not enabled
  }

  /**
   * Builds the installer link from an optional system property and the browser's user-agent
   * header; the caller in doGet catches any exception thrown here.
   */
  private String getNWLInstallLink(HttpServletRequest req)
  {
    // Retrieve the system property for the NWL installer download URL
    String nwlDownloadURL = AccessController.doPrivileged(
            (PrivilegedAction<String>)()-> System.getProperty("niagara.webLauncher.installer.downloadURL"));

    // If the system property is null, use the default download location
    if (nwlDownloadURL == null) {
      // With the property unset, the external default is used as is and doGet redirects to it.
      nwlDownloadURL = DEFAULT_NWL_DOWNLOAD_URL;
    } else {
      // Example: a property value of C:/dist gives file:/C:/dist, which doGet detects by its
      // file:/ prefix and streams instead of redirecting.
      nwlDownloadURL = "file:/" + nwlDownloadURL;// Prepend a protocol identifier if the system property exists
    }
    // The header must be present, because indexOf on a missing one throws; a user agent containing
    // "Windows NT 10.0; Win64; x64" selects the first file name.
    String userAgent = req.getHeader("user-agent");
    String link;
    // 64-bit Windows browsers get the 64-bit installer, all others the x86 one
    if (userAgent.indexOf("Win64") > -1)
    {
      link = nwlDownloadURL + "/NiagaraWebLauncher.msi";
    }
    else
    {
      link = nwlDownloadURL + "/NiagaraWebLauncher-x86.msi";
    }
    return link;
  }

  /**
   * Resolves lexKey from the web lexicon in the request's locale and writes it as the body with
   * the given status. The writer is closed, so nothing more can be written afterwards.
   */
  private void sendStatusWithMessage(HttpServletRequest req, HttpServletResponse resp, int sc, String lexKey)
    throws IOException
  {
    Lexicon lex = Lexicon.make("web", new WebStartJnlpContext(req));
    String txt = lex.get(lexKey);
    resp.setStatus(sc);
    PrintWriter pw = resp.getWriter();
    pw.write(txt);
    pw.close();
  }

///////////////////////////////////////////////////////////////////////////////////////
// Community nwl Launcher
///////////////////////////////////////////////////////////////////////////////////////

  /** nwl_download get request page to log in then get redirected to nwl_redirect. */
  public void getWbliteRedirectForHost(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    // Example: for station demo and query path=x, the target is
    // /webstart/nwl_redirect/demo.nwl?path=x, which doGet later hands to
    // generateWbLiteFileForWebStartApp through its prefix match.
    String redirect = getWbLiteStationRedirectPath();
    String query = req.getQueryString();
    if (query != null) redirect += '?' + query;
    // The content type is set before sendRedirect; WebUtil.getRedirect builds the final location
    // from the request and the relative target.
    resp.setContentType("application/x-niagara-weblauncher");
    resp.sendRedirect(WebUtil.getRedirect(req, redirect));
  }

  /** getWbLiteStationRedirectPath - path for launcher.nwl on this station */
  public static String getWbLiteStationRedirectPath()
  {
    // The station name becomes the last path segment; matchDeferredAuthRequest accepts that
    // segment only if it has no slash, backslash, dot or whitespace.
    return PATH_NWL_REDIRECT + Sys.getStation().getStationName() + ".nwl";
  }

  /**
   * Get the href for the jnlp string, starting with http and ending
   * before the first '/' after the domain name.
   * 
   * @param req  the HTTP servlet request
   *
   *@return the codebase HREF
   */
  private String getCodeBaseHref(HttpServletRequest req)
  {
    StringBuilder sb = new StringBuilder();
    String scheme = req.getScheme();
    int port = req.getServerPort();
    sb.append(scheme).append("://");
    sb.append(req.getServerName());
    if ((scheme.equalsIgnoreCase("https") && port != 443) ||
      (scheme.equalsIgnoreCase("http") && port != 80))
    {
      sb.append(':').append(port);
    }
    return sb.toString();
  }

  /**
   * Get path for the applet jar file.
   */
  public static String getAppletHref()
  {
    // The jar name carries the version of the module that holds WbServlet, so a module version V
    // gives /wb/wbapplet-V.jar and an upgrade changes the URL.
    String appletVersion = BModule.getClassVersion(WbServlet.class).toString();
    return "/wb/wbapplet-" + appletVersion + ".jar";
  }

  public void generateWbLiteFileForWebStartApp(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    // Produces the launcher file body, a single host= line with this server's codebase URL, and
    // honours If-Modified-Since only for requests without a query.
    try (HtmlWriter out = new HtmlWriter(resp.getWriter()))
    {

      // a request without a query gets 304 if the client's copy is still current
      long lastMod = getJnlpModificationDate(),
        ifMod = req.getDateHeader("If-Modified-Since");
      // getDateHeader returns -1 when the header is absent, and any query disables the 304 path.
      // Example: lastMod 5000 and If-Modified-Since 5000 give 304, and a later config change
      // raises lastMod so the body is sent again.
      if ((req.getQueryString() == null) && (ifMod != -1) && (lastMod <= ifMod))
      {  // Jnlp has not been modified so send 304
        // The return skips writing the body, and try-with-resources still closes the writer.
        resp.sendError(HttpServletResponse.SC_NOT_MODIFIED);
        return;
      }

      JnlpOptions opts = JnlpOptions.instance();
      opts.getJavaVmOptions();

      resp.setCharacterEncoding("UTF-8");

      out.write("host=");
      out.write(getCodeBaseHref(req));
      out.write("\n");

      if (req.getQueryString() != null)
      {
        // Requests with a query get no-cache headers, so the client fetches a new file each time
        // instead of reusing a cached one.
        HttpHeaderUtil.neverCache(resp);
      }
      // Last-Modified uses the same second-truncated value as the 304 check, so a client echoing
      // it back compares equal.
      resp.setDateHeader("Last-Modified", getJnlpModificationDate());
      resp.setContentType("application/x-niagara-weblauncher");
      resp.setStatus(HttpServletResponse.SC_OK);
    }
  }

  /**
   * Returns the date that the running JNLP configuration was last modified.  This can be used
   * to cause the JavaWS cache to be invalidated when the JNLP changes.
   *
   * @return the date in milliseconds, sans fractions of a second
   */
  private static long getJnlpModificationDate()
  {
    // HTTP dates have one-second resolution. Example: 123456789 becomes 123456000, so an
    // If-Modified-Since echoed from Last-Modified is never smaller than this value.
    return (jnlpTimestamp / 1000) * 1000;  // trim off milliseconds
  }

  /** Should be called whenever the server's web start configuration is changed. */
  public static void onWebStartConfigChanged()
  {
    // Moving the timestamp forward makes the next query-less launcher request fail the
    // If-Modified-Since check and get a fresh body.
    jnlpTimestamp = System.currentTimeMillis();
  }

///////////////////////////////////////////////////////////////////////////////////////
// Shortcuts
///////////////////////////////////////////////////////////////////////////////////////

  /** Return true if we should create Windows start menu shortcut. */
  private boolean createMenuShortcut()
  {
    return getWebStartConfig().getCreateStartMenuShortcut();
  }

  /** Return true if we should create Windows desktop shortcut. */
  private boolean createDesktopShortcut()
  {
    return getWebStartConfig().getCreateDesktopShortcut();
  }

  /** Format the sub menu text. */
  private String getSubMenuText(HttpServletRequest req)
  {
    // The folder name is a BFormat pattern evaluated against ShortcutFormatValues built from this
    // request, so it can include the server host and station name.
    BFormat fmt = getWebStartConfig().getShortcutFolderName();
    return fmt.format(new ShortcutFormatValues(req));
  }

  /** Format the application shortcut title. */
  private String getTitle(HttpServletRequest req)
  {
    // Evaluated the same way as getSubMenuText, but with the configured application title pattern.
    BFormat fmt = getWebStartConfig().getAppTitle();
    return fmt.format(new ShortcutFormatValues(req));
  }

  /** Get the brand vendor. */
  private String getVendor()
  {
    return JnlpOptions.instance().getBrandVendor();
  }

  /** Holds the values that can be formatted into the vendor title,
   *  shortcut descriptions, and application title. */
  public static class ShortcutFormatValues
  {
    /**
     * Captures server and station per request, while the app title and vendor are read from the
     * JnlpOptions singleton on each getter call and so reflect its last brand reload.
     */
    private ShortcutFormatValues(HttpServletRequest req)
    {
      String host = req.getHeader("host");
      if (host != null)
      {
        // The host header value is passed through HttpUtil.parseHost, and a missing header falls
        // back to localhost.
        server = HttpUtil.parseHost(host);
      }
      else
      {
        server = "localhost";
      }
      station = Sys.getStation().getStationName();
    }

    public String getServer()
    {
      return server;
    }

    public String getStation()
    {
      return station;
    }

    public String getApp()
    {
      return JnlpOptions.instance().getAppTitle();
    }

    public String getVendor()
    {
      return JnlpOptions.instance().getBrandVendor();
    }

    private final String server;
    private final String station;
  }

  /** Gets the iterator for any program arguments. */
  private Iterator<String> getArguments()
    throws IOException
  {
    // Collects launcher arguments: the title as one Base64 token after -title, plus a bare -icon
    // flag only when a brand icon is configured.
    JnlpOptions opts = JnlpOptions.instance();
    ArrayList<String> args = new ArrayList<>();
    args.add("-title " + encodeArgumentText(opts.getAppTitle()));
    if (opts.hasBrandAppIcon()) {
      args.add("-icon");
    }
    return args.iterator();
  }

  private static String encodeArgumentText(String arg)
      throws IOException
  {
    // Base64 of the UTF-8 bytes keeps spaces and non-ASCII characters inside a single argument.
    // Example: Ab gives bytes 0x41 0x62 and the text QWI=.
    byte[] bs = arg.getBytes("UTF-8");
    return Base64.getEncoder().encodeToString(bs);
  }

  /** Sets cookies for initialUrl. */
  private void setJnlpCookies(HttpServletRequest req, HttpServletResponse resp)
  {
    // These cookies are temporary; they carry the initial path.
    String query = req.getQueryString();
    // Each &-separated token beginning with path= becomes a cookie holding the URL-decoded
    // remainder, and other tokens are ignored. Several path= tokens add one cookie per token under
    // the same name.
    if (query != null)
    {
      StringTokenizer args = new StringTokenizer(query, "&");
      while (args.hasMoreTokens())
      {
        String arg = args.nextToken();
        if (arg.startsWith(PATH_QUERY_PREFIX))
        {
          try
          {
            String path =
              URLDecoder.decode(arg.substring(PATH_QUERY_PREFIX.length()), "UTF-8");
            Cookie cookie = new Cookie(INITIAL_PATH_COOKIE_NAME, path);
            // Max age -1 makes a browser-session cookie that is not persisted, and path / sends it
            // with every request to this server.
            cookie.setMaxAge(-1);
            cookie.setPath("/");
            resp.addCookie(cookie);
            continue;
          }
          catch (UnsupportedEncodingException e)
          {
            e.printStackTrace();
          }
        }
      }
    }
  }

///////////////////////////////////////////////////////////////////////////////////////
// Things to send directly to client
///////////////////////////////////////////////////////////////////////////////////////

  /** Publish the shortcut icon. */
  private void getShortcutIcon(HttpServletResponse resp)
    throws IOException, ServletException
  {
    // no-cache, no-store make the client fetch the icon each time, so a changed brand icon shows
    // without clearing caches.
    resp.addHeader("Cache-Control", "no-cache, no-store");
    sendImageFile(JnlpOptions.instance().getShortcutIconOrd(), resp);
  }

  /** Publish the brand application icon, if one is configured. */
  private void getBrandAppIcon(HttpServletResponse resp)
    throws IOException, ServletException
  {
    JnlpOptions opts = JnlpOptions.instance();
    if (!opts.hasBrandAppIcon())
    {
      // With no brand icon configured the path answers 404 rather than falling back to the
      // shortcut icon.
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    resp.addHeader("Cache-Control", "no-cache, no-store");
    sendImageFile(opts.getBrandAppIconOrd(), resp);
  }

  /** Send the file specified in the ORD string as an image. */
  private void sendImageFile(String str, HttpServletResponse resp)
    throws IOException, ServletException
  {
    // Security Note: the ORD is allowed (by configuration) to look up images in modules
    // or in the file system, but only in a very specific location. ORDs with remote
    // hosts or any other queries are rejected.
    BOrd ord = BOrd.make(str).normalize();
    // A null ORD skips all checks and ends in the 404 below.
    if (!ord.isNull())
    {
      boolean hasModuleQuery = false;
      boolean hasRemoteQuery = false;
      boolean hasUnexpectedQuery = false;
      boolean hasValidFileQuery = false;
      // Each query of the normalized ORD is classified. Module queries are accepted, file queries
      // only in the allowed directory, and host queries only for the local scheme; any other query
      // marks the ORD as unexpected.
      OrdQuery[] queries = ord.parse();
      for (OrdQuery query : queries)
      {
        if (BModuleScheme.INSTANCE.getId().equals(query.getScheme()))
        {
          hasModuleQuery = true;
        }
        else if (BFileScheme.INSTANCE.getId().equals(query.getScheme()))
        {
          FilePath path = (FilePath)query;
          // A file query outside the allowed directory is logged at FINE and does not count as
          // valid.
          if (isValidImageDirectory(path))
          {
            hasValidFileQuery = true;
          }
          else
          {
            if (log.isLoggable(Level.FINE))
            {
              log.fine("Forbidden file path for web start brand image: " + path);
            }
          }
        }
        else
        {
          if (query.isHost())
          {
            // A local host query is accepted without setting a flag, and any other host scheme
            // marks the ORD as remote.
            if (!BLocalScheme.INSTANCE.getId().equals(query.getScheme()))
            {
              hasRemoteQuery = true;
            }
          }
          else
          {
            hasUnexpectedQuery = true;
          }
        }
      }
      // Example: an ORD of a local host and a module query passes, and adding a non-local host
      // fails it. An ORD with only a file query in another directory also fails, because neither
      // accepted flag is set.
      if ((hasModuleQuery || hasValidFileQuery) && !hasRemoteQuery && !hasUnexpectedQuery)
      {
        // Even a passing ORD must resolve to a non-directory with an image MIME type; otherwise
        // this falls through to 404.
        BIFile file = resolveImageFile(ord);
        if (file != null)
        {
          sendFile(resp, file);
          return;
        }
      }
    }
    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
  }

  /**
   * Streams a file to the response with its MIME type as content type, inside a privileged block
   * so the file read runs with this code's own permissions.
   */
  private void sendFile(HttpServletResponse resp, final BIFile file) throws IOException, ServletException {
    try
    {
      resp.setContentType(file.getMimeType());
      AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
      {
        public Void run()
        {
          try
          {
            try (InputStream in = file.getInputStream();
                 OutputStream out = resp.getOutputStream())
            {
              // Both streams are closed by try-with-resources, so the response output stream is
              // closed once the file has been piped.
              BajaFileUtil.pipe(in, out);
            }
          }
          catch (Exception ex)
          {
            try
            {
              if (log.isLoggable(Level.FINE))
              {
                log.log(Level.FINE, "Failed to send web start image", ex);
              }
              // If the response is already committed, sendError throws and the inner catch drops
              // that exception.
              resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            catch (Exception ex2)
            {
            }
          }
          return null;
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      WebUtil.handleServletPrivilegedException(e);
    }
  }

  /**
   * Returns null when the ORD does not resolve or its target is not a BIFile (the failed cast
   * lands in the generic catch). It also returns null for a directory or a non-image MIME type.
   */
  private BIFile resolveImageFile(BOrd ord)
  {
    try
    {
      BIFile file = (BIFile)ord.resolve().get();
      if (!file.isDirectory() && isValidImageFileType(file))
      {
        return file;
      }
    }
    catch (UnresolvedException e)
    {
      if (log.isLoggable(Level.FINE))
      {
        log.fine("Could not resolve brand image ord for web start: " + ord.toDebugString());
      }
    }
    catch (Exception e)
    {
      if (log.isLoggable(Level.FINE))
      {
        log.log(Level.FINE, "Error getting brand image for web start.", e);
      }
    }
    return null;
  }

  private boolean isValidImageDirectory(FilePath path)
  {
    // Accepts only paths that are isSysHomeAbsolute with exactly three names, the first two being
    // workbench and webstart. Example: workbench/webstart/logo.png passes, and
    // workbench/webstart/sub/logo.png fails with four names.
    if (path.isSysHomeAbsolute())
    {
      String[] names = path.getNames();
      if (names.length == 3 && "workbench".equals(names[0]) && "webstart".equals(names[1]))
      {
        return true;
      }
    }
    return false;
  }

  private boolean isValidImageFileType(BIFile file)
  {
    // Allow-list of four image MIME types; any other value, including null, is rejected.
    String mimeType = file.getMimeType();
    return "image/gif".equals(mimeType) ||
      "image/png".equals(mimeType) ||
      "image/x-icon".equals(mimeType) ||
      "image/jpeg".equals(mimeType);
  }

///////////////////////////////////////////////////////////////////////////////////////
// Parameters to pass to WebStart
///////////////////////////////////////////////////////////////////////////////////////

  /** Build the JNLP parameter file required to launch WebStart. */
  private void getInitialWebStartParameters(HttpServletRequest req, HttpServletResponse resp)
    throws IOException, ServletException
  {
    // Re-reads brand.properties on every request so brand edits show up without a restart; VM
    // options are not reloaded here.
    JnlpOptions.instance().loadBrandOptions();
    resp.setContentType("text/plain");
    resp.setCharacterEncoding("ISO-8859-1");
    Properties props = new Properties();
    try (OutputStream out = resp.getOutputStream())
    {
      // These values come from system properties read once at class load, with defaults 60000,
      // 60000 and pdf.
      props.setProperty("httpConnectTimeout", HTTP_CONNECT_TIMEOUT);
      props.setProperty("defaultReadTimeout", DEFAULT_READ_TIMEOUT);
      props.setProperty("browserFileExts", BROWSER_FILE_EXTS);
      String logo = WebUtil.getLogo(webService);
      if (logo != null)
      {
        // The logo goes out as ord? followed by the WebUtil.getLogo value, and the key is left out
        // when that value is null.
        props.setProperty("logo", "ord?" + logo);
      }

      // The jxbrowser keys are added only when WbServlet has not disabled the embedded browser and
      // its jars are present locally; otherwise they are absent.
      if (useJxBrowser())
      {
        props.setProperty("jxbrowserEnabled", "true");
        props.setProperty("jxbrowserLogLevel", JX_BROWSER_LOG_LEVEL);
      }

      JnlpOptions options = JnlpOptions.instance();
      String appIconOrd = options.getBrandAppIconOrd();
      props.setProperty("appTitle", options.getAppTitle());
      // A missing brand icon is sent as an empty value, since Properties rejects null values.
      props.setProperty("appIcon", appIconOrd != null ? appIconOrd : "");
      props.setProperty("urlWhitelist", UrlWhitelist.getConfiguredWhitelist());
      // An empty comment makes store write a bare # line and then a timestamp comment line before
      // the key=value pairs.
      props.store(out, "");
    }
  }

  /**
   * Check whether or not a GET request should throw a deferred authentication exception.
   * The uri will be for something like /module/path/name?query (query is optional).
   *
   * @return true if we should throw deferred
   */
  public static boolean matchDeferredAuthRequest(String uri)
  {
    // Uses exact string equality against each entry, so a URI carrying a query string or a
    // trailing slash does not match here.
    for (String s : UNAUTHENTICATED_URI_WHITELIST)
    {
      if (s.equals(uri))
      {
        return true;
      }
    }

    // Allow all terminal specific pages from base url
    if (WBLITE_REDIRECT_PATTERN.matcher(uri).matches())
    {
      return true;
    }

    return false;
  }

  private boolean useJxBrowser()
  {
    // Both conditions come from WbServlet: its disable flag and its check for locally installed
    // browser jars.
    return !WbServlet.disableJxBrowser && WbServlet.hasLocalJxJars();
  }

  public static boolean isJxBrowserJarRequest(String uri)
  {
    // Example: /wb/bin/ext/jxbrowser/runtime.jar and
    // /wb/bin/ext/jxbrowser/jxbrowser-win64-7.12.jar are accepted, and anything outside the prefix
    // or with another name is not.
    String prefix = "/wb/bin/ext/jxbrowser/";
    if (uri.startsWith(prefix))
    {
      String file = uri.substring(prefix.length());
      return "runtime.jar".equals(file) || JX_BROWSER_FILENAME_PATTERN.matcher(file).matches();
    }
    return false;
  }

///////////////////////////////////////////////////////////////////////////////////////
// nwl Launcher Page
///////////////////////////////////////////////////////////////////////////////////////

  private void createShortcuts(Map<String, String> templateParams, Lexicon lex)
  {
    // Picks one lexicon text for the combination of the two shortcut settings; with neither
    // enabled the value is empty so the template placeholder still resolves.
    if (createMenuShortcut() && createDesktopShortcut())
    {
      templateParams.put("shortcut", lex.getText("webStart.download.useShortcut"));
    }
    else if (createMenuShortcut())
    {
      templateParams.put("shortcut", lex.getText("webStart.download.useMenuShortcut"));
    }
    else if (createDesktopShortcut())
    {
      templateParams.put("shortcut", lex.getText("webStart.download.useDesktopShortcut"));
    }
    else
    {
      templateParams.put("shortcut", "");
    }
  }

  private void generateWbLiteDownloadPage(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    Lexicon lex = Lexicon.make("web", new WebStartJnlpContext(req));
    resp.setCharacterEncoding("UTF-8");
    resp.setContentType("text/html");
    try (PrintWriter out = resp.getWriter())
    {
      Map<String, String> templateParams = new HashMap<>();
      templateParams.put("title", lex.getText("nwl.title"));
      // The login stylesheet template is processed only when the web service has a loginCss entry;
      // otherwise the placeholder gets an empty string.
      if (webService.get("loginCss") != null)
      {
        templateParams.put("loginCss", Template.process
          (BOrd.make("module://web/com/tridium/web/rc/loginCssN4.vm")));
      }
      else
      {
        templateParams.put("loginCss", "");
      }
      templateParams.put("downloadMsg", lex.getText("nwl.download.getFile"));
      templateParams.put("getFile", lex.getText("nwl.download.getFileLink"));
      // The install link points at PATH_NWL_DOWNLOAD_EXEC on this server, whose doGet branch then
      // streams or redirects to the installer.
      String externalLink = PATH_NWL_DOWNLOAD_EXEC;
      String wbLiteExternalAnchor = "<a id=\"niagara_webLauncherExternalLink\" href=\"" +
        externalLink +
        "\">" +
        lex.getHtmlSafe("nwl.link.installer") +
        "</a>";
      // The lead-in text gets a single space argument, and the anchor is appended after it; both
      // parts use HTML-safe lexicon calls because they are inserted as markup.
      templateParams.put("getNWL",
        lex.getHtmlSafeText("nwl.download.getNWL", new Object[] { " " }) + wbLiteExternalAnchor);
      templateParams.put("runFile", lex.getText("nwl.download.runFile"));
      templateParams.put("closeBrowser", lex.getText("nwl.download.closeBrowser"));
      createShortcuts(templateParams, lex);
      BOrd template = BOrd.make("module://web/com/tridium/web/rc/wbliteDownloadN4.vm");
      // All placeholders are filled before Template.process substitutes them into the module's
      // download page template.
      out.print(Template.process(templateParams, template));
    }
  }

///////////////////////////////////////////////////////////////////////////////////////
// Inner classes
///////////////////////////////////////////////////////////////////////////////////////

  private static class JnlpOptions
  {
    static JnlpOptions instance()
    {
      // Initialization-on-demand holder: the singleton is built on the first instance() call, and
      // class initialization makes that construction run once even under concurrent requests.
      return JnlpOptionsHolder.INSTANCE;
    }

    private static class JnlpOptionsHolder
    {
      private static final JnlpOptions INSTANCE = new JnlpOptions();
    }

    private String getAppTitle()
    {
      return appTitle;
    }

    private String getJavaVmOptions()
    {
      return vmArgs;
    }

    private String getShortcutIconOrd()
    {
      return shortcutIcon;
    }

    private String getBrandVendor()
    {
      return brandVendor;
    }

    private boolean hasBrandAppIcon()
    {
      return appIcon != null;
    }

    private String getBrandAppIconOrd()
    {
      return appIcon;
    }

    /**
     * Load failures are logged as warnings, leaving defaults or null values in place instead of
     * failing requests.
     */
    private JnlpOptions()
    {
      try
      {
        loadVmOptions();
        loadBrandOptions();
      }
      catch (IOException | ServletException e)
      {
        log.log(Level.WARNING, "Failed to read Web Start JNLP options.", e);
      }
    }

    private void loadVmOptions()
      throws IOException, ServletException
    {
      try
      {
        AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
        {
          public Void run() {
            try
            {
              // Reads etc/nre.properties under the Niagara user home; when the file is absent,
              // vmArgs stays null.
              File file = new File(Sys.getNiagaraUserHome(),
                "etc" + File.separator + "nre.properties");
              if (file.exists())
              {
                FileInputStream in = new FileInputStream(file);
                Properties nreProperties = new Properties();
                nreProperties.load(in);
                in.close();

                // Only the webstart.java.options key is taken from the file.
                vmArgs = nreProperties.getProperty(
                  "webstart.java.options", null);
              }
            }
            catch (IOException ex)
            {
              ex.printStackTrace();
            }
            return null;
          }
        });
      }
      catch (PrivilegedActionException e)
      {
        WebUtil.handleServletPrivilegedException(e);
      }
    }

    private void loadBrandOptions()
      throws IOException, ServletException
    {
      // Defaults are restored before reading, so a missing brand file yields the default title,
      // shortcut icon and vendor; appIcon is not reset and keeps its last value.
      appTitle = DEFAULT_APP_TITLE;
      shortcutIcon = DEFAULT_SHORTCUT_ICON;
      brandVendor = DEFAULT_VENDOR;
      try
      {
        AccessController.doPrivileged(new PrivilegedExceptionAction<Void>()
        {
          public Void run() {
            try
            {
              File file = new File(Sys.getNiagaraHome(),
                "etc" + File.separator + "brand.properties");
              if (file.exists())
              {
                FileInputStream in = new FileInputStream(file);
                Properties brandProperties = new Properties();
                brandProperties.load(in);
                in.close();

                String stationName = Sys.getStation().getStationName();

                // Title fallback order: webstart.title, then the station name when it is
                // non-empty, then the default title.
                appTitle = brandProperties.getProperty("webstart.title",
                    !stationName.equals("") ? stationName : DEFAULT_APP_TITLE);

                shortcutIcon = brandProperties.getProperty("webstart.shortcut.icon",
                  DEFAULT_SHORTCUT_ICON);

                appIcon = brandProperties.getProperty("webstart.icon", null);

                // Vendor fallback order: webstart.vendor, then Brand.getBrandId(), then the
                // brand.id property, then the default vendor. License errors from Brand just move
                // on to the next step.
                brandVendor = brandProperties.getProperty("webstart.vendor", null);
                if (brandVendor == null)
                {
                  try
                  {
                    brandVendor = Brand.getBrandId();
                  }
                  catch (FeatureNotLicensedException | LicenseDatabaseException ignored)
                  {
                  }
                  if (brandVendor == null)
                  {
                    brandVendor = brandProperties.getProperty("brand.id", DEFAULT_VENDOR);
                  }
                }
              }
            }
            catch (IOException ex)
            {
              ex.printStackTrace();
            }
            return null;
          }
        });
      }
      catch (PrivilegedActionException e)
      {
        WebUtil.handleServletPrivilegedException(e);
      }
    }

    /**
     * Written by the two load methods and read through the private getters; vmArgs and appIcon may
     * be null, while loadBrandOptions sets defaults for the other three first.
     */
    private String vmArgs;
    private String appTitle;
    private String shortcutIcon;
    private String appIcon;
    private String brandVendor;

    private static final String DEFAULT_APP_TITLE = "Niagara Web Start";
    private static final String DEFAULT_SHORTCUT_ICON = "module://icons/x32/workbench.png";
    private static final String DEFAULT_VENDOR = "Acme";
  }


///////////////////////////////////////////////////////////////////////////////////////
// Context
///////////////////////////////////////////////////////////////////////////////////////
  
  /**
   * Context carrying the request's locale for lexicon lookups.
   */
  private static class WebStartJnlpContext
    implements Context
  {
    public WebStartJnlpContext(HttpServletRequest req)
    {
      // Locale.toString gives forms such as en or en_US, which the lexicon uses as the language.
      lang = req.getLocale().toString();
    }
    
    public String getLanguage() { return lang; }
    /**
     * Only the language is supplied, and facets, user and base are null, so lookups depend on the
     * locale alone.
     */
    public BObject getFacet(String name) { return null; }
    public BFacets getFacets() { return null; }
    public BUser getUser() { return null; }
    public Context getBase() { return null; }
    
    String lang;
  }


///////////////////////////////////////////////////////////////////////////////////////
// Getting BWebStartConfig easily
///////////////////////////////////////////////////////////////////////////////////////
  
  private static BWebStartConfig getWebStartConfig()
  {
    // Fills the shared static field when it is still null, then asks the service for its web-start
    // config on every call.
    if (webService == null) webService = (BWebService)Sys.getService(BWebService.TYPE);
    return webService.getWebStartConfig();
  }

///////////////////////////////////////////////////////////////////////////////////////
// String constants
///////////////////////////////////////////////////////////////////////////////////////

  public static String makeWbLitePath(String initialPath)
  {
    // Example: an initial path P gives /webstart/launcher.nwl?path= followed by
    // HttpUtil.encodeUrl(P); setJnlpCookies later URL-decodes the text after path=.
    return PATH_WBLITE_LAUNCHER_NWL + '?' + PATH_QUERY_PREFIX + HttpUtil.encodeUrl(initialPath);
  }


  //JNLP names
  // unauthenticated web start pages
  private static final String PATH_NWL_DOWNLOAD_PAGE =        "/webstart/nwl";
  private static final String PATH_NWL_DOWNLOAD =             "/webstart/nwl_download";
  private static final String PATH_WBLITE_LAUNCHER_NWL =      "/webstart/launcher.nwl";
  private static final String PATH_WEBSTART_PARAMS =          "/webstart/webstartparams";
  private static final String PATH_WEBSTART_SHORTCUT_ICON =   "/webstart/shortcut-icon";
  private static final String PATH_WEBSTART_APP_ICON =        "/webstart/app-icon";

  // launcher file and installer paths
  static final String PATH_NWL_REDIRECT =                    "/webstart/nwl_redirect/";
  static final String PATH_NWL_DOWNLOAD_EXEC =               "/webstart/NiagaraWebLauncher.msi";

  /**
   * Paths answered before login through matchDeferredAuthRequest; station-specific launcher files
   * under PATH_NWL_REDIRECT are covered by the pattern below instead.
   */
  private static final String[] UNAUTHENTICATED_URI_WHITELIST = new String[] {
    PATH_WEBSTART_PARAMS,
    PATH_NWL_DOWNLOAD_PAGE,
    PATH_NWL_DOWNLOAD,
    PATH_WBLITE_LAUNCHER_NWL,
    "/webstart/jnlpdownload.css",
    PATH_WEBSTART_SHORTCUT_ICON,
    PATH_WEBSTART_APP_ICON,
    PATH_NWL_DOWNLOAD_EXEC
  };

  /**
   * PATH_NWL_REDIRECT is inserted unquoted, and none of its characters has a special regex
   * meaning. The name part is one or more non-whitespace characters other than backslash, slash
   * and dot.
   */
  private static final Pattern WBLITE_REDIRECT_PATTERN = Pattern.compile(
    '^' + PATH_NWL_REDIRECT +  "[\\S&&[^\\\\/\\.]]+\\.nwl" + '$');

  /**
   * Matches jxbrowser-, an optional alphanumeric segment with a dash, one or more digit groups
   * each followed by one dot, and then jar. Example: jxbrowser-7.12.jar and
   * jxbrowser-win64-7.12.jar both match.
   */
  private static final Pattern JX_BROWSER_FILENAME_PATTERN = Pattern.compile("^jxbrowser-((?:[a-zA-Z0-9]+)-){0,1}([0-9]+\\.{1})+jar$");

  //JNLP other Strings
  private static final String PATH_QUERY_PREFIX = "path=";
  private static final String INITIAL_PATH_COOKIE_NAME = "niagara_webstart_path";

  static Logger log = Logger.getLogger("web.webstart");

  /**
   * Set only in init and never refreshed, so a license change takes effect only when the servlet
   * is initialized again.
   */
  private boolean licenseWb;

  private static BWebService webService;
  /**
   * Starts at class load time, so an If-Modified-Since date from before that moment does not
   * produce a 304.
   */
  private static long jnlpTimestamp = System.currentTimeMillis();

  // Read the system properties once, in privileged blocks.
  private final static String HTTP_CONNECT_TIMEOUT =
    AccessController.doPrivileged((PrivilegedAction<String>)()->
      System.getProperty("niagara.applet.httpConnectTimeout", "60000"));
  private final static String DEFAULT_READ_TIMEOUT =
    AccessController.doPrivileged((PrivilegedAction<String>)()->
      System.getProperty("niagara.applet.defaultReadTimeout", "60000"));
  private final static String BROWSER_FILE_EXTS =
    AccessController.doPrivileged((PrivilegedAction<String>)()->
      System.getProperty("niagara.webstart.browserFileExts", "pdf"));
  private final static String JX_BROWSER_LOG_LEVEL =
    AccessController.doPrivileged((PrivilegedAction<String>)()->
      System.getProperty("niagara.jxbrowser.log", "OFF"));

  // The default URL to an external NWL distribution file
  private final static String DEFAULT_NWL_DOWNLOAD_URL = "https://installer.downloads.example";
}
