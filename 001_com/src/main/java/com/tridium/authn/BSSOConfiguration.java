package com.tridium.authn;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Settings that control single sign-on on the login page. The service manages
 * autoAttemptSingleSignOn: it is forced to false and flagged whenever there is not exactly one SSO
 * scheme.
 */
@NiagaraProperties(
{
  // The default of false matches the value setAutoSSO forces when there is not exactly one SSO
  // scheme.
  @NiagaraProperty(name="autoAttemptSingleSignOn", type = "boolean", defaultValue = "false"),
  @NiagaraProperty(name="ignoreAutoSSOIfUserCookiePresent", type = "boolean", defaultValue = "true"),
  @NiagaraProperty(name="displaySSOSchemesOnLoginPage", type = "boolean", defaultValue = "true"),
  @NiagaraProperty(name="rememberMyChoiceDomain", type = "BString", defaultValue = "", facets = @Facet(name="BFacets.FIELD_EDITOR", value = "BString.make(\"workbench:HostnameFE\")"))
})
@NiagaraType
public class BSSOConfiguration extends BComponent
{
  public boolean getAutoAttemptSingleSignOn() { return getBoolean(autoAttemptSingleSignOn); }
  public void setAutoAttemptSingleSignOn(boolean b) { setBoolean(autoAttemptSingleSignOn, b, null); }
  /**
   * Slot for the <code>autoAttemptSingleSignOn</code> property.
   * Whether single sign-on is attempted automatically.
   * @see com.tridium.authn.BAuthenticationService#getAuthenticationSchemes
   */
  public static final Property autoAttemptSingleSignOn = newProperty(0, false, null);

  public boolean getIgnoreAutoSSOIfUserCookiePresent() { return getBoolean(ignoreAutoSSOIfUserCookiePresent); }
  public void setIgnoreAutoSSOIfUserCookiePresent(boolean b) { setBoolean(ignoreAutoSSOIfUserCookiePresent, b, null); }
  /**
   * Slot for the <code>ignoreAutoSSOIfUserCookiePresent</code> property.
   * Whether automatic single sign-on is skipped when the user cookie is present.
   */
  public static final Property ignoreAutoSSOIfUserCookiePresent = newProperty(0, true, null);

  public boolean getDisplaySSOSchemesOnLoginPage() { return getBoolean(displaySSOSchemesOnLoginPage); }
  public void setDisplaySSOSchemesOnLoginPage(boolean b) { setBoolean(displaySSOSchemesOnLoginPage, b, null); }
  /**
   * Slot for the <code>displaySSOSchemesOnLoginPage</code> property.
   * Whether SSO schemes are shown on the login page.
   */
  public static final Property displaySSOSchemesOnLoginPage = newProperty(0, true, null);

  public String getRememberMyChoiceDomain() { return getString(rememberMyChoiceDomain); }
  public void setRememberMyChoiceDomain(String domain) { setString(rememberMyChoiceDomain, domain, null); }
  /**
   * Slot for the <code>rememberMyChoiceDomain</code> property.
   * The host name domain used for remembering the user's choice.
   */
  public static final Property rememberMyChoiceDomain =
      newProperty(0, "", BFacets.make(BFacets.FIELD_EDITOR, BString.make("workbench:HostnameFE")));

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSSOConfiguration.class);
}
