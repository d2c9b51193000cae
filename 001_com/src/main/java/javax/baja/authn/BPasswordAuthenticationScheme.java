package javax.baja.authn;

import com.tridium.authn.BAuthenticationService;
import com.tridium.user.BGlobalPasswordConfiguration;
import com.tridium.user.BUserPasswordConfiguration;

import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BAbstractAuthenticator;
import javax.baja.security.BPassword;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.security.BPasswordHistory;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

/**
 * The basis of all password based authentication schemes.
 * 
 */
@NiagaraSlots(
  properties =
  {
    @NiagaraProperty(name = "globalPasswordConfiguration", type = "baja:GlobalPasswordConfiguration", defaultValue = "new BGlobalPasswordConfiguration()")
  }
)
@NiagaraType
public abstract class BPasswordAuthenticationScheme extends BAuthenticationScheme
{   
  public BGlobalPasswordConfiguration getGlobalPasswordConfiguration() { return (BGlobalPasswordConfiguration)get(globalPasswordConfiguration); }
  public void setGlobalPasswordConfiguration(BGlobalPasswordConfiguration value) { set(globalPasswordConfiguration,value,null); }
  public static final Property globalPasswordConfiguration = newProperty(0,new BGlobalPasswordConfiguration(),null);
  
  @Override
  public Type getType() { return TYPE; }

  /**
   * Check if a password is a duplicate of historical usage.
   * @param password the non-encoded password in plain text.
   * @param user    User against which the password history will be checked.
   * @return true if the specified password has been used before, otherwise false
   *
   */
  public boolean isDuplicatePassword(String password, BUser user) throws Exception
  {
    // Assumes the user's authenticator is a BPasswordAuthenticator; any other kind causes a
    // ClassCastException.
    BUserPasswordConfiguration cfg = ((BPasswordAuthenticator)user.getAuthenticator()).getPasswordConfig();
    BGlobalPasswordConfiguration globalCfg = getGlobalPasswordConfiguration();
    BPasswordHistory ph = cfg.getPasswordHistory();
    // The history depth comes from the global configuration, while the stored history belongs to
    // the user.
    int histSize = globalCfg.getPasswordHistoryLength();
    // The plain text is wrapped as a "plain.1" password so it can be compared against the stored
    // history entries.
    return ph.contains(user.getName(), BPassword.make(password, "plain.1"), histSize);
  }
  
  /**
   * Checks the complexity of a password. The complexity rules
   * are defined in the globalPasswordConfiguration slot.
   * @throws Exception if the password is not valid
   */
  public void checkPassword(String password)
    throws Exception
  {
    BGlobalPasswordConfiguration globalCfg = getGlobalPasswordConfiguration();
    
    //validate the password based on global config password strength rules.
    globalCfg.getPasswordStrength().isPasswordValid(password);
  }
  
  @Override
  public final BAbstractAuthenticator getDefaultAuthenticator() { return new BPasswordAuthenticator(); }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BPasswordAuthenticationScheme.class);
  public static final Logger log = Logger.getLogger(BAuthenticationService.class.getName());

}
