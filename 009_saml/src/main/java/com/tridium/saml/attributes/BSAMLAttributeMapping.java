package com.tridium.saml.attributes;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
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
@NiagaraProperties(
{
  @NiagaraProperty(
    name = "SAMLAttributeName",
    type = "String",
    defaultValue = ""
  ),
  @NiagaraProperty(
    name = "userProperty",
    type = "saml:SAMLUserProperty",
    defaultValue = "new BSAMLUserProperty()"
  )
})
public class BSAMLAttributeMapping
  extends BComponent
{
////////////////////////////////////////////////////////////////
// Property "SAMLAttributeName"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code SAMLAttributeName} property: the name of the attribute in the
   * identity provider's assertion.
   */
  public static final Property SAMLAttributeName = newProperty(0, "", null);

  /**
   * Get the {@code SAMLAttributeName} property.
   */
  public String getSAMLAttributeName() { return getString(SAMLAttributeName); }

  /**
   * Set the {@code SAMLAttributeName} property.
   */
  public void setSAMLAttributeName(String v) { setString(SAMLAttributeName, v, null); }

////////////////////////////////////////////////////////////////
// Property "userProperty"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code userProperty} property: the user property that the attribute sets.
   */
  public static final Property userProperty = newProperty(0, new BSAMLUserProperty(), null);

  /**
   * Get the {@code userProperty} property.
   */
  public BSAMLUserProperty getUserProperty() { return (BSAMLUserProperty)get(userProperty); }

  /**
   * Set the {@code userProperty} property.
   */
  public void setUserProperty(BSAMLUserProperty v) { set(userProperty, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSAMLAttributeMapping.class);
}
