package com.tridium.authn;

import javax.baja.security.AuthenticationRealm;
import javax.baja.security.BICredentials;
import javax.baja.security.BIUserCredentials;
import javax.baja.sys.BIObject;

/**
 * Callback interface the authentication layer uses to ask an interactive client for credentials.
 * Implementations choose how the user is prompted; the realm identifies which login is asking.
 */
public interface AuthenticationClient
{
  /** Returns the username for an interactive  login.
    *
    *@param realm a reference to the realm in session that is currently
    *             requesting credentials.
    *@return a userNameCredential representing the user's name
    */
  public BIUserCredentials requestUsername(AuthenticationRealm realm);
  /** Returns the user credentials for the specified user in this session.
    *
    *@param realm A specific realm to use for the current request
    *@param username the username for whom credentials are desired.
    *@param access UPDATE to retrieve username AND password credentials. READ to retrieve only the username. All non-UPDATE and non-READ access types should be ignored and treated as READ.
    *@return a BICredentials representing the credentials retrieved for the user.
    */
  public BICredentials requestInformation(AuthenticationRealm realm, String username, int access, BIObject context);
}
