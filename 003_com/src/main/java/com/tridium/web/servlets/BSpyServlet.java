package com.tridium.web.servlets;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.BSpy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebServlet;
import javax.baja.web.WebOp;
import javax.servlet.http.HttpServletResponse;

import org.owasp.encoder.Encode;

/**
 * BSpyServlet is the browser view of a spy page: it writes the page through
 * a SpyWriter for a user whom the spy allows to read it. The page's base is
 * its own ord path, so that the relative links of a spy directory reach its
 * pages.
 */
@NiagaraType(agent = @AgentOn(types = { "baja:Spy" }))
public final class BSpyServlet
  extends BWebServlet
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSpyServlet.class);

  @Override
  public void service(WebOp op)
    throws Exception
  {
    BSpy spy = (BSpy)op.getTarget().get();
    // The read check comes before anything is written, so a refused user gets only the 403.
    if (!spy.canRead(op.getTarget()))
    {
      op.getResponse().sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }
    String path = spy.getPath().getBody();
    op.setContentType("text/html; charset=utf-8");
    SpyWriter out = new SpyWriter(op.getWriter(), spy.getPath(), op);
    // The path is encoded for its HTML text and attribute places.
    out.w("<!DOCTYPE html>\n<html><head><title>Spy: ").w(Encode.forHtml(path)).w("</title>")
       .w("<base href='").w(Encode.forHtmlAttribute("/ord/spy:" + (path.endsWith("/") ? path : path + "/"))).w("'/>")
       .w("</head><body>\n");
    spy.get().write(out);
    out.w("</body></html>\n");
    out.flush();
  }
}
