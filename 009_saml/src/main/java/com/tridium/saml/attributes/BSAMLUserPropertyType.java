package com.tridium.saml.attributes;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The user properties that a SAML attribute may set. Each tag is the name of the user's
 * property (and, where no mapping names another, of the SAML attribute read for it); a
 * {@code username} names the user, a {@code prototypeName} the user prototype it is made from.
 */
@NiagaraType
public final class BSAMLUserPropertyType
  extends BFrozenEnum
{
////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * The type of the ordinal.
   */
  public static BSAMLUserPropertyType make(int ordinal)
  {
    // Every fixed instance shares one range, so username serves as the way into it.
    return (BSAMLUserPropertyType)username.getRange().get(ordinal, false);
  }

  /**
   * The type of the tag.
   */
  public static BSAMLUserPropertyType make(String tag)
  {
    // A tag is one of the field names below, such as "cellPhoneNumber".
    return (BSAMLUserPropertyType)username.getRange().get(tag);
  }

  /**
   * A new user property of the type, which reads its attribute in the plain form of that type:
   * a {@link BSAMLPrototypeUserProperty} for {@code prototypeName}, else a
   * {@link BSAMLUserProperty} that takes the first value as text.
   */
  public static BSAMLUserProperty generateSAMLUserProperty(BSAMLUserPropertyType type)
  {
    // The prototype form is returned without setUserPropertyType, unlike every other type.
    if (type.getOrdinal() == PROTOTYPE_NAME) return new BSAMLPrototypeUserProperty();
    BSAMLUserProperty property = new BSAMLUserProperty();
    property.setUserPropertyType(type);
    return property;
  }

////////////////////////////////////////////////////////////////
// Ordinals
////////////////////////////////////////////////////////////////

  public static final int USERNAME = 0;
  /**
   * Each ordinal must match the instance made with it below; make(int) finds instances by these
   * numbers.
   */
  public static final int FULL_NAME = 1;
  public static final int EMAIL = 2;
  public static final int LANGUAGE = 3;
  public static final int CELL_PHONE_NUMBER = 4;
  public static final int PROTOTYPE_NAME = 5;

////////////////////////////////////////////////////////////////
// Fixed instances
////////////////////////////////////////////////////////////////

  public static final BSAMLUserPropertyType username = new BSAMLUserPropertyType(USERNAME);
  public static final BSAMLUserPropertyType fullName = new BSAMLUserPropertyType(FULL_NAME);
  public static final BSAMLUserPropertyType email = new BSAMLUserPropertyType(EMAIL);
  public static final BSAMLUserPropertyType language = new BSAMLUserPropertyType(LANGUAGE);
  public static final BSAMLUserPropertyType cellPhoneNumber = new BSAMLUserPropertyType(CELL_PHONE_NUMBER);
  public static final BSAMLUserPropertyType prototypeName = new BSAMLUserPropertyType(PROTOTYPE_NAME);

  /**
   * A new BSAMLUserProperty starts as username through this default.
   */
  public static final BSAMLUserPropertyType DEFAULT = username;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSAMLUserPropertyType.class);

  /**
   * Private, so the six fields below are the only instances.
   */
  private BSAMLUserPropertyType(int ordinal) { super(ordinal); }
}
