package com.tridium.web.servlets;

import com.tridium.file.util.LicenseGenerator;
import com.tridium.web.WebUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.web.BLoginTemplate;
import javax.baja.web.BWebService;
import javax.baja.web.servlets.UnauthenticatedServlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * Serves the resources referenced by the login page.
 * This servlet enforces security for those resources, ensuring that any file
 * looked up comes from a module and has a web resource extension.
 */
public final class LoginFileServlet
    extends UnauthenticatedServlet
{

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  /**
   * @see UnauthenticatedServlet#doGet
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
  {
    // Stays null unless a license page is generated below; a non-null file skips the ord lookup
    // entirely.
    BIFile file = null;
    BasicContext cx = new BasicContext(null, req.getLocale().toLanguageTag());
    String pathInfo = req.getPathInfo();
    // A bare servlet path with no trailing segment has nothing to serve.
    if (pathInfo == null) { resp.sendError(404); return; }
    pathInfo = pathInfo.trim();

    //first handle /logo and /loginCss which may be configured on the WebService
    BOrd ord = null;
    {
      BWebService service = (BWebService)Sys.getService(BWebService.TYPE);
      // Only an exact match on "/logo" or "/loginCss" reads the service slot; a configured value
      // replaces the default resource lookup.
      if (pathInfo.equals("/" + logo) || pathInfo.equals("/" + loginCss))
      {
        // Special handling for logo and loginCss since they may be configured so the
        // logic in the else block will not default to the static resources
        BValue val = service.get(pathInfo.substring(1, pathInfo.length()));
        // An unset slot leaves ord null, so the request falls through to the login template like
        // any other path.
        if (val != null)
          ord = BOrd.make(val.toString());
      }
    }
    try
    {
      //no ord means it needs to be pathInfo so check for special
      //paths and do special handling
      if (pathInfo.equals("/" + eula))
      {
        // BOrd.NULL marks the request as handled so neither the core branch nor the template
        // lookup runs; the generated file is used directly.
        ord = BOrd.NULL;
        file = LicenseGenerator.makeLicenseAgreement();
      }
      else if (pathInfo.equals("/" + thirdPartyLicenses))
      {
        ord = BOrd.NULL;
        file = LicenseGenerator.makeThirdPartyLicenses();
      }
    }
    catch(Exception e)
    {
      // Any failure generating a license page is reported as forbidden rather than exposing the
      // error.
      resp.sendError(403);
      return;
    }

    // Handle general resources
    if (ord == null && pathInfo.startsWith("/core"))
    {
      // Only reached when no ord was set, so a configured logo or license path never goes to the
      // classpath.
      handleCoreResource(req, resp);
      return;
    }

    //if no ord then it's a normal path resolved through the login template
    if (ord == null)
    {
      ord = BLoginTemplate.getLoginTemplate().resourceToOrd(pathInfo);

      //other security checks since it may be in a template
      try
      {
        // Only a single-query ord with the module scheme is served; any other scheme or a chained
        // ord is refused, keeping lookups inside modules.
        OrdQuery[] queries = ord.parse();
        if (queries.length != 1 || !queries[0].getScheme().equals("module"))
        {
          resp.sendError(403);
          return;
        }
      }
      catch (SecurityException se)
      {
        // Security failures are logged in full but the user sees a generic localized message
        // instead of the exception text.
        super.log(this.getServletName() + ": " + se.getMessage(), se);
        LocalizableRuntimeException lre = new LocalizableRuntimeException("web", "login.failed.unknown.details", null, se);
        WebUtil.sendSafeErrorToUser(resp, 500, lre, cx);
        return;
      }
      catch (Exception e)
      {
        super.log(this.getServletName() + ": " + e.getMessage(), e);
        WebUtil.sendSafeErrorToUser(resp, 500, e, cx);
        return;
      }
    }

    if (file == null)
    {
      try
      {
        // Normalizing before resolving means the resolved ord is checked as a whole rather than as
        // written.
        ord = ord.normalize();
        // Resolution errors, including a non-file result failing the cast, leave file null and end
        // in a 403 below.
        file = (BIFile)ord.get(BLocalHost.INSTANCE, cx);
      }
      catch(Throwable e)
      {
        //do nothing as the request will get a 403 below
      }
    }

    //if file is in the distribution and is valid, return it
    //we limit to certain web resource extensions
    if (file != null && !file.isDirectory() &&
        webRcPattern.matcher(file.getFileName()).matches())
    {
      // Content is served only when the name matches webRcPattern, e.g. "login.css" passes but
      // "a/b.css" or "x.html" does not.
      resp.setContentType(file.getMimeType());
      // The size is cast to int, so lengths above Integer.MAX_VALUE would be reported wrongly.
      resp.setContentLength((int)file.getSize());
      InputStream in = null;
      OutputStream out = null;
      try
      {
        in = file.getInputStream();
        out = resp.getOutputStream();
        BajaFileUtil.pipe(in, out);
      }
      finally
      {
        // Nested finally closes the output stream even if closing the input throws.
        try { if (in != null) in.close(); } finally { if (out != null) out.close(); }
      }
    }
    else
    {
      resp.sendError(403);
    }
  }

  /**
   * Serves classpath resources under coreRc; only the last path segment is used, so "/core/a/b.js"
   * loads coreRc + "/b.js".
   */
  private void handleCoreResource(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    String pathInfo = req.getPathInfo();
    InputStream in = null;
    OutputStream out = null;
    try
    {
      // The segment keeps its leading slash, which joins it to coreRc.
      String resourceName = pathInfo.substring(pathInfo.lastIndexOf("/"));
      in = getClass().getResourceAsStream(coreRc + resourceName);
      // An unknown resource is answered as forbidden, matching the other refusals in this servlet.
      if (in == null)
      {
        resp.sendError(403);
        return;
      }
      out = resp.getOutputStream();
      BajaFileUtil.pipe(in, out);
    }
    finally
    {
      try { if (in != null) in.close(); } finally { if (out != null) out.close(); }
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private static Pattern webRcPattern =
    Pattern.compile("^[.\\w,\\s-]+\\.(css|js|png|svg|gif|jpg|jpeg|txt)$", Pattern.CASE_INSENSITIVE);

  public static final String logo = "logo";
  public static final String loginCss = "loginCss";
  
  public static final String eula = "eula";
  public static final String thirdPartyLicenses = "thirdPartyLicenses";
  
  /**
   * Same value as the literal tested in doGet.
   */
  private static final String corePath = "/core";
  private static final String coreRc = "/com/tridium/jettyWrapper/rc";

  private static final long serialVersionUID = -3486416385532754416L;

}
