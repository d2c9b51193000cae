/*
 * Serves the workbench applet's HTTP endpoints and builds the HTML and JavaScript that launch it.
 * doGet checks a license flag that init cached, then dispatches on the lower-cased request URI.
 * Some handlers stream module, ext-jar and zip files through preDownload and download. Others
 * write small plain-text replies such as module lists, logon attributes and lexicon properties.
 * The static entry points serviceView, writeApplet and embedApplet re-check the ui.wb license and
 * emit either an applet descriptor script for launcher clients or a message for everyone else.
 * Module CRCs are cached in a shared static map, and the web service is looked up lazily into a
 * static field.
 */
package com.tridium.web.servlets;

import com.tridium.session.NiagaraSession;
import com.tridium.session.SessionManager;
import com.tridium.sys.DefaultBootEnv;
import com.tridium.sys.Nre;
import com.tridium.sys.module.DefaultModulesFileManager;
import com.tridium.sys.module.ManagedFile;
import com.tridium.sys.module.ManagedModuleFile;
import com.tridium.sys.module.ModulesFileManager;
import com.tridium.sys.registry.NModuleInfo;
import com.tridium.sys.registry.NRegistry;
import com.tridium.util.EscUtil;
import com.tridium.web.CookieUtil;
import com.tridium.web.HttpHeaderUtil;
import com.tridium.web.WebUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.baja.agent.AgentInfo;
import javax.baja.file.BIFile;
import javax.baja.firewall.BServerPort;
import javax.baja.io.HtmlWriter;
import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.naming.BOrd;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.nre.util.FileUtil;
import javax.baja.registry.LexiconInfo;
import javax.baja.registry.ModuleInfo;
import javax.baja.registry.TypeInfo;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BModule;
import javax.baja.sys.BSimple;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;
import javax.baja.web.BAppletModuleCachingType;
import javax.baja.web.BWebProfileConfig;
import javax.baja.web.BWebService;
import javax.baja.web.UserAgent;
import javax.baja.web.WebOp;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.owasp.encoder.Encode;

/**
 * Only the two license flags are per-instance state, set in init; everything else is static, so
 * the static entry points can be called from page rendering outside any request to this servlet.
 */
public class WbServlet extends HttpServlet
{
  /**
   * Reads the ui.wb and ui.wb.admin license booleans once, at servlet start. If the feature lookup
   * throws, the exception is swallowed and both flags stay false, so doGet then answers every
   * request with 403.
   */
  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);

    BWebService service = (BWebService)Sys.getService(BWebService.TYPE);
    try
    {
      Feature feature = service.getLicenseFeature();
      licenseWb = feature.getb("ui.wb", false);
      licenseWbAdmin = feature.getb("ui.wb.admin", false);
    }
    catch (Exception ex)
    {
    }
  }

/////////////////////////////////////////////////////////////////
// Download or Write Content
/////////////////////////////////////////////////////////////////

  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
  {
    // Checked before any routing, so without the license even the keepalive endpoint is refused.
    if (!licenseWb)
    {
      resp.sendError(403);
      return;
    }

    // Lower-casing makes route matching case-insensitive. Handlers that need the exact path, such
    // as downloadModule and downloadExtJar, re-read req.getRequestURI() themselves.
    String uri = req.getRequestURI().toLowerCase();

    // The bare directory path returns at once, leaving the container's default empty response.
    if (uri.equals("/wb/"))
      return;
    // Jar downloads are routed before neverCache is applied, so they may be cached by the client
    // and later revalidated through the If-Modified-Since check in preDownload.
    if ((uri.startsWith("/wb/wbapplet")) && (uri.endsWith(".jar")))
    {
      downloadAppletJar(req, resp);
    }
    else if (uri.startsWith("/wb/ext/") || uri.startsWith("/wb/bin/"))
    {
      downloadExtJar(req, resp);
    }
    else if (uri.startsWith("/wb/module/baja"))
    {
      // Versioned module paths such as /wb/module/baja-<version>.jar, as listed by
      // getJarDependencies, match here, before the exact /wb/module route below; downloadModule
      // then takes the name from the path.
      downloadModule(req, resp);
    }
    else
    {
      // Every endpoint below returns live data, so caching headers are disabled before dispatch.
      HttpHeaderUtil.neverCache(resp);
      if (uri.equals("/wb/keepalive"))
        writeOneSpace(resp);
      else if (uri.equals("/wb/module"))
        downloadModule(req, resp);
      else if (uri.equals("/wb/modulelist"))
        downloadModuleList(req, resp);
      else if (uri.startsWith("/wb/lexiconmodulelist"))
        downloadLexiconModuleList(req, resp);
      else if (uri.equals("/wb/modulecachinginfo"))
        downloadModuleCachingInfo(req, resp);
      else if (uri.startsWith("/wb/readzip/"))
        downloadZip(req, resp);
      else if (uri.startsWith("/wb/logon"))
        logon(req, resp);
      else if (uri.equals("/wb/facetkeys"))
        downloadFacetKeys(req, resp);
      else if (uri.startsWith("/wb/sysprops"))
        downloadSystemPropertiesFile(req, resp);
      else if (uri.startsWith("/wb/killntokens"))
        killNTokens(req, resp);
      else if (uri.equals("/wb/webstartextjars"))
        getWebstartExtJarNames(resp);
      else if (uri.equals("/wb/webstartlex"))
        downloadWebStartLex(req, resp, req.getLocale());
      else if (uri.equals("/wb/policy"))
      {
        // downloadPolicy runs inside doPrivileged so that its directory listing is checked against
        // this class's permissions rather than those of every caller on the stack. The IOException
        // is caught inside the lambda because PrivilegedAction.run cannot throw checked
        // exceptions.
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
          try
          {
            downloadPolicy(req, resp);
          }
          catch (IOException e)
          { /*ignore*/ }
          return null;
        });
      }
      else
      {
        // Unrecognised /wb/ paths are logged at severe level and answered with 404.
        log.severe("Unknown wb req: " + uri);
        resp.sendError(404);
      }
    }
  }

  /**
   * Sends a complete 200 response whose body is exactly one space, with the length declared as 1.
   * keepalive and killNTokens use it as their body.
   */
  private static void writeOneSpace(HttpServletResponse resp)
    throws IOException
  {
    resp.setStatus(200);
    resp.setContentLength(1);
    resp.getWriter().write(' ');
  }

  /**
   * getSession(false) never creates a session, so NTOKENs are invalidated only when one already
   * exists. The NTOKEN cookie is then overwritten with an empty value and max age 0, which makes
   * the browser delete it. HttpOnly is left off to match the script-readable cookie set in
   * embedAppletForPlugin.
   */
  private static void killNTokens(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    HttpSession session = request.getSession(false);
    if (session != null)
      SessionManager.invalidateNtokens(session.getId());
    Cookie removeNtoken = CookieUtil.createCookie("NTOKEN", "", 0);
    removeNtoken.setHttpOnly(false);
    response.addCookie(removeNtoken);
    writeOneSpace(response);
  }

  void downloadAppletJar(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    try
    {
      // The applet jar is resolved from the web module by ord; if the ord cannot be resolved, the
      // UnresolvedException handler below turns it into a 404 and logs a warning.
      BIFile file = (BIFile)BOrd.make("module://web/wbapplet/wbapplet.jar").get();
      resp.setContentType(jarMimeType);
      resp.setContentLength((int)file.getSize());
      OutputStream out = null;
      try (InputStream stream = file.getInputStream())
      {
        out = resp.getOutputStream();
        FileUtil.pipe(stream, file.getSize(), out);
      }
      finally
      {
        // The input stream is closed by try-with-resources, while the response output stream is
        // closed here through WebUtil even when piping throws.
        WebUtil.closeOutputStream(out);
      }
    }
    catch (UnresolvedException ue)
    {
      resp.sendError(404, "wbapplet not found, check module content filter");
      BWebService.log.warning("wbapplet not found, check module content filter");
    }
  }

  /**
   * Serves one file from the security/policy directory under Sys.getNiagaraHome(). The file
   * parameter is compared for equality against each directory entry's name, so only a direct child
   * of that directory can match. If nothing matches, the loop body never runs and the response is
   * left untouched.
   */
  void downloadPolicy(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    File policyDir = new File(Sys.getNiagaraHome(), "security/policy");

    if (!policyDir.exists() || !policyDir.isDirectory())
    {
      resp.sendError(404, "could not find directory \"" + policyDir.getPath() + '\"');
      return;
    }

    // pipe file to response if found
    String fileName = req.getParameter("file");
    if (fileName != null)
    {
      for (File file : policyDir.listFiles((dir, name) -> name.equals(fileName)))
        download(req, resp, file, "text/plain", false);
    }
    else
    {
      resp.sendError(404, "could not find policy file");
    }
  }

  void downloadModule(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    // get and validate name
    String modulePartName = req.getParameter("name");
    // Without a name parameter, the name is taken from a path like /wb/module/baja-<version>.jar.
    // Stripping the prefix and .jar leaves baja-<version>, and cutting at the last hyphen leaves
    // baja. A path with no hyphen gives lastIndexOf -1, and substring then throws
    // StringIndexOutOfBoundsException.
    if (modulePartName == null && req.getRequestURI().contains("/wb/module/"))
    {
      modulePartName = req.getRequestURI().replace("/wb/module/", "");
      modulePartName = modulePartName.replace(".jar", "");
      modulePartName = modulePartName.substring(0, modulePartName.lastIndexOf('-'));
    }
    // A missing name ends the request with a SyntaxException rather than an HTTP error status.
    if (modulePartName == null)
      throw new SyntaxException("missing name param");
    // The name must equal File.getName() of itself, so any path separator turns it into a path and
    // gets it rejected. NUL is replaced before building the File, so a name containing NUL fails
    // the comparison instead of reaching the file system.
    if (!new File(modulePartName.replace('\0', 'x')).getName().equals(modulePartName))
      throw new SyntaxException("invalid name param");

    // find file
    File file = Nre.bootEnv.findDependency(modulePartName);

    // preDownload runs again inside download; calling it here first lets a 404 or 304 return
    // before the fine log line is written.
    if (preDownload(req, resp, file))
      return;

    if (log.isLoggable(Level.FINE))
      log.fine("downloadModule: " + file);
    download(req, resp, file, jarMimeType, false);
  }

  void downloadModuleList(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    // Each registered module becomes one line in printModuleInfo's format.
    resp.setContentType("text/plain");
    PrintWriter out = resp.getWriter();

    for (ModuleInfo module : Sys.getRegistry().getModules())
      printModuleInfo((NModuleInfo)module, out);
  }

  /**
   * Send a list of modules that contain lexicons,
   * for the given locale.
   */
  void downloadLexiconModuleList(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    // Only lexicons whose language string equals the locale parameter exactly are listed. A
    // missing parameter throws IOException instead of sending an error status.
    String local = req.getParameter("locale");
    if (local == null) throw new IOException("missing locale param");
    NRegistry reg = (NRegistry)Sys.getRegistry();
    resp.setContentType("text/plain");
    PrintWriter out = resp.getWriter();

    // One module can hold several lexicons for the same language, so module part names already
    // printed are skipped to give each module only one line.
    Set<String> lexiconModules = new HashSet<>();
    for (LexiconInfo info : reg.getLexicons())
      if (info.getLanguage().equals(local))
      {
        NModuleInfo moduleInfo = (NModuleInfo)reg.getModule(info.getContainerModuleName(),
                                                            info.getContainerRuntimeProfile());
        if (lexiconModules.contains(moduleInfo.getModulePartName()))
          continue;
        lexiconModules.add(moduleInfo.getModulePartName());
        printModuleInfo(moduleInfo, out);
      }
  }

  /**
   * Prints the given module's info to the <code>PrintWriter</code>
   * specified using the same delimited text layout as downloadModuleList()
   */
  private static void printModuleInfo(NModuleInfo moduleInfo, PrintWriter out)
  {
    // The CRC stays -1 unless the web service uses user module caching. In that case the module's
    // jar is found in the modules file set and its CRC is taken from the shared cache. Each output
    // line has the form partName=moduleName;profile;vendorVersion;buildTime;crc; and ends with a
    // semicolon.
    long crc = -1;
    if (getWebService().getAppletModuleCachingType().equals(BAppletModuleCachingType.user))
    {
      DefaultModulesFileManager.ModuleFileSet moduleFiles =
        ((DefaultModulesFileManager)DefaultModulesFileManager.get().get()).init(false);
      crc = getCRC(moduleFiles.getByModuleName(moduleInfo.getModuleName(), moduleInfo.getRuntimeProfile()).getFile());
    }
    out.println(moduleInfo.getModulePartName() + '=' + moduleInfo.getModuleName() +
                ';' + moduleInfo.getRuntimeProfile().name() + ';' + moduleInfo.getVendorVersion() +
                ';' + moduleInfo.getBuildTime() + ';' + crc + ';');
  }

  /**
   * Entries are keyed by file name and computed under a lock on the map, so each name's CRC is
   * computed at most once per process, and later calls return that first value.
   */
  private static long getCRC(File file)
  {
    synchronized (crcs)
    {
      return crcs.computeIfAbsent(file.getName(), k -> FileUtil.getCrc(file));
    }
  }

  public static void downloadModuleCachingInfo(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    // Writes a single token such as moduleCachingType=<tag>, with no trailing newline.
    resp.getWriter().print("moduleCachingType=" + getWebService().getAppletModuleCachingType().getTag());
  }

  void downloadExtJar(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    // mangle name
    String uri = req.getRequestURI();
    // Only the last path segment is used to pick one of the known ext jars.
    String name = uri.substring(uri.lastIndexOf("/")+1);

    ManagedFile jar = null;
    ModulesFileManager modulesFileManager = ((DefaultBootEnv)Nre.bootEnv).getModulesFileManager();
    // Names starting with one of five fixed prefixes and ending in .jar map to fixed files under
    // bin/ext. A versioned request such as nre-<version>.jar therefore still resolves to
    // bin/ext/nre.jar, and the version in the name is not checked.
    if ((name.startsWith("nre")) && (name.endsWith(".jar")))
      jar = modulesFileManager.getExtFile("bin/ext/nre.jar");
    else if ((name.startsWith("cryptoCore")) && (name.endsWith(".jar")))
      jar = modulesFileManager.getExtFile("bin/ext/cryptoCore.jar");
    else if ((name.startsWith("jettyWrapper")) && (name.endsWith(".jar")))
      jar = modulesFileManager.getExtFile("bin/ext/jettyWrapper.jar");
    else if ((name.startsWith("niagarad")) && (name.endsWith(".jar")))
      jar = modulesFileManager.getExtFile("bin/ext/niagarad.jar");
    else if (name.startsWith("daemonCrypto") && name.endsWith(".jar"))
    {
      jar = modulesFileManager.getExtFile("bin/ext/daemonCrypto.jar");
    }
    else if (uri.contains("ext/"))
    {
      // For any other name, everything from ext/ onward is appended to bin/. For example,
      // /wb/bin/ext/sub/x.jar looks up bin/ext/sub/x.jar. A path with no ext/ in it leaves jar
      // null.
      int idx = uri.indexOf("ext/");
      jar = modulesFileManager.getExtFile("bin/" + uri.substring(idx));
    }
    // A name with no mapping, or a mapped file that is absent on disk, gets 404.
    if ((jar == null) || !jar.getFile().exists())
      resp.sendError(404);
    else
    {
      try
      {
        // A SocketException from a client dropping the connection mid-transfer is discarded; other
        // IOExceptions still propagate.
        download(req, resp, jar.getFile(), jarMimeType, false);
      }
      catch (SocketException ignored)
      {
      }
    }

  }

  void downloadZip(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    // check /wb/readzip/[registry|lib|etc|defaults]/xxx.zip
    String uri = req.getRequestURI();
    // Strips /wb/readzip and the slash after it, so /wb/readzip/lib/a.zip gives lib/a.zip.
    String path = uri.substring("/wb/readzip".length()+1);
    // Paths containing .. or outside the registry, lib, etc and defaults roots are answered with
    // 404.
    if (path.contains("..")
      || !(path.startsWith("registry/") ||
           path.startsWith("lib/") ||
           path.startsWith("etc/") ||
           path.startsWith("defaults/")))
    {
      resp.sendError(404);
      return;
    }

    // local path
    File homeDir = path.startsWith("defaults/") ?
      Sys.getNiagaraHome() : Sys.getNiagaraUserHome();
    // URL slashes become the platform separator before the path is joined to the home directory.
    path = path.replace('/', File.separatorChar);

    // pipe to response
    File file = new File(homeDir, path);
    try
    {
      // The niagara zip mime type makes download wrap the output in GZIPOutputStream and skip the
      // content length. Any exception is printed rather than rethrown, so a failure after the
      // headers are sent leaves a truncated reply.
      download(req, resp, file, niagaraZipMimeType, false);
    }
    catch (Exception se)
    {
      se.printStackTrace();
    }
  }

  void downloadFacetKeys(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    // Serves the fixed facetKeys.properties file under defaults/workbench of the install home,
    // with a 304 or 404 from preDownload and client disconnects ignored.
    File file = new File(Sys.getNiagaraHome(),
      "defaults" + File.separator + "workbench" + File.separator + "facetKeys.properties");
    if (preDownload(req, resp, file))
      return;
    try
    {
      download(req, resp, file, "text/plain", false);
    }
    catch (SocketException ignored)
    {
    }
  }

  void downloadSystemPropertiesFile(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    // Works like downloadPolicy, but it matches the file parameter against entries of the defaults
    // directory under the install home.
    File defaultsDir = new File(Sys.getNiagaraHome(), "defaults");

    if (!defaultsDir.exists() || !defaultsDir.isDirectory())
    {
      resp.sendError(404, "could not find directory \"" + defaultsDir.getPath() + '\"');
      return;
    }

    // pipe file to response if found
    String fileName = req.getParameter("file");
    if (fileName != null)
    {
      for (File file : defaultsDir.listFiles((dir, name) -> name.equals(fileName)))
        download(req, resp, file, "text/plain", false);
    }
    else
    {
      resp.sendError(404, "could not find system properties file");
    }
  }

  void logon(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    try
    {
      // Writes key=value lines describing the logged-on user and the fox connection settings. With
      // no user service the reply is 503.
      BUserService service = BUserService.getService();
      if (service == null)
      {
        resp.sendError(503);
        return;
      }
      // unescape the principal name to get the user name
      BUser user = service.getUser(EscUtil.slot.unescape(req.getUserPrincipal().getName()));

      // The user is found by unescaping the principal name with EscUtil.slot. A missing principal
      // or unknown user causes an exception, which is wrapped into IOException at the end of the
      // method.
      resp.setContentType("text/plain");
      PrintWriter out = resp.getWriter();
      out.print("username="+user.getUsername() + '\n');

      BWebService webService = (BWebService)Sys.getService(BWebService.TYPE);
      boolean httpsEnabled = webService.getHttpsEnabled();
      boolean httpEnabled = webService.getHttpEnabled();
      boolean httpsOnly = webService.getHttpsOnly();
      // The fox service is found by type name, and its properties are read by name and cast, so a
      // missing service or property also ends in the wrapped IOException.
      BComponent foxService = Sys.getService(Sys.getType("fox:FoxService"));
      boolean foxEnabled = ((BBoolean)foxService.get("foxEnabled")).getBoolean();
      boolean foxsEnabled = ((BBoolean)foxService.get("foxsEnabled")).getBoolean();

      boolean secureScheme = req.getScheme().equalsIgnoreCase("https");
      boolean secureSettings = httpsEnabled && foxsEnabled;
      boolean nonSecureSettings = httpEnabled && foxEnabled;

      int foxPort = ((BServerPort)foxService.get("foxPort")).getPublicServerPort();
      int foxsPort = ((BServerPort)foxService.get("foxsPort")).getPublicServerPort();
      // Picks the single port sent to the client. An HTTPS request gets foxsPort when HTTPS and
      // foxs are both enabled, and -1 otherwise. An HTTP request gets foxPort when HTTP and fox
      // are both enabled; otherwise it gets foxsPort when httpsOnly and the secure settings hold,
      // else -1.
      foxPort = secureScheme ? (secureSettings ? foxsPort : -1) : (nonSecureSettings ? foxPort :
        ((httpsOnly && secureSettings) ? foxsPort : -1));

      // Only HTTPS requests announce useFoxs and try to add the certificate fingerprint.
      if (secureScheme)
      {
        out.print("useFoxs=true\n");

        // get certificate alias
        BString alias = (BString)foxService.get("foxsCert");
        IKeyStore keyStore = CertManagerFactory.getInstance().getKeyStore();
        X509Certificate cert = keyStore.getCertificate(alias.getString());

        // extract a sha1 fingerprint to write as attribute
        try
        {
          // The fingerprint helper is loaded reflectively from the platCrypto module. Any failure,
          // such as a missing class, an unknown alias or a null certificate, just omits the
          // sha1FingerPrint line and lets logon continue.
          Class<?> NX509CertificateClass = Sys.loadClass("platCrypto", "com.tridium.crypto.core.cert.NX509Certificate");
          Method extractSHA1Fingerprint = NX509CertificateClass.getMethod("extractSHA1Fingerprint", X509Certificate.class);
          String fp = (String)extractSHA1Fingerprint.invoke(null, cert);
          out.print("sha1FingerPrint=" + fp + '\n');
        }
        catch (Exception ignore)
        {
          // don't die if there are problems writing the attribute
        }
      }
      out.print("foxPort="+foxPort + '\n');
      // The admin flag comes from the ui.wb.admin license read in init, not from the user's
      // permissions.
      out.print("admin="+licenseWbAdmin + '\n');
      out.print("userFacets="+user.getFacets().encodeToString() + '\n');

      String httpSession = req.getRequestedSessionId();
      NiagaraSession session = null;
      // The session is fetched only when the client sent a session id, and it is cast to
      // NiagaraSession. The super-session id and the current super session's CSRF token are then
      // written.
      if (httpSession != null)
        session = (NiagaraSession)req.getSession();
      if (session != null)
      {
        out.print("httpSuperSession="+session.getSuperId() + '\n');
        out.print("csrfToken=" + SessionManager.getCurrentNiagaraSuperSession().getCsrfToken() + '\n');
      }
    }
    catch(Exception e)
    {
      // IOExceptions are rethrown unchanged and anything else is wrapped, so the only checked
      // failure callers see is IOException.
      if (!(e instanceof IOException))
        throw new IOException(e);
      throw (IOException)e;
    }
  }

  /////////////////////////////////////////////////////////////////
  // Helpers
  /////////////////////////////////////////////////////////////////

  boolean preDownload(HttpServletRequest req, HttpServletResponse resp, File file)
    throws IOException
  {
    // check exists
    if (file == null || !file.exists())
    {
      // Returning true means the response is already finished and the caller must stop. A null
      // file is treated like a missing one.
      resp.sendError(404);
      return true;
    }

    // check if modified
    long lastMod = (file.lastModified()/1000) * 1000;
    // File times have millisecond precision but HTTP dates carry whole seconds, so lastMod is cut
    // to the second. A file modified at 1,700,000,123,456 ms becomes 1,700,000,123,000, which
    // compares equal to a header echoing that Last-Modified value. getDateHeader returns -1 when
    // the header is absent, and that skips the check.
    long ifMod   = req.getDateHeader("If-Modified-Since");
    if (ifMod != -1 && lastMod <= ifMod)
    {
      if (log.isLoggable(Level.FINE)) log.fine("download not-modified: " + file);
      // The not-modified status is sent through sendError, so no file body follows.
      resp.sendError(HttpServletResponse.SC_NOT_MODIFIED);
      return true;
    }

    return false;
  }

  /**
   * Has three output modes. When zip is true, it sets a gzip content-encoding header and pipes the
   * file bytes unchanged. The niagara zip mime type compresses on the fly with no length header.
   * Every other type sends the raw bytes with a content length. Every caller in this class passes
   * zip as false.
   */
  void download(HttpServletRequest req, HttpServletResponse resp,
                File file, String mimeType, boolean zip)
    throws IOException
  {
    // check exists and modifed
    if (preDownload(req, resp, file)) return;

    // don't set content length when zipped
    int len = (int)file.length();
    // The length is read before the stream is opened; it is the file's size, cast to int.
    resp.setContentType(mimeType);

    // pipe it out
    try (InputStream in = new BufferedInputStream(new FileInputStream(file)))
    {
      OutputStream out = null;
      try
      {
        if (zip)
        {
          resp.setHeader("content-encoding", "gzip");
          out = resp.getOutputStream();
        }
        else if (niagaraZipMimeType.equals(mimeType))
          out = new GZIPOutputStream(resp.getOutputStream());
        else
        {
          // A content length is declared only when the bytes sent are exactly the file's bytes,
          // since on-the-fly gzip changes the size.
          resp.setContentLength(len);
          out = resp.getOutputStream();
        }
        // set Last-Modified header from file
        HttpHeaderUtil.setLastModified(resp, file);
        // Last-Modified must be set here, before the body is written, because headers cannot
        // change once output is committed.
        FileUtil.pipe(in, len, out);
      }
      finally
      {
        WebUtil.closeOutputStream(out);
      }
    }
  }

  /////////////////////////////////////////////////////////////////
  // Entry Points
  /////////////////////////////////////////////////////////////////

  /**
   * Service to serve up the web view using the wbapplet.
   */
  public static void serviceView(AgentInfo viewInfo, WebOp op)
    throws Exception
  {
    // Without an authenticated user the reply is a bare 403 and no HTML is written.
    BUser user = BUser.getCurrentAuthenticatedUser();
    if (user == null)
    {
      op.getResponse().sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }
    op.setContentType("text/html");
    // The page names the current ord and user inside the applet parameters, so it is marked not to
    // be cached or stored.
    op.getResponse().setHeader("Cache-Control", "no-cache, no-store");
    HtmlWriter out = new HtmlWriter(op.getWriter());

    out.w("<html>");
    out.w("<head>");

    // The title is "station - view", or just the view name when the station part is null; it is
    // written through safe() to escape HTML.
    String stationDisplay = getStationDisplayName(op);
    String viewDisplay = getViewDisplayName(viewInfo, op);
    String pageTitle;
    if (stationDisplay == null)
      pageTitle = viewDisplay;
    else
      pageTitle = stationDisplay + " - " + viewDisplay;

    //page title. HTML escaped since there is no guarantee that the user won't type
    //something malicious into the field.
    if (pageTitle != null)
    {
      out.w("<title>");
      out.safe(pageTitle);
      out.w("</title>");
    }

    out.w("</head>");
    out.w("<body style='margin: 0; padding: 0; overflow: hidden;' bgcolor='#ffffff'>");

    // The profile string passed on is the type spec of the web profile config, and there are no
    // extra parameters; writeApplet checks the license again before writing anything.
    writeApplet(op.getUserAgent(), op.getRequest(), op.getResponse(), out, "100%", "100%", op.getOrd().toString(), op.getLanguage(), op.getProfileConfig().getTypeSpec().toString(), user.getName(), (BWebService)Sys.getService(BWebService.TYPE), op.getProfileConfig(), emptyArray);

    out.w("</body></html>");
  }

  /**
   * get string appropriate for using in html view <title>
   */
  public static String getStationDisplayName(WebOp op)
  {
    // Falls back to the plain station name when the display name is null or empty; otherwise it
    // returns the display name HTML-encoded with the OWASP encoder.
    BStation station = Sys.getStation();
    String result = station.getStationDisplayName(op);
    if (result == null || result.isEmpty())
    {
      return station.getStationName();
    }
    else
    {
      return Encode.forHtml(result);
    }
  }

  /**
   * get string appropriate for using in html view <title>
   */
  public static String getViewDisplayName(AgentInfo viewInfo, WebOp op)
  {
    return viewInfo.getDisplayName(op);
  }

  /**
   * Reads the ui.wb license again on each call, since this static method cannot see the servlet's
   * cached flag. Only FeatureNotLicensedException is caught, so other license errors propagate.
   * Without the license the reply is 403 and nothing is written to out.
   */
  public static void writeApplet(UserAgent ua, HttpServletRequest request,
                                 HttpServletResponse response, HtmlWriter out,
                                 String width, String height, String ord,
                                 String locale, String profile, String userName,
                                 BWebService service, BWebProfileConfig profileConfig, String[] extraParams)
    throws IOException
  {
    boolean licensed = false;
    try
    {
      Feature feature = service.getLicenseFeature();
      licensed = feature.getb("ui.wb", false);
    }
    catch (FeatureNotLicensedException ignored) { }

    if (!licensed)
    {
      response.sendError(403);
    }
    else
    {
      // only the Niagara Web Launcher gets the applet, others get a message
      if (ua.isNiagaraWebLauncher())
      {
        // Launcher clients get the applet descriptor script; width and height are used only on
        // this branch.
        writeAppletForWebStart(out, width, height, ord, locale, profile, userName, service, profileConfig, extraParams);
      }
      else
      {
        // Other clients get the webstart.webLauncherOnly text from the web lexicon for the given
        // locale, wrapped in a styled div.
        Lexicon lex = Lexicon.make("web", locale);
        String text = lex.getText("webstart.webLauncherOnly");
        out.write("<div style=\"font-family: sans-serif; margin: 15px;\">" + text + "</div>");
      }
    }
  }

  /**
   * Used to embed the applet from html content.
   */
  public static String embedApplet(WebOp op, String quoteCharacter, String appletDivId, String width, String height, String ord, String profile, String[] extraParams)
    throws IOException
  {
    // Returns script text for the caller to place in its page. After a 403 for an unlicensed
    // station it returns an empty string. Web start clients get a loader script; others go through
    // the plugin path, which also writes markup straight to the op's writer.
    HttpServletResponse response = op.getResponse();

    BWebService service = (BWebService)Sys.getService(BWebService.TYPE);
    UserAgent userAgent = op.getUserAgent();

    boolean licensed = false;
    try
    {
      Feature feature = service.getLicenseFeature();
      licensed = feature.getb("ui.wb", false);
    }
    catch (FeatureNotLicensedException ignored) { }

    if (!licensed)
    {
      response.sendError(403);
      return "";
    }

    if (!isWebStartClient(userAgent))
    {
      return embedAppletForPlugin(op, width, height, ord, profile, extraParams);
    }
    else
    {
      return embedAppletForWebStart(op, quoteCharacter, appletDivId, width, height, ord, profile, extraParams);
    }
  }

  private static boolean isWebStartClient(UserAgent ua)
  {
    // A client counts as web start if either user-agent flag is set, or if its user-agent string
    // contains javafx in any letter case.
    return ua.isNiagara4WebStart()
      || ua.isNiagaraAxWebStart()
      || (ua.toString() != null && ua.toString().toLowerCase().contains("javafx"));
  }

/////////////////////////////////////////////////////////////////
// Applet Embedding (applet plugin)
/////////////////////////////////////////////////////////////////

  /**
   * Writes the applet into a hidden div and returns the script that
   * loads it into an iframe.
   */
  private static String embedAppletForPlugin(WebOp op, String width, String height, String ord, String profile, String[] extraParams)
  {
    // getSession() creates a session when none exists, so an NTOKEN can always be derived from a
    // session id.
    BWebService service = op.getService();
    String sessionID = op.getRequest().getSession().getId();

    // write special cookie available to applet
    Cookie token = CookieUtil.createCookie("NTOKEN", SessionManager.makeNtoken(sessionID), -1);
    // The NTOKEN cookie lasts for the browser session (max age -1) and is readable by script;
    // killNTokens deletes it again.
    token.setHttpOnly(false);
    op.getResponse().addCookie(token);

    StringBuilder b = new StringBuilder();

    try
    {
      // The noSnoop marker is written first so that it precedes the applet markup written below.
      HtmlWriter out = op.getHtmlWriter();

      // mark this section for noSnoop handling
      out.w("<!--@noSnoop--!>");

      String style = "";

      // A width or height of 0px hides the iframe; otherwise the style carries both sizes.
      if (width.equals("0px") || height.equals("0px"))
        style = "display:none;";
      else
        style = "'width:"+width+"; height:"+height+ ";'";

      out.w("<iframe id='embedAppletFrame' ").attr("style", style).w(" src='about:blank'></iframe>");

      // The applet markup goes into a hidden div. The returned script copies that div's innerHTML
      // to a contents field on the iframe's window, then points the iframe at a javascript: URL
      // that evaluates to it.
      out.w("<div style='display: none;' id='embedApplet'>");
      writeApplet(op.getUserAgent(), op.getRequest(), op.getResponse(),
                  out, width, height, ord, op.getLanguage(),
                  profile, op.getUser().getUsername(),
                  service, op.getProfileConfig(), extraParams);

      out.w("</div>");

      b.append("var embedAppletDiv = document.getElementById('embedApplet'),");
      b.append("    iframe = document.getElementById('embedAppletFrame');");
      b.append("iframe.contentWindow.contents = embedAppletDiv.innerHTML;");
      b.append("iframe.src = 'javascript:window.contents';");
    }
    catch (Exception e)
    {
      // Exceptions are printed, not rethrown. If one happens before the script is built, an empty
      // string is returned.
      e.printStackTrace();
    }

    return b.toString();
  }

  /////////////////////////////////////////////////////////////////
  // Helpers called above only
  /////////////////////////////////////////////////////////////////
  /**
   * Builds the applet attributes as an object literal.
   */
  private static String getPluginAppletAttributes(String width, String height)
  {
    // Builds an object literal such as {id: 'niagaraApplet',codebase: '/',code:
    // 'WbApplet.class',width: '100%',height: '100%'}; with a trailing semicolon. Width and height
    // are escaped through safe(), and the static quote character is used throughout.
    StringWriter sw = new StringWriter();
    HtmlWriter out = new HtmlWriter(sw);

    out.w("{").w("id: ").w(quote).w("niagaraApplet").w(quote)
      .w(",").w("codebase: ").w(quote).w("/").w(quote)
      .w(",").w("code: ").w(quote).w("WbApplet.class").w(quote)
      .w(",").w("width: ").w(quote).safe(width).w(quote)
      .w(",").w("height: ").w(quote).safe(height).w(quote).w("};");

    return sw.toString();
  }

  private static String paramMapToObjectLiteral(Map<String, String> params)
  {
    StringWriter sw = new StringWriter();
    HtmlWriter out = new HtmlWriter(sw);

    boolean firstParam = true;

    // Keys are written unquoted but escaped, and values are quoted. For a map of ord to a and then
    // user to b, the output is {ord:'a',user:'b'}; in the map's own iteration order, which for a
    // LinkedHashMap is insertion order.
    Iterator<String> it = params.keySet().iterator();
    out.w("{");
    while (it.hasNext())
    {
      String key = it.next();
      String value = params.get(key);

      if (!firstParam)
        out.w(",");

      out.safe(key).w(":").w(quote).safe(value).w(quote);
      firstParam = false;
    }
    out.w("};");
    out.close();

    return sw.toString();
  }

  /**
   * Used to quote string.
   */
  protected static String quote(String str)
  {
    // Wraps the text in the shared single-quote character without escaping it.
    return quote + str + quote;
  }

  /**
   * This static value is only read; embedAppletForWebStart shadows it with a local variable
   * instead of changing it.
   */
  private static String quote = "'";

  /////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////

  private static final long serialVersionUID = 4111877258858204750L;

  /**
   * Used to build up the applet params.
   */
  private static Map<String, String> getAppletParamMap(String ord, String locale,
                                                  String profile, String userName,
                                                  BWebService service,
                                                  BWebProfileConfig profileConfig, String[] extraParams)
    throws IOException
  {
    // A LinkedHashMap keeps insertion order, so ord, profile, locale and user come first in the
    // generated scripts. A later put with the same key replaces the value but keeps the key's
    // original position.
    Map<String, String> params = new LinkedHashMap<>();
    params.put("ord", ord);
    params.put("profile", profile);
    params.put("locale", locale);
    params.put("user", userName);

    if (extraParams != null)
    {
      // Each extra parameter is split on every colon, and only the first two parts are used. So
      // a:b:c gives a=b, and an entry with no colon is dropped. Because put replaces, an extra can
      // override ord, profile, locale or user.
      Arrays.stream(extraParams)
            .map(s -> s.split(":"))
            .filter(array -> array.length >= 2)
            .forEach(array -> {String s = params.put(array[0], array[1]);});
    }

    String logo = WebUtil.getLogo(service);
    if (logo != null)
    {
      // The logo becomes a site-relative /ord/ path.
      params.put("logo", "/ord/"+logo);
    }

    if (profileConfig != null)
    {
      // Only dynamic properties holding simple values are added, encoded as strings; they can also
      // override any key set earlier.
      for (Property p : profileConfig.getDynamicPropertiesArray())
      {
        BValue val = profileConfig.get(p);
        if (val instanceof BSimple)
          params.put(p.getName(), val.asSimple().encodeToString());
      }
    }

    return params;
  }

  private static final String APPLET_DEPLOYMENT_SCRIPT = "/module/web/com/tridium/web/rc/deployJava." +
                                                  "built.min.js?snoop=false";
  private static final String EMBED_APPLET_SCRIPT = "/module/web/com/tridium/web/rc/embedApplet." +
                                                  "built.min.js?snoop=false";
  /**
   * This is the loader script that embedAppletForWebStart tells the page to fetch.
   */
  private static final String EMBED_WEB_START_APPLET_SCRIPT = "/module/web/com/tridium/web/rc/embedWebStartApplet." +
                                                  "built.min.js?snoop=false";
  
/////////////////////////////////////////////////////////////////
// JxBrowser Management
/////////////////////////////////////////////////////////////////

  static boolean hasLocalJxJars()
  {
    // Returns true when any ext file name matches jxBrowserJarPattern. Group 2 of a match always
    // exists, so mapping to it never changes whether a result is present.
    Collection<ManagedFile> files = getExtFiles();
    return files.stream().map(extFile -> jxBrowserJarPattern.matcher(extFile.getFileName()))
                .filter(Matcher::matches)
                .map(matcher -> matcher.group(2)).findFirst()
                .isPresent();
  }

  public static Collection<ManagedFile> getExtFiles()
  {
    // The listing runs privileged, so callers holding fewer permissions can still enumerate the
    // ext files.
    return AccessController.doPrivileged((PrivilegedAction<Collection<ManagedFile>>) () -> ((DefaultBootEnv)Nre.bootEnv)
      .getModulesFileManager().getExtFiles());
  }

  /**
   * Getting ext jar names for web-start, must be jar only, and relative
   * to the wb servlet.
   */
  static List<String> getJarDependencies()
  {
    // The order is the applet jar, then the baja module, then the ext files in the order
    // getExtFiles returns them.
    List<String> jars = new ArrayList<>(); // ensure ordering is maintained
    // The applet jar name carries this class's module version. doGet serves any /wb/wbapplet...jar
    // path from the same file, so that version is not checked on download.
    jars.add("/wb/wbapplet-" + BModule.getClassVersion(WbServlet.class) + ".jar");

    // baja is listed explicitly with its registry vendor version
    jars.add("/wb/module/baja-" + Sys.getRegistry().getModule("baja", RuntimeProfile.rt).getVendorVersion() + ".jar");

    Collection<ManagedFile> files = getExtFiles();
    // niagarad jars and anything in a jxbrowser directory are left out. Module ext files are
    // listed under versioned part names, and other ext files under their plain file names, all
    // prefixed with /wb/ so that doGet serves them.
    files.stream()
         // skip niagarad jars
         .filter(extFile -> !extFile.getFileName().startsWith("niagarad"))
         // skip jxbrowser jars
         .filter(extFile -> !extFile.getParentPath().endsWith("/jxbrowser"))
         .forEach(extFile -> {
           if (extFile instanceof ManagedModuleFile)
           {
             ManagedModuleFile moduleFile = (ManagedModuleFile)extFile;
             jars.add("/wb/" + moduleFile.getParentPath() + '/' + moduleFile.getModulePartName()
                      + '-' + moduleFile.getVendorVersion() + ".jar");
           }
           else
           {
             jars.add("/wb/" + extFile.getParentPath() + '/' + extFile.getFileName());
           }
          });

    return jars;
  }

  private static Map<String, String> getWebStartAppletParamMap(String ord, String locale, String profile, String userName, BWebService service, BWebProfileConfig profileConfig, String[] extraParams) throws IOException
  {
    // Adds webstart_user_wb_profile to the common applet parameters. It is decided from
    // profileConfig's type, not from the profile string, which only gates whether the entry is
    // added.
    Map<String, String> params = getAppletParamMap(ord, locale, profile, userName, service, profileConfig, extraParams);

    // tell the client whether the user's profile permits the Workbench
    if (profile != null)
    {
      TypeInfo userProfileType = profileConfig.getTypeSpec().getTypeInfo();
      params.put("webstart_user_wb_profile", String.valueOf(userHasWorkbenchProfile(userProfileType)));
    }

    return params;
  }

  private static void writeAppletForWebStart(HtmlWriter out, String width, String height,
                                             String ord, String locale, String profile, String userName,
                                             BWebService service, BWebProfileConfig profileConfig, String[] extraParams)
    throws IOException
  {
    Map<String, String> params = getWebStartAppletParamMap(ord, locale, profile, userName, service, profileConfig, extraParams);
    // Writes a div holding a script that sets up window.niagaraWebstart.appletDesc, reusing an
    // existing niagaraWebstart object if there is one. It then adds one params assignment per map
    // entry, with keys and values escaped through safe().
    out.w("<div id='applet'>\n")
       .w("  <script type='text/javascript'>\n");
    out.w("    window.niagaraWebstart = window.niagaraWebstart || {};\n")
       .w("    window.niagaraWebstart.appletDesc = {")
         .w("      ver: 'N4',\n")
         .w("      code: 'WbApplet.class',\n")
         .w("      id: 'niagaraApplet',\n")
         .w("      width: '").safe(width).w("',\n")
         .w("      height: '").safe(height).w("',\n")
         .w("      params: {},\n")
         .w("    };\n");
    params.forEach((key, value) -> out.w("    window.niagaraWebstart.appletDesc.params['").safe(key).w("'] = '").safe(value).w("';\n"));
    out.w("  </script>\n").w("</div>");

  }

  private static void getWebstartExtJarNames(HttpServletResponse resp) throws IOException
  {
    resp.setContentType("text/plain");
    // Lists one jar path per line, leaving out the wbapplet entry, which getJarDependencies puts
    // first. Closing the writer completes the response.
    List<String> jars = WbServlet.getJarDependencies();
    try (PrintWriter out = resp.getWriter())
    {
      jars.stream().filter(s -> !s.contains("wbapplet")).forEach(out::println);
    }
  }

  /**
   * Returns true if the given profile type should permit access to the Workbench.
   */
  private static boolean userHasWorkbenchProfile(TypeInfo profileType)
  {
    // Walks up the supertype chain, so a profile type that is WbWebProfile or inherits from it
    // permits the Workbench. A null type returns false at once.
    for (TypeInfo t = profileType; t != null; t = t.getSuperType())
    {
      if ("WbWebProfile".equals(t.getTypeName()))
      {
        return true;
      }
    }
    return false;
  }


  void downloadWebStartLex(HttpServletRequest req, HttpServletResponse resp, Locale locale)
    throws IOException
  {
    resp.setContentType("text/plain");
    // Properties.store writes ISO-8859-1 and escapes other characters as unicode escapes, so the
    // declared charset matches the bytes sent.
    resp.setCharacterEncoding("ISO-8859-1");

    Properties props = new Properties();
    Lexicon bajaui = Lexicon.make("bajaui", locale);
    Lexicon web = Lexicon.make("web", locale);

    try (OutputStream out = resp.getOutputStream())
    {
      // Each entry falls back to the given English default when the lexicon has no such key.
      props.setProperty("lexCancel", bajaui.get("dialog.cancel", "Cancel"));
      props.setProperty("lexDownloadTitle", web.get("webStart.app.downloadTitle", "Download"));
      props.setProperty("lexDownloadMsg", web.get("webstart.app.downloadingFile", "Downloading file: {0}"));
      props.setProperty("lexFileReplaceMsg", bajaui.get("file.replace.one", "Replace file \"{0}\"?"));
      props.setProperty("lexFileReplaceTitle", bajaui.get("file.replace.title", "Confirm File Replace"));

      // store also writes a comment line and a timestamp line ahead of the entries.
      props.store(out, "");
    }
  }

  /**
   * Applet embedding support for WebStart clients.  Returns the script
   * that loads the embed script with the applet params.
   */
  private static String embedAppletForWebStart(WebOp op,
                                               String quoteCharacter,
                                               String appletDivId,
                                               String width, String height,
                                               String ord,
                                               String profile, String[] extraParams)
    throws IOException
  {
    // The quote field is static and shared by quote(String) and other writers. This call uses a
    // local quote character that shadows it, so other output keeps the default single quote.
    String quote = (quoteCharacter != null ? quoteCharacter : WbServlet.quote);

    String locale = op.getLanguage();
    String userName = op.getUser().getUsername();
    BWebService service = op.getService();
    BWebProfileConfig profileConfig = op.getProfileConfig();

    Map<String, String> params = getWebStartAppletParamMap(ord, locale, profile, userName, service, profileConfig, extraParams);

    StringWriter sw = new StringWriter();
    HtmlWriter out = new HtmlWriter(sw);

    // Creates a script element that points at the embed loader and stores the target div id, the
    // size and the parameters as properties on that element before adding it to head, where the
    // loader can read them. The chosen quote character is used for every string literal.
    out.w("var s = document.createElement(" + quote + "script" + quote + ");")
       .w("s.type = " + quote + "text/javascript" + quote + ';')
       .w("s.src = " + quote + EMBED_WEB_START_APPLET_SCRIPT + quote + ';')
       .w("s.appletDivId = " + quote + appletDivId + quote + ';')
       .w("s.appletWidth = ").w(quote).safe(width).w(quote).w(";")
       .w("s.appletHeight = ").w(quote).safe(height).w(quote).w(";")
       .w("s.appletParams = {};");
    params.forEach((key, value) -> out.w("s.appletParams[").w(quote).safe(key).w(quote).w("] = ").w(quote).safe(value).w(quote).w(";\n"));
    out.w("document.querySelector(" + quote + "head" + quote + ").appendChild(s);");

    return sw.toString();
  }

  private static BWebService getWebService()
  {
    // Looked up on first use and then kept for the life of the process.
    if (webService == null)
    {
      webService = (BWebService)Sys.getService(BWebService.TYPE);
    }
    return webService;
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  static Logger log = Logger.getLogger("web.wb");
  
  /**
   * Content type for applet, module and ext jar downloads.
   */
  static final String jarMimeType = "application/java-archive";
  /**
   * The download path checks for this type to gzip the output on the fly.
   */
  static final String niagaraZipMimeType = "application/x-niagara-zip";

  /**
   * Set only in init, and false whenever the license lookup fails.
   */
  private boolean licenseWb;
  private boolean licenseWbAdmin;

  /**
   * Group 1 is the alphanumeric token after jxbrowser-, and group 2 is the run of digits and dots
   * before the extension.
   */
  static final Pattern jxBrowserJarPattern = Pattern.compile("jxbrowser-([a-zA-Z0-9]+)-([0-9.]+).jar");

  /**
   * Shared empty array that serviceView passes as extra parameters.
   */
  private static final String[] emptyArray = new String[0];

  private static BWebService webService;
  /**
   * Keyed by file name alone; access is guarded by synchronizing on the map itself in getCRC.
   */
  private static final HashMap<String, Long> crcs = new HashMap<>();

  /**
   * True only when niagara.jxbrowser.disable is true and niagara.webLauncher.jxbrowser.enable is
   * not. Both system properties are read once, privileged, when the class loads.
   */
  public static final boolean disableJxBrowser = (Boolean)AccessController.doPrivileged((PrivilegedAction<Boolean>)
    () -> Boolean.getBoolean("niagara.jxbrowser.disable") && !Boolean.getBoolean("niagara.webLauncher.jxbrowser.enable"));

  private static final String MIN_JRE_VERSION = "1.8";

}
