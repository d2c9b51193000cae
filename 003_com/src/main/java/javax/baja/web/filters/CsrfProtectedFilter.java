package javax.baja.web.filters;

import java.io.IOException;
import java.util.Arrays;

import javax.baja.session.CsrfException;
import javax.baja.util.Lexicon;
import javax.baja.web.CsrfUtil;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  Servlet filter that verifies that the httpheader csrf token
 *  matches the one associated with the session.  If not, return an
 *  error.
 */
public class CsrfProtectedFilter
  implements Filter
{

  /**
   * Reads the httpMethod init parameter; requests using any other method pass through without a
   * token check.
   */
  public void init(FilterConfig cfg)
    throws ServletException
  {
    if (cfg != null)
    {
      String temp = cfg.getInitParameter("httpMethod");
      if (temp != null)
      {
        // Entries are compared exactly with getMethod(), so "GET, POST" yields " POST", which
        // never matches.
        methods = temp.split(",");
      }
    }
  }

  public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc)
    throws IOException, ServletException
  {
    // Assumes an HTTP request; any other request type fails this cast.
    HttpServletRequest request = (HttpServletRequest)req;
    HttpServletResponse response = (HttpServletResponse)res;

    // check if the method passed in should be protected
    if (Arrays.asList(methods).contains(request.getMethod()))
    {
      // if here, need to check token
      try
      {
        boolean verify = CsrfUtil.verifyCsrfToken(request);
        if (verify)
        {
          // pass to next in chain
          fc.doFilter(request, response);
        }
        else
        {
          // fail
          request.getServletContext().log(SESSION_ERROR);
          response.sendError(HttpServletResponse.SC_FORBIDDEN, ERROR_MESSAGE);
        }
      }
      catch (CsrfException cex)
      {
        // Only this branch sends the exception's own message to the client; the others send the
        // lexicon text.
        request.getServletContext().log(cex.getMessage(), cex);
        // a failed logout request is redirected to the logout confirmation page
        if (request.getServletPath().equals("/logout"))
        {
          // The redirect commits the response, so returning here avoids a second sendError.
          response.sendRedirect("/logoutConfirm");
          // don't need to send an error.
          return;
        }
        response.sendError(HttpServletResponse.SC_FORBIDDEN, cex.getMessage());
      }
      catch(IOException ie)
      {
        // The chain call sits inside this try, so IOExceptions from later filters or the servlet
        // also end up here as a 500.
        request.getServletContext().log("Problem decoding csrf token from request", ie);
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ERROR_MESSAGE);
      }
      catch(Exception e)
      {
        request.getServletContext().log("Csrf filter error", e);
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ERROR_MESSAGE);
      }
    }
    else
    {
      // nothing to check, so pass to next in chain
      fc.doFilter(request, response);
    }
  }

  public void destroy() {}

  ////////////////////////////////////////////////////////
  //members
  ////////////////////////////////////////////////////////
  private static final Lexicon WEBLEX = Lexicon.make("web");
  /**
   * Logged only; the client gets ERROR_MESSAGE.
   */
  private static final String SESSION_ERROR = "Unauthorized - Niagara session is empty";
  private static final String ERROR_MESSAGE = WEBLEX.get("csrf.token.error");
  private String[] methods;
}
