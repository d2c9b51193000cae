package javax.baja.web;

import javax.baja.session.CsrfException;
import javax.baja.session.INiagaraSuperSession;
import javax.baja.session.SessionUtil;
import javax.servlet.http.HttpServletRequest;

/**
 * CsrfUtil checks the CSRF token of a request against the token of the
 * session that the request runs in. A client sends the token in the header
 * {@code x-csrf-token} or in the parameter {@code csrfToken}.
 */
public final class CsrfUtil
{
  private CsrfUtil() {}

  /**
   * Check the token of the request.
   *
   * @return false when the request runs in no session
   * @throws CsrfException when the token is missing or is not the session's
   */
  public static boolean verifyCsrfToken(HttpServletRequest request)
  {
    INiagaraSuperSession session = SessionUtil.getCurrentNiagaraSuperSession();
    // Without a session nothing is checked and false is returned; the caller decides whether that
    // rejects the request.
    if (session == null) return false;
    String token = request.getHeader(CSRF_HEADER);
    // The header wins when both are sent; a token found in neither is passed on as null, and the
    // session decides.
    if (token == null) token = request.getParameter(CSRF_PARAM);
    session.verifyCsrfToken(token);
    return true;
  }

  /** The header that carries the token. */
  public static final String CSRF_HEADER = "x-csrf-token";

  /** The parameter that carries the token. */
  public static final String CSRF_PARAM = "csrfToken";
}
