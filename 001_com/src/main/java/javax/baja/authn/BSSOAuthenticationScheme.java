package javax.baja.authn;

import java.util.Optional;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Registered as an agent on baja:AuthenticationScheme, so getSchemeFromName can find SSO schemes
 * by their name.
 */
@NiagaraType(
  agent = @AgentOn(
    types = "baja:AuthenticationScheme"
  )
)
@NiagaraProperty(
  name = "loginButtonText",
  type = "BString",
  defaultValue = "Log in with SSO"
)
public abstract class BSSOAuthenticationScheme extends BAuthenticationScheme
{
  /**
   * "Log in with SSO"
   * The value that shows up in the button to log in with SSO
   * @return the login button text for this authentication scheme
   */
  public String getLoginButtonText() {
    return this.getString(loginButtonText);
  }

  public void setLoginButtonText(String s) {
    this.setString(loginButtonText, s, null);
  }

  /**
   * Slot for the {@link #getLoginButtonText() loginButtonText} property.
   * "Log in with SSO"
   * The value that shows up in the button to log in with SSO.
   * @see #getLoginButtonText
   * @see #setLoginButtonText
   */
  public static final Property loginButtonText = newProperty(0, "Log in with SSO", null);

  @Override
  public boolean supportsRemoteUsers() {
    // Overrides the base default of false, so SSO schemes accept remote users.
    return true;
  }
  
/////////////////////////////////////////////////////////////////
// Polymorphic Object Overrides
/////////////////////////////////////////////////////////////////

  @Override
  public Type getType()
  {
    return TYPE;
  }

/////////////////////////////////////////////////////////////////
// Polymorphic Scheme Method
/////////////////////////////////////////////////////////////////

  public abstract String getLoginRedirectURL();
  
/////////////////////////////////////////////////////////////////
// Other
/////////////////////////////////////////////////////////////////
  /**
   * By default the help information is not shown, if you want it to have content you can override
   * this in the extending class.
   * @return html help for this scheme
   */
  public Optional<String> getHelpHTML() {
    // An empty result means no help is shown for this scheme.
    return Optional.empty();
  }
  
/////////////////////////////////////////////////////////////////
// Static Fields
/////////////////////////////////////////////////////////////////

  /**
   * Type for this object.
   */
  public static final Type TYPE = Sys.loadType(BSSOAuthenticationScheme.class);
}
