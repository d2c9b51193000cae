package javax.baja.spy;

/**
 * ISpyDir
 */
public interface ISpyDir
{
  String[] list();
  Spy find(String name);

  /**
   * Strip any csrf token from the name and append the current one.
   */
  public default String regenerateNameWithCsrfToken(String name) {
    // Everything from the token prefix onward is dropped, so the name never ends up carrying two
    // tokens.
    String baseName = name;
    int pos = name.indexOf(SpyWriter.CSRF_TOKEN_PREFIX);

    if( pos >= 0 ) {
      baseName = name.substring(0, pos);
    }

    return SpyWriter.addCsrfToken(baseName);
  }
}
