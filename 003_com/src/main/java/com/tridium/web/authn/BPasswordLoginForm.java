package com.tridium.web.authn;

import com.tridium.web.Template;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.web.authn.BILoginHTMLForm;

/**
 * BPasswordLoginForm is the login form of the password schemes: the user
 * name that the login began with and a password, posted to the login
 * page's action; or, for a password that must be reset, a new password and
 * its confirmation.
 */
@NiagaraType(agent = @AgentOn(types = { "baja:DigestAuthenticationScheme", "baja:HTTPBasicAuthenticationScheme" }))
public class BPasswordLoginForm
  extends BObject
  implements BILoginHTMLForm
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPasswordLoginForm.class);

  @Override
  public String getLoginFormHTML(Context cx, boolean callbackError)
    throws IOException
  {
    Lexicon lex = Lexicon.make("web", cx);
    Map<String, String> map = new HashMap<>();
    // Labels go through getHtmlSafe because the template places them straight into HTML.
    map.put("userName", lex.getHtmlSafe("login.username"));
    map.put("password", lex.getHtmlSafe("login.password"));
    map.put("newPassword", lex.getHtmlSafe("login.password.new"));
    map.put("confirmPassword", lex.getHtmlSafe("login.password.confirm"));
    map.put("login", lex.getHtmlSafe("login"));
    // The name that the login began with, so the form can show it instead of asking for it again.
    map.put("initUsername", cx.getFacet("initUsername").toString());
    // A callback error switches to the reset form, which asks for a new password and its
    // confirmation instead of the login form.
    return Template.process(map, callbackError ? RESET_FORM : FORM);
  }

  /** The parameter of the new password of the reset form. */
  public static final String NEW_PASSWORD_PARAM = "newPassword";
  /** The parameter of the new password's confirmation. */
  public static final String CONFIRM_PASSWORD_PARAM = "confirmPassword";

  // Both templates are resources in the web module, resolved by ord when the form is written.
  private static final BOrd FORM = BOrd.make("module://web/com/tridium/web/rc/passwordFormN4.vm");
  private static final BOrd RESET_FORM = BOrd.make("module://web/com/tridium/web/rc/passwordResetFormN4.vm");
}
