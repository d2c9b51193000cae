package com.tridium.user;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BPasswordStrength;
import javax.baja.util.Lexicon;

/***************************************************************
 * Configuration settings for password on use
 *
 */
public class BGlobalPasswordConfiguration
  extends BComponent
{ 
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  // --------------------------------------------------------------
  // Property "passwordStrength"
  // --------------------------------------------------------------
  
  /**
   * Slot for the {@code passwordStrength} property.
   * A value of ENUM that contains a value representing a user's strength.
   * @see #getPasswordStrength
   * @see #setPasswordStrength
   */
  public static final Property passwordStrength = newProperty(0, BPasswordStrength.DEFAULT, null);
  
  /**
   * Get the {@code passwordStrength} property.
   * A value of ENUM that contains a value representing a user's strength.
   * @see #passwordStrength
   */
  public BPasswordStrength getPasswordStrength() { return (BPasswordStrength)get(passwordStrength); }
  
  /**
   * Set the {@code passwordStrength} property.
   * A value of ENUM that contains a value representing a user's strength.
   * @see #passwordStrength
   */
  public void setPasswordStrength(BPasswordStrength v) { set(passwordStrength, v, null); }
  
  // --------------------------------------------------------------
  // Property "expirationInterval"
  // --------------------------------------------------------------
  
  /**
   * Slot for the {@code expirationInterval} property.
   * Password expiration interval which defines the time between mandatory password resets.
   * @see #getExpirationInterval
   * @see #setExpirationInterval
   */
  public static final Property expirationInterval = newProperty(0, BRelTime.makeDays(365), BFacets.make("showDay", BBoolean.TRUE));
  
  /**
   * Get the {@code expirationInterval} property.
   * Password expiration interval which defines the time between mandatory password resets.
   * @see #expirationInterval
   */
  public BRelTime getExpirationInterval() { return (BRelTime)get(expirationInterval); }
  
  /**
   * Set the {@code expirationInterval} property.
   * Password expiration interval which defines the time between mandatory password resets.
   * @see #expirationInterval
   */
  public void setExpirationInterval(BRelTime v) { set(expirationInterval, v, null); }
  
  // --------------------------------------------------------------
  // Property "warningPeriod"
  // --------------------------------------------------------------
  
  /**
   * Slot for the {@code warningPeriod} property.
   * Warning period length before a password expires.
   * @see #getWarningPeriod
   * @see #setWarningPeriod
   */
  public static final Property warningPeriod = newProperty(0, BRelTime.makeDays(30), BFacets.make("showDay", BBoolean.TRUE));
  
  /**
   * Get the {@code warningPeriod} property.
   * Warning period length before a password expires.
   * @see #warningPeriod
   */
  public BRelTime getWarningPeriod() { return (BRelTime)get(warningPeriod); }
  
  /**
   * Set the {@code warningPeriod} property.
   * Warning period length before a password expires.
   * @see #warningPeriod
   */
  public void setWarningPeriod(BRelTime v) { set(warningPeriod, v, null); }
  
  // --------------------------------------------------------------
  // Property "passwordHistoryLength"
  // --------------------------------------------------------------
  
  /**
   * Slot for the {@code passwordHistoryLength} property.
   * Number of passwords that are internally maintained for a user to prevent reuse.
   * @see #getPasswordHistoryLength
   * @see #setPasswordHistoryLength
   */
  public static final Property passwordHistoryLength = newProperty(0, 2, BFacets.make("min", BInteger.make(1), "max", BInteger.make(10)));
  
  /**
   * Get the {@code passwordHistoryLength} property.
   * Number of passwords that are internally maintained for a user to prevent reuse.
   * @see #passwordHistoryLength
   */
  public int getPasswordHistoryLength() { return getInt(passwordHistoryLength); }
  
  /**
   * Set the {@code passwordHistoryLength} property.
   * Number of passwords that are internally maintained for a user to prevent reuse.
   * @see #passwordHistoryLength
   */
  public void setPasswordHistoryLength(int v) { setInt(passwordHistoryLength, v, null); }
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

//////////////////////////////////////////////////////////////////////////////
// Object
//////////////////////////////////////////////////////////////////////////////
    
  @Override
  public Type getType() 
  { 
    // Returns the TYPE loaded for this class.
    return TYPE; 
  }
  
  /**
   * The same lexicon key as BUserPasswordConfiguration, so both show the same display name.
   */
  public String getDisplayNameInParent(Context cx)
  {
    Lexicon lexicon = Lexicon.make(getType().getModule(), cx);
    return lexicon.get("user.password.configuration");
  }
  
  @Override
  public BIcon getIcon() { return icon; }

  /**
   * The icon shared with BUserPasswordConfiguration.
   */
  private static final BIcon icon = BIcon.std("keys.png");
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  /** Type for BGlobalPasswordConfiguration. */
  public static final Type TYPE = Sys.loadType(BGlobalPasswordConfiguration.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
