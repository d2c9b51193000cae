package com.tridium.web;

import com.tridium.session.SessionManager;
import com.tridium.web.servlets.LoginSupport;
import com.tridium.web.servlets.SecurityCheckServlet;
import com.tridium.web.servlets.WebStartServlet;

import java.io.IOException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Set;

import javax.baja.web.BWebService;
import javax.baja.web.BXFrameOptionsEnum;
import javax.security.auth.Subject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * LoginFilter is the first filter of every request of the web service: it
 * refuses a Host header that the service's host header validation settings
 * do not accept, adds the X-Frame-Options header that the service's
 * xFrameOptions says, lets the requests of unauthenticated servlets (and the
 * web start pages that WebStartServlet defers authentication of) through,
 * and runs every other request as the user of its authenticated session,
 * or sends the browser to the login page (also while the session's user
 * must reset the password).
 */
public class LoginFilter
  implements Filter
{
  /**
   * A filter of the given service, whose unauthenticated servlets are named
   * in the given set.
   */
  public LoginFilter(BWebService service, Set<String> unauthenticated)
  {
    this.service = service;
    this.unauthenticated = unauthenticated;
  }

  @Override
  public void init(FilterConfig config) {}

  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
    throws IOException, ServletException
  {
    HttpServletRequest request = (HttpServletRequest)req;
    HttpServletResponse response = (HttpServletResponse)res;

    boolean validHost;
    try
    {
      // A SecurityException while checking counts as an invalid host.
      validHost = service.getHostHeaderValidationSettings().isHostHeaderValid(request.getHeader("host"), request.isSecure());
    }
    catch (SecurityException e)
    {
      validHost = false;
    }
    // The host is checked first, before any request is let through, even to unauthenticated
    // servlets.
    if (!validHost)
    {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid Host header");
      return;
    }

    BXFrameOptionsEnum frame = service.getXFrameOptions();
    // For any, no header is sent; otherwise the header is the option's tag in upper case.
    if (frame != BXFrameOptionsEnum.any) response.setHeader("X-Frame-Options", frame.getTag().toUpperCase());

    // Deferred authentication holds only for a GET; a POST to the same URI must be logged in.
    if (unauthenticated.contains(request.getHttpServletMapping().getServletName()) ||
        ("GET".equals(request.getMethod()) && WebStartServlet.matchDeferredAuthRequest(request.getRequestURI())))
    {
      chain.doFilter(request, response);
      return;
    }

    WebSession session = WebSession.get(request, false);
    // A session without an authenticated subject is the same as no session.
    Subject subject = session == null ? null : SessionManager.getAuthenticatedSubjectFromSession(session.getSuperId());
    if (subject == null)
    {
      // Only a GET keeps its URI and query under ORIGIN_URI_ATTR; a POST is only redirected.
      if ("GET".equals(request.getMethod()))
      {
        String query = request.getQueryString();
        // getSession() makes an HTTP session if the request has none, so the URI has somewhere to
        // be kept.
        request.getSession().setAttribute(LoginSupport.ORIGIN_URI_ATTR,
          request.getRequestURI() + (query == null ? "" : "?" + query));
      }
      response.sendRedirect("/login");
      return;
    }
    // Checked only once the subject is known, so an authenticated user is still sent to login
    // while a reset is forced.
    if (Boolean.TRUE.equals(request.getSession().getAttribute(SecurityCheckServlet.FORCE_RESET_ATTR)))
    {
      response.sendRedirect("/login");
      return;
    }

    // The timeout is reset only for a request that goes on to the servlet.
    session.resetSessionTimeout();
    try
    {
      // The rest of the chain runs as the subject. Its checked exceptions come back wrapped in
      // PrivilegedActionException.
      Subject.doAs(subject, (PrivilegedExceptionAction<Void>)() ->
      {
        chain.doFilter(request, response);
        return null;
      });
    }
    catch (PrivilegedActionException e)
    {
      WebUtil.handleServletPrivilegedException(e);
    }
  }

  @Override
  public void destroy() {}

  private final BWebService service;
  private final Set<String> unauthenticated;
}
