package javax.baja.web.servlets;

import javax.servlet.http.HttpServlet;

/**
 * UnauthenticatedServlet is the base of the servlets that serve a client who
 * has not logged in, such as the login page and its files: the web service
 * lets their requests through without a session.
 */
public abstract class UnauthenticatedServlet
  extends HttpServlet
{
  /**
   * HttpServlet is Serializable; a fixed id keeps the serialized form stable.
   */
  private static final long serialVersionUID = 1L;
}
