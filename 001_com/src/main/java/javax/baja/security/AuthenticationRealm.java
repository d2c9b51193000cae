package javax.baja.security;

/**
 * An AuthenticationRealm is carried by an Exception, such as an
 * AuthenticationException, in order to provide enough context
 * to complete the authentication process.
 *
 */
public interface AuthenticationRealm 
{
    /**
     * get a logical name for the authentication realm.
     */
    String getAuthenticationRealmName();

    /**
     * get the authentication scheme.
     */
    String getAuthenticationScheme();

    /**
     * make a BICredentials to store the results of the authentication 
     * process in. 
     */
    BICredentials makeCredentials();

    /**
     * store Credentials amassed during the authentication process.
     */
    void setCredentials(BICredentials credentials);
    
    /**
     * get the credentials stored with setCredentials.
     */
    BICredentials getCredentials();
}
