package com.tridium.saml.attributes;

import com.tridium.saml.SAMLResponseException;
import com.tridium.saml.SAMLException;

import java.util.List;
import java.util.Optional;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * The user property that a SAML attribute sets, and how the attribute's values become the
 * property's value: this plain form takes the first value as text.
 */
@NiagaraType
@NiagaraSlots(properties = {
  @NiagaraProperty(name = "userPropertyType", type = "saml:SAMLUserPropertyType", defaultValue = "BSAMLUserPropertyType.DEFAULT")
})
public class BSAMLUserProperty
  extends BStruct
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "userPropertyType"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code userPropertyType} property.
   * The user property that the attribute sets.
   * @see #getUserPropertyType
   * @see #setUserPropertyType
   */
  public static final Property userPropertyType = newProperty(0, BSAMLUserPropertyType.DEFAULT, null);

  /**
   * Get the {@code userPropertyType} property.
   * The user property that the attribute sets.
   * @see #userPropertyType
   */
  public BSAMLUserPropertyType getUserPropertyType() { return (BSAMLUserPropertyType)get(userPropertyType); }

  /**
   * Set the {@code userPropertyType} property.
   * The user property that the attribute sets.
   * @see #userPropertyType
   */
  public void setUserPropertyType(BSAMLUserPropertyType v) { set(userPropertyType, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSAMLUserProperty.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////

  /**
   * The further information kept about the attribute: none for this plain form.
   */
  public Optional<BISAMLUserPropertyInfo> getAttributeInfo()
  {
    // Empty rather than null, so callers must handle the absent case.
    return Optional.empty();
  }

  /**
   * Keep further information about the attribute: this plain form keeps none, and refuses it.
   */
  public void setAttributeInfo(BISAMLUserPropertyInfo info)
  {
    // Any info is refused, null included, because the argument is never looked at. A caller can
    // then not believe that info was kept.
    throw new IllegalArgumentException(getType() + " keeps no attribute info");
  }

  /**
   * The value of the user property for the attribute's values: the first value as text.
   *
   * @throws SAMLException if the attribute has no value
   */
  public BValue makeBValueFromAttribute(List<String> attributeValues)
    throws SAMLException
  {
    // An attribute present with no values fails instead of setting empty text.
    if (attributeValues.isEmpty())
    {
      throw new SAMLResponseException(Lexicon.make("saml").get("saml.exception.noAttributeValue"));
    }
    // Further values are dropped. Response keeps values in document order, so [a, b] gives "a".
    return BString.make(attributeValues.get(0));
  }
}
