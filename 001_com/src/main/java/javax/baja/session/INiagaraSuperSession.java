package javax.baja.session;

/**
 * A super session: the authenticated session of a user that one or more connections share. It
 * issues the token that guards its requests against cross-site request forgery.
 */
public interface INiagaraSuperSession
{
  /**
   * Get the cross-site request forgery token of this session, making it on first use.
   */
  String getCsrfToken();

  /**
   * Check a token sent with a request against this session's token.
   *
   * @throws CsrfException if the token is missing or does not match.
   */
  void verifyCsrfToken(String csrfToken)
    throws CsrfException;
}
