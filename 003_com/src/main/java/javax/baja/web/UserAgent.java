package javax.baja.web;

import javax.servlet.http.HttpServletRequest;

/**
 * UserAgent reads the User-Agent header of a request: the desktop web
 * launcher and the web start clients add their own tokens to it.
 */
public final class UserAgent
{
  /**
   * The user agent of the given header value, which may be null.
   */
  public UserAgent(String header)
  {
    // Kept as given, untrimmed; null is allowed and makes every check false.
    this.header = header;
  }

  /**
   * The user agent of a request.
   */
  public static UserAgent make(HttpServletRequest request)
  {
    // A request without the header gives a null header, and toString then returns null.
    return new UserAgent(request.getHeader("User-Agent"));
  }

////////////////////////////////////////////////////////////////
// Clients
////////////////////////////////////////////////////////////////

  /**
   * Is the client the web start client of this version?
   */
  public boolean isNiagara4WebStart() { return has(WEB_START); }

  /**
   * Is the client a web start client of the earlier version?
   */
  public boolean isNiagaraAxWebStart() { return has(AX_WEB_START); }

  /**
   * Is the client the desktop web launcher, whose embedded browser adds its
   * name to the header?
   */
  public boolean isNiagaraWebLauncher() { return has(WEB_LAUNCHER); }

  /**
   * @see #isNiagara4WebStart()
   */
  public static boolean isNiagara4WebStart(HttpServletRequest request) { return make(request).isNiagara4WebStart(); }

  /**
   * @see #isNiagaraAxWebStart()
   */
  public static boolean isNiagaraAxWebStart(HttpServletRequest request) { return make(request).isNiagaraAxWebStart(); }

  /**
   * @see #isNiagaraWebLauncher()
   */
  public static boolean isNiagaraWebLauncher(HttpServletRequest request) { return make(request).isNiagaraWebLauncher(); }

  /**
   * The header value, or null if the request had none.
   */
  @Override
  public String toString() { return header; }

  private boolean has(String token)
  {
    // A case-sensitive match anywhere in the header, so a token inside other text also matches.
    return header != null && header.contains(token);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final String WEB_START = "Niagara4/WebStart";
  /**
   * Neither web start token contains the other, so a header carrying only one of them passes only
   * its own check.
   */
  private static final String AX_WEB_START = "AX/WebStart";
  private static final String WEB_LAUNCHER = "JxBrowser";

  private final String header;
}
