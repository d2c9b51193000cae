package javax.baja.web.authn;

import java.io.IOException;

import javax.baja.agent.BIAgent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  BILoginHTMLForm is implemented by a scheme that
 *  requires a custom login HTML form.
 */
public interface BILoginHTMLForm
  extends BIAgent
{
  /**
   * Interface fields are implicitly static and final, so this is loaded once when the interface
   * initializes.
   */
  public static final Type TYPE = Sys.loadType(BILoginHTMLForm.class);

  /**
   *  Return the login form HTML.
   */
  public String getLoginFormHTML(Context cx, boolean callbackError)
    throws IOException;
}
