package com.tridium.web;

import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivilegedActionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Localizable;
import javax.baja.util.Lexicon;
import javax.baja.web.BWebService;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * WebUtil holds small helpers of the servlets.
 */
public final class WebUtil
{
  /**
   * Only static helpers; never instantiated.
   */
  private WebUtil() {}

  /**
   * The ord of the logo that the web service is given in its dynamic
   * {@code logo} property, or null when it has none.
   */
  public static String getLogo(BWebService service)
  {
    // The logo is a dynamic property looked up by name, so a service without one gives null rather
    // than failing.
    BValue logo = service.get("logo");
    return logo == null ? null : logo.toString();
  }

  /**
   * The absolute URL of a path of this server, as the request reached it.
   */
  public static String getRedirect(HttpServletRequest request, String path)
  {
    String host = request.getHeader("host");
    // The Host header holds the name and port the client used. Without it, the server's own name
    // and port are used so that the redirect still reaches this server.
    if (host == null) host = request.getServerName() + ':' + request.getServerPort();
    return request.getScheme() + "://" + host + path;
  }

  /**
   * Rethrow the cause of a failed privileged action as the servlet exception
   * or I/O exception that it was.
   */
  public static void handleServletPrivilegedException(PrivilegedActionException e)
    throws ServletException, IOException
  {
    Exception cause = e.getException();
    // An IOException or ServletException is rethrown as it is, so callers see the same type as
    // without the privileged action; any other cause is wrapped.
    if (cause instanceof IOException) throw (IOException)cause;
    if (cause instanceof ServletException) throw (ServletException)cause;
    throw new ServletException(cause);
  }

  /**
   * Close an output stream of a response, if there is one; a failure to close
   * is only logged, since the client may be gone.
   */
  public static void closeOutputStream(OutputStream out)
  {
    if (out == null) return;
    try
    {
      out.close();
    }
    catch (IOException e)
    {
      // At FINE only, because a close that fails after the client has gone is expected.
      log.log(Level.FINE, "Cannot close the response", e);
    }
  }

  /**
   * Send an error to the user whose message tells what happened without
   * showing the server's internals: the localized text of a localizable
   * error, else a general one. The error itself is logged.
   */
  public static void sendSafeErrorToUser(HttpServletResponse response, int code, Throwable error, Context cx)
    throws IOException
  {
    // The whole error is logged, while the user is sent only the message below.
    log.log(Level.FINE, "Request failed", error);
    // Only a Localizable error's own text reaches the user; any other error gets the general
    // lexicon text, never its own message.
    String message = error instanceof Localizable ?
      ((Localizable)error).toString(cx) :
      Lexicon.make("web", cx).getText("error.general");
    response.sendError(code, message);
  }

  private static final Logger log = Logger.getLogger("web");
}
