package com.tridium.web.servlets;

import com.tridium.web.WebSession;

import java.io.IOException;
import java.io.PrintWriter;

import javax.baja.session.SessionUtil;
import javax.baja.util.Lexicon;
import javax.baja.web.CsrfUtil;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.encoder.Encode;

/**
 * Serves "/logout", which ends the browser's session and goes back to the
 * login page (the CSRF filter guards it, so a request without the session's
 * token is sent to "/logoutConfirm"), and "/logoutConfirm", a page whose form
 * asks for the logout with the token.
 */
public final class LogoutServlet
  extends HttpServlet
{
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    // Any servlet path other than "/logout" gets the confirmation page.
    if (!"/logout".equals(request.getServletPath()))
    {
      confirm(request, response);
      return;
    }
    // A station session is ended through WebSession. Otherwise the plain HTTP session is
    // invalidated, and getSession() creates one first if there is none.
    WebSession session = WebSession.get(request, false);
    if (session != null) session.invalidate();
    else request.getSession().invalidate();
    response.sendRedirect("/login");
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    // The confirmation form posts here, so POST logs out just as GET does.
    doGet(request, response);
  }

  private static void confirm(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    Lexicon lex = Lexicon.make("web", request.getLocale());
    response.setContentType("text/html; charset=utf-8");
    PrintWriter out = response.getWriter();
    // Lexicon texts are HTML-safe and the token is attribute-encoded before they go into the page.
    out.print("<!DOCTYPE html>\n<html><head><title>" + lex.getHtmlSafe("logout") + "</title></head><body>\n" +
      "<form method='post' action='/logout'>\n" +
      "<input type='hidden' name='" + CsrfUtil.CSRF_PARAM + "' value='" +
      Encode.forHtmlAttribute(SessionUtil.getCurrentNiagaraSuperSession().getCsrfToken()) + "'/>\n" +
      "<p>" + lex.getHtmlSafe("logout.confirm") + "</p>\n" +
      "<input type='submit' value='" + lex.getHtmlSafe("logout") + "'/>\n" +
      "</form>\n</body></html>\n");
  }

  private static final long serialVersionUID = 1L;
}
