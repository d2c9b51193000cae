package javax.baja.security;

import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

/**
 * BAbstractAuthenticator defines a container for authenticator objects
 * which in turn implement a specific authentication scheme such as 
 * {@link BPasswordAuthenticator passwords}.
 * 
 *
 */
@NiagaraType
@NiagaraSlots
public abstract class BAbstractAuthenticator
  extends BComponent
  
{
  
  ////////////////////////////////////////////////////////////////
  // Identity
  ////////////////////////////////////////////////////////////////


  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractAuthenticator.class);
    
    
    
  /**
   * @return <code>true</code> unless overridden.
   */
  public boolean canLogin()
  {
    return true;
  }
      
  /**
   * Determine if the <code>user</code> is able to login based upon criteria
   * specific to the user to be authenticated.
   * <p>
   * If the user has a password authenticator, the login is refused when
   * the password expiration is set and has passed.
   * @return <code>false</code> if the user's password has expired,
   * <code>true</code> otherwise.
   */
  public boolean canLogin(BUser user) 
  { 
      // Only password authenticators are checked; any other authenticator always allows login
      // here.
      if (user.getAuthenticator() instanceof BPasswordAuthenticator)
      {
          BAbsTime exp = 
              ((BPasswordAuthenticator)user.getAuthenticator()).getPasswordConfig().getExpiration();
          // A null expiration means the password never expires; one that equals the current time
          // still allows login.
          if (!exp.isNull() && exp.isBefore(BAbsTime.now()))
              return false;
      }
      return true; 
  }

  /**
   * Authenticators never accept child components.
   */
  public final boolean isChildLegal(BComponent kid) { return false; }
}
