/*
 * Runtime exception for a failed authentication that can carry the AuthenticationRealm, which
 * gives callers context to finish authenticating, and a LoginFailureCause. Each constructor sets a
 * different mix of message, cause, realm and failure cause, and leaves the realm and failure cause
 * null if it does not take them. The failure cause can be replaced later through its setter.
 * toString(Context) returns localized text instead of the message.
 */
package javax.baja.security;

import com.tridium.authn.LoginFailureCause;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Localizable;
import javax.baja.util.Lexicon;

/**
 * AuthenticationException defines an exception caused by an authentication
 * failure.
 */
public class AuthenticationException extends BajaRuntimeException
     implements Localizable
{
    public AuthenticationException(String msg) { super(msg); }

    public AuthenticationException(String msg, Throwable cause, AuthenticationRealm realm) 
    {
        super(msg, cause);
        authenticationRealm = realm;
    }

    /**
     * Only the realm is recorded; the message and cause are left unset.
     */
    public AuthenticationException(AuthenticationRealm realm) 
    {
        authenticationRealm = realm;
    }
  
    public AuthenticationException(AuthenticationRealm realm, Throwable cause) 
    { 
        super(cause); 
        authenticationRealm = realm;
    }

    public AuthenticationException(AuthenticationRealm realm, LoginFailureCause loginFailureCause) 
    { 
        // The message comes from the failure cause's default text, so loginFailureCause must not
        // be null here.
        super(loginFailureCause.getDefaultFailureMessage());
        authenticationRealm = realm;
        this.loginFailureCause = loginFailureCause;
    }

    public AuthenticationException() {}

    /**
     * Returns the localized "AuthenticationException" text from the baja lexicon.
     * 
     * @return the string representation of this AuthenticationException.
     *
     */
    public String toString(Context cx)
    {
      String key = "AuthenticationException";
      // Every instance returns the same lexicon text, which does not include the message, realm or
      // failure cause.
      Lexicon lex = Lexicon.make("baja", cx);
      return lex.getText(key);
    }
    
    /**
     * set the login failure cause.
     */
    public void setLoginFailureCause(LoginFailureCause loginFailureCause)
    {
        this.loginFailureCause = loginFailureCause;
    }

    /**
     * get the login failure cause.
     */
    public LoginFailureCause getLoginFailureCause()
    {
        return this.loginFailureCause;
    }
    
    /**
     * get the authentication realm.
     */
    public AuthenticationRealm getAuthenticationRealm()
    {
        return this.authenticationRealm;
    }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private LoginFailureCause loginFailureCause;
  private AuthenticationRealm authenticationRealm;
 
// Serializable
	private static final long serialVersionUID = -1395978672249660492L;
}
