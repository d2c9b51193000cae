package com.tridium.user;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.authn.BPasswordAuthenticationScheme;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.security.BPasswordHistory;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;

/**
 * Password history and the option to set a password expiration date/time
 * 
 */
public class BUserPasswordConfiguration
  extends BComponent 
{ 
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  // --------------------------------------------------------------
  // Property "passwordHistory"
  // --------------------------------------------------------------
  
  /**
   * Slot for the {@code passwordHistory} property.
   * @see #getPasswordHistory
   * @see #setPasswordHistory
   */
  public static final Property passwordHistory = newProperty(69, new BPasswordHistory(), null);
  
  /**
   * Get the {@code passwordHistory} property.
   * @see #passwordHistory
   */
  public BPasswordHistory getPasswordHistory() { return (BPasswordHistory)get(passwordHistory); }
  
  /**
   * Set the {@code passwordHistory} property.
   * @see #passwordHistory
   */
  public void setPasswordHistory(BPasswordHistory v) { set(passwordHistory, v, null); }
  
  // --------------------------------------------------------------
  // Property "forceResetAtNextLogin"
  // --------------------------------------------------------------
  
  /**
   * Slot for the {@code forceResetAtNextLogin} property.
   * @see #getForceResetAtNextLogin
   * @see #setForceResetAtNextLogin
   */
  public static final Property forceResetAtNextLogin = newProperty(0, false, null);
  
  /**
   * Get the {@code forceResetAtNextLogin} property.
   * @see #forceResetAtNextLogin
   */
  public boolean getForceResetAtNextLogin() { return getBoolean(forceResetAtNextLogin); }
  
  /**
   * Set the {@code forceResetAtNextLogin} property.
   * @see #forceResetAtNextLogin
   */
  public void setForceResetAtNextLogin(boolean v) { setBoolean(forceResetAtNextLogin, v, null); }
  
  // --------------------------------------------------------------
  // Property "expiration"
  // --------------------------------------------------------------
  
  /**
   * Slot for the {@code expiration} property.
   * @see #getExpiration
   * @see #setExpiration
   */
  public static final Property expiration = newProperty(0, BAbsTime.NULL, BFacets.make("fieldEditor", BString.make("wbutil:ExpirationFE"), "uxFieldEditor", BString.make("webEditors:ExpirationEditor")));
  
  /**
   * Get the {@code expiration} property.
   * @see #expiration
   */
  public BAbsTime getExpiration() { return (BAbsTime)get(expiration); }
  
  /**
   * Set the {@code expiration} property.
   * @see #expiration
   */
  public void setExpiration(BAbsTime v) { set(expiration, v, null); }
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

//////////////////////////////////////////////////////////////////////////
// Object
//////////////////////////////////////////////////////////////////////////
    
  @Override
  public Type getType() 
  { 
    return TYPE; 
  }
  
  public String getDisplayNameInParent(Context cx)
  {
    Lexicon lexicon = Lexicon.make(getType().getModule(), cx);
    return lexicon.get("user.password.configuration");
  }
  
  @Override
  public BIcon getIcon() { return icon; }

  private static final BIcon icon = BIcon.std("keys.png");
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  /** Type for BUserPasswordConfiguration. */
  public static final Type TYPE = Sys.loadType(BUserPasswordConfiguration.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

//////////////////////////////////////////////////////////////////////////
// BPasswordAuthenticator callbacks
//////////////////////////////////////////////////////////////////////////

  /**
   * Called when the password of the parent {@link BPasswordAuthenticator} is
   * modified.  Adds the password to the history and renews the expiration.
   */
  public void passwordModified()
  {
    try
    {
      String username = "";
      // With no configuration found, the history limit stays at Integer.MAX_VALUE.
      int historyLength = Integer.MAX_VALUE;

      // Global settings apply only when this component sits under authenticator, user, user
      // service, and the user uses password authentication.
      if (isMounted())
      {
        Object parent = getParent();
        if (parent instanceof BPasswordAuthenticator)
        {
          parent = ((BPasswordAuthenticator)parent).getParent();
          if (parent instanceof BUser)
          {
            BUser user = (BUser) parent;
            username = user.getUsername();
            parent = user.getParent();
            if (parent instanceof BUserService)
            {
              BAuthenticationScheme authScheme = user.getAuthenticationScheme();
              if (authScheme instanceof BPasswordAuthenticationScheme)
              {
                BPasswordAuthenticationScheme passwordAuthScheme = (BPasswordAuthenticationScheme) authScheme;

                BGlobalPasswordConfiguration config = passwordAuthScheme.getGlobalPasswordConfiguration();
                // Update password expiration when password set
                if (!this.getExpiration().isNull())
                {
                  // The expiry is only pushed forward when one is already set; a null expiration
                  // stays null. For example, a 365 day interval sets it to now + 365 days.
                  this.setExpiration(BAbsTime.now().add(config.getExpirationInterval()));
                }

                historyLength = config.getPasswordHistoryLength();
              }
            }
          }
        }
      }

      // The cast assumes the parent is a BPasswordAuthenticator; otherwise it throws, is caught
      // below, and the history is left unchanged.
      this.setPasswordHistory(
          getPasswordHistory().add(
              username, ((BPasswordAuthenticator)getParent()).getPassword(), historyLength));

    }
    catch (Exception e)
    {
     // Failures are only printed, so a failed history update never reaches the caller.
     e.printStackTrace();
    }

  }
}
