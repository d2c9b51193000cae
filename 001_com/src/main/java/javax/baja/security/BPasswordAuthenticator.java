package javax.baja.security;

import com.tridium.user.BUserPasswordConfiguration;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BFacets;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUserService;

/**
 * The base class for a local password authenticator.
 * The password value is validated via the validate method.
 */
@NiagaraType
@NiagaraSlots(
  properties = {
    @NiagaraProperty(name = "passwordConfig", type = "baja:UserPasswordConfiguration", defaultValue = "new BUserPasswordConfiguration()") 
  })
public class BPasswordAuthenticator extends BPasswordCache
{
  
//region Properties
  
  /**
   * Property Slot: password
   */
  public static final Property password = newProperty(256, BPassword.DEFAULT,
          BFacets.make(BFacets.make("fieldEditor", "wbutil:UserPasswordFE"),
                  BFacets.make("uxFieldEditor", "webEditors:UserPasswordEditor")));

  /**
   * Property Slot: passwordConfig 
   */
  public BUserPasswordConfiguration getPasswordConfig() { return (BUserPasswordConfiguration)get(passwordConfig); }
  // Setting with a null context means fwChanged sees a context other than pwConverted.
  public void setPasswordConfig(BUserPasswordConfiguration v) { set(passwordConfig, v, null); }
  public static final Property passwordConfig = newProperty(0, new BUserPasswordConfiguration(), null);
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPasswordAuthenticator.class);

  /**
   * A context used to indicate that the password has been converted to a PBKDF2 password
   */
  public static final Context pwConverted = new BasicContext()
  {
    public boolean equals(Object o)
    {
      return this == o;
    }

    public int hashCode()
    {
      return toString().hashCode();
    }

    public String toString()
    {
      return "Context.pwConverted";
    }
  };

  // DEFAULT is built from the no-argument constructor, so it holds the default password.
  public static final BPasswordAuthenticator DEFAULT = new BPasswordAuthenticator();
//endregion Properties
  
//region Constructors
  
  public BPasswordAuthenticator() {}
    
  /**
   * Construct with a password
   *
   * @param passwd      The password to store for this authenticator.
   */
  public BPasswordAuthenticator(BPassword passwd)
  {
    super(passwd);
  }
  
//endregion Constructors
  
  
//region Fox  
  @Override
  public final Object fw(int id, Object a, Object b, Object c, Object d) {
    // Id 2 is handled here as a property change; every id is still passed on to super.fw.
    switch (id) {
      // property changed
      case 2 -> {
        BComponentSpace space = (BComponentSpace) getComponentSpace();
        // Change callbacks run when there is no component space or when the space fires direct
        // callbacks.
        if (space == null || space.fireDirectCallbacks()) {
          fwChanged((Property) a, (Context) b);
        }
      }
    }
    return super.fw(id, a, b, c, d);
  }

  @Override
  public void started()
  {
    // Conversion at start applies only to authenticators held under a user service.
    if (isInUserService())
    {
      convertToPbkdf2Password();
    }
  }

  private void fwChanged(Property p, Context cx)
  {
    if (isInUserService() && password.equals(p))
    {
      // The conversion sets the password with pwConverted, so skipping that context stops the
      // change from converting again.
      if (cx != pwConverted)
      {
        convertToPbkdf2Password();
      }
    }
  }

  /**
   * Is this BPasswordAuthenticator in a UserService
   * 
   * @return    Return true if the grandparent of this component is a BUserService
   */
  private boolean isInUserService()
  {
    // This is true only when the grandparent is a BUserService; no parent gives false.
    return (getParent() != null) ? getParent().getParent() instanceof BUserService : false;
  }

//endregion

  @Override
  public boolean canLogin()
  {
    return true;
  }

  // If the password is encoded using a reversible encoder, re-encode it using PBKDF2-HMAC-SHA256.
  public boolean convertToPbkdf2Password()
  {
    BPassword password = getPassword();
    // Values that are already one-way are left alone, and the method returns false.
    if (password.getPasswordEncoder().isReversible())
    {
      BUserPasswordConfiguration config = getPasswordConfig();
      // The configuration is marked modified before the new value is set.
      config.passwordModified();
      // getValue needs the key; a missing key throws MissingEncodingKeyException out of this
      // method.
      BPassword convertPwd = BPassword.make(password.getValue(), BPbkdf2HmacSha256PasswordEncoder.ENCODING_TYPE);
      set("password",  convertPwd, pwConverted);
      return true;
    }
    return false;
  }
}
