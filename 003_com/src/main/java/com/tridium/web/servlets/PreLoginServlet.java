package com.tridium.web.servlets;

import com.tridium.web.CookieUtil;
import com.tridium.web.authn.BWebPasswordCallbackHandler;

import java.io.IOException;

import javax.baja.sys.Sys;
import javax.baja.web.BLoginTemplate;
import javax.baja.web.BWebService;
import javax.baja.web.servlets.UnauthenticatedServlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the first step of the login, "/prelogin": the page asks for the
 * user name (the login template without a user), and its post keeps the
 * name in the session and goes on to the login page, which shows the form
 * of that user's authentication scheme. A post that chooses a single sign-on
 * scheme goes to that scheme instead.
 */
public final class PreLoginServlet
  extends UnauthenticatedServlet
{
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    // A GET starts the login over, so a name or form left by an earlier attempt cannot carry into
    // this one.
    request.getSession().removeAttribute(LoginSupport.USERNAME_ATTR);
    request.getSession().removeAttribute("currentForm");
    response.setContentType("text/html; charset=utf-8");
    BLoginTemplate.getLoginTemplate().write(request, response);
    LoginSupport.cleanupSession(request);
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    // A single sign-on post is fully answered by LoginSupport when this returns true.
    if (LoginSupport.handleSSOPost(request, response)) return;

    String username = request.getParameter(BWebPasswordCallbackHandler.USERNAME_PARAM);
    // A missing or blank name is not kept; the page is shown again as failed.
    if (username == null || username.trim().isEmpty())
    {
      response.sendRedirect("/prelogin?auth=fail");
      return;
    }
    // Trimmed before being kept, so " bob " and "bob" are the same user at the login that follows.
    username = username.trim();
    request.getSession().setAttribute(LoginSupport.USERNAME_ATTR, username);
    BWebService service = (BWebService)Sys.getService(BWebService.TYPE);
    if (service.getRememberUserIdCookie())
      response.addCookie(CookieUtil.createCookie(CookieUtil.CNAME_USERID, username, 60 * 60 * 24 * 365));
    response.sendRedirect("/login");
  }

  private static final long serialVersionUID = 1L;
}
