/*
 * Renders the ord target that OrdTargetFilter left in the request attributes. The target's agents,
 * less px views the user may not read, are searched in order, and the first web servlet handles
 * the request. Without such a servlet, a file that isn't a directory is piped out with its MIME
 * type. Anything else gets an HTML page with its display name and, for a nav node, links to each
 * child's ord.
 */
package com.tridium.web.servlets;

import com.tridium.web.OrdTargetFilter;
import com.tridium.web.PxViewFilter;
import com.tridium.web.WebUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.nav.BINavNode;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.web.BWebServlet;
import javax.baja.web.WebOp;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.encoder.Encode;

/**
 * Serves "/ord?ord" and "/ord/ord", whose target {@link OrdTargetFilter}
 * resolved for the logged-in user: it is shown by the first of its agents that is a web
 * servlet (px views that the user may not read left out); a file without one
 * is sent as it is, and any other target gets a plain page of its name and
 * its navigation children.
 */
public final class OrdServlet
  extends HttpServlet
{
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    // With no target in the request, the browser is sent to the home ord instead.
    OrdTarget target = (OrdTarget)request.getAttribute(OrdTargetFilter.TARGET_ATTR);
    if (target == null)
    {
      response.sendRedirect(SecurityCheckServlet.HOME);
      return;
    }
    // The context set by the same filter is used for agents, display names and the error page.
    Context cx = (Context)request.getAttribute(OrdTargetFilter.CONTEXT_ATTR);

    WebOp op = new WebOp(request, response, target);
    BObject object = target.get();
    AgentList agents = object.getAgents(cx).filter(new PxViewFilter(target));
    for (AgentInfo agent : agents)
    {
      // Matching on the type info accepts subclasses of BWebServlet as well.
      if (agent.getAgentType().is(BWebServlet.TYPE.getTypeInfo()))
      {
        try
        {
          ((BWebServlet)agent.getInstance()).service(op);
        }
        catch (IOException e)
        {
          // An IOException goes to the caller unchanged; any other failure of the servlet becomes
          // a 500 response through WebUtil.
          throw e;
        }
        catch (Exception e)
        {
          WebUtil.sendSafeErrorToUser(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e, cx);
        }
        // Only the first matching servlet runs, even when it fails; later agents are never tried.
        return;
      }
    }

    // Directories fall through to the listing page.
    if (object instanceof BIFile && !((BIFile)object).isDirectory())
    {
      BIFile file = (BIFile)object;
      response.setContentType(file.getMimeType());
      // Both streams are closed when the pipe ends or throws.
      try (InputStream in = file.getInputStream(); OutputStream out = response.getOutputStream())
      {
        BajaFileUtil.pipe(in, out);
      }
      return;
    }

    response.setContentType("text/html; charset=utf-8");
    HtmlWriter out = op.getHtmlWriter();
    String name = object instanceof BINavNode ? ((BINavNode)object).getNavDisplayName(cx) : object.toString(cx);
    out.w("<!DOCTYPE html>\n<html><head><title>").safe(name).w("</title></head><body>\n<h1>").safe(name).w("</h1>\n");
    if (object instanceof BINavNode)
    {
      out.w("<ul>\n");
      for (BINavNode kid : ((BINavNode)object).getNavChildren())
      {
        // The child's ord is URL-encoded as the query, then attribute-encoded; e.g.
        // "station:|slot:/a b" becomes "station%3A%7Cslot%3A%2Fa+b".
        out.w("<li><a href='/ord?").w(Encode.forHtmlAttribute(URLEncoder.encode(kid.getNavOrd().toString(), StandardCharsets.UTF_8))).w("'>")
           .safe(kid.getNavDisplayName(cx)).w("</a></li>\n");
      }
      out.w("</ul>\n");
    }
    out.w("</body></html>\n");
    out.flush();
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    // A POST is served exactly like a GET.
    doGet(request, response);
  }

  private static final long serialVersionUID = 1L;
}
