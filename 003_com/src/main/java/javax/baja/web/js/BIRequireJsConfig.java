package javax.baja.web.js;

import java.io.IOException;
import java.io.Writer;

import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIRequireJsConfig is implemented by a type of a module that adds its own
 * settings to the RequireJS configuration of the station's pages.
 */
public interface BIRequireJsConfig
  extends BInterface
{
  /**
   * Write the module's configuration script.
   *
   * @param writer where the script goes
   * @param modulePrefix the prefix of module resources
   * @param webDev true when the JavaScript web development mode is on
   * @param cx the context of the request
   */
  void write(Writer writer, String modulePrefix, boolean webDev, Context cx)
    throws IOException;

  /**
   * Interface fields are implicitly static and final, so this type is loaded once, when the
   * interface is first initialized.
   */
  Type TYPE = Sys.loadType(BIRequireJsConfig.class);
}
