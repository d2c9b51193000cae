package com.tridium.saml.attributes;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * One mapping of an attribute that the identity provider sends to the user property that it
 * sets: the SAML attribute's name and the {@link BSAMLUserProperty}.
 */
@NiagaraType
@NiagaraSlots(properties = {
  @NiagaraProperty(name = "SAMLAttributeName", type = "String", defaultValue = ""),
  @NiagaraProperty(name = "userProperty", type = "saml:SAMLUserProperty", defaultValue = "new BSAMLUserProperty()")
})
public class BSAMLAttributeMapping
  extends BComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "SAMLAttributeName"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code SAMLAttributeName} property.
   * The name of the attribute in the identity provider's assertion.
   * @see #getSAMLAttributeName
   * @see #setSAMLAttributeName
   */
  public static final Property SAMLAttributeName = newProperty(0, "", null);

  /**
   * Get the {@code SAMLAttributeName} property.
   * The name of the attribute in the identity provider's assertion.
   * @see #SAMLAttributeName
   */
  public String getSAMLAttributeName() { return getString(SAMLAttributeName); }

  /**
   * Set the {@code SAMLAttributeName} property.
   * The name of the attribute in the identity provider's assertion.
   * @see #SAMLAttributeName
   */
  public void setSAMLAttributeName(String v) { setString(SAMLAttributeName, v, null); }

////////////////////////////////////////////////////////////////
// Property "userProperty"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code userProperty} property.
   * The user property that the attribute sets.
   * @see #getUserProperty
   * @see #setUserProperty
   */
  public static final Property userProperty = newProperty(0, new BSAMLUserProperty(), null);

  /**
   * Get the {@code userProperty} property.
   * The user property that the attribute sets.
   * @see #userProperty
   */
  public BSAMLUserProperty getUserProperty() { return (BSAMLUserProperty)get(userProperty); }

  /**
   * Set the {@code userProperty} property.
   * The user property that the attribute sets.
   * @see #userProperty
   */
  public void setUserProperty(BSAMLUserProperty v) { set(userProperty, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  // A new mapping starts with an empty attribute name and a plain BSAMLUserProperty for username,
  // which takes the first value as text. Setting userPropertyType to prototypeName on that plain
  // form does not make the prototype form. A prototype mapping needs the property that
  // BSAMLUserPropertyType.generateSAMLUserProperty makes for prototypeName.
  public static final Type TYPE = Sys.loadType(BSAMLAttributeMapping.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
