package javax.baja.security;

import com.tridium.nre.security.SecretChars;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Authenticator that simply stores a password that can be checked.  
 */
@NiagaraType
@NiagaraSlots(
  properties = {
    @NiagaraProperty(name = "password", type = "BPassword", defaultValue = "BPassword.DEFAULT", flags = 5, facets = { @Facet(name = "BFacets.FIELD_EDITOR", value = "\"wbutil:UserPasswordFE\""), @Facet(name = "BFacets.UX_FIELD_EDITOR", value = "\"webEditors:UserPasswordEditor\"") }) 
  })
public class BPasswordCache extends BAbstractAuthenticator
  
{
  
//region Properties

  /**
   * Property Slot: password 
   */
  public BPassword getPassword() { return (BPassword)get(password); }
  // Setting with a null context goes through the normal property change path.
  public void setPassword(BPassword v) { set(password, v, null); }
  // Flag value 5 and the field editor facets match the slot annotation on the class.
  public static final Property password = newProperty(5, BPassword.DEFAULT, 
          BFacets.make(BFacets.make("fieldEditor", "wbutil:UserPasswordFE"), 
                  BFacets.make("uxFieldEditor", "webEditors:UserPasswordEditor")));

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPasswordCache.class);

  // DEFAULT holds BPassword.DEFAULT through the property's default value.
  public static final BPasswordCache DEFAULT = new BPasswordCache();

//endregion Properties
  
//region Constructors
    
  public BPasswordCache() {}
    
  /**
   * Construct with a password 
   */
  public BPasswordCache(BPassword passwd)
  {
    // The password is set through the property setter, so it follows the same rules as any later
    // change.
    setPassword(passwd);
  }
  
//endregion Constructors
  

  /**
   * Validate the clear text of the password.
   * 
   * @param clearPassword A String containing the clear password
   * 						
   * @return True if the clearPassword is valid otherwise false.
   * 
   * @throws SecurityException     an exception if an unexpected failure is encountered
   */
  public final boolean validate(String clearPassword)
  {
    // Validation is left to the stored BPassword; this class holds no other state to check
    // against.
    return getPassword().validate(clearPassword);  
  }
  
  /**
   * Validate the clear text of the password.
   * 
   * @param clearPassword A SecretChars containing the clear password
   * 						
   * @return True if the clearPassword is valid otherwise false.
   * 
   * @throws SecurityException     an exception if an unexpected failure is encountered
   */
  public final boolean validate(SecretChars clearPassword)
  {
    return getPassword().validate(clearPassword);  
  }
    
  
  public BAbstractPasswordEncoder getPasswordEncoder()
  { 
     // This returns the encoder of the current property value, so it changes whenever the password
     // is set.
     return getPassword().getPasswordEncoder();  
  }
}
