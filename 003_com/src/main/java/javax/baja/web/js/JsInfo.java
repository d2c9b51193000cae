package javax.baja.web.js;

import javax.baja.naming.BOrd;

/**
 * JsInfo knows how the JavaScript files of modules are named for RequireJS.
 */
public final class JsInfo
{
  private JsInfo() {}

  /**
   * The RequireJS id of a module file: {@code module://web/rc/a.js} is
   * {@code nmodule/web/rc/a}.
   */
  public static String toRequireJsId(BOrd ord)
  {
    String s = ord.toString();
    if (s.startsWith(MODULE_SCHEME)) s = "nmodule/" + s.substring(MODULE_SCHEME.length());
    // A trailing .js, three characters, is cut.
    return s.endsWith(".js") ? s.substring(0, s.length() - 3) : s;
  }

  private static final String MODULE_SCHEME = "module://";
}
