package com.tridium.authn;

import java.util.Objects;

import javax.baja.security.AuthenticationRealm;
import javax.baja.security.BICredentials;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.security.BUsernameCredential;
import javax.baja.sys.BIObject;

/**
 * This class is meant to simplify the effort it takes to login using an {@link
 * AuthenticationManager} instance, {@code BComplex} Authenticators, and a username-password
 * combination. With this client, only specific credentials can be given.
 *
 */
public class SimpleAuthenticationClient
  implements AuthenticationClient
{
  // instance members

  BUsernameAndPassword credentials;

  /**
   * Constructor.
   *
   * @param  credentials The credentials to provide to any complex that requests information
   * @throws NullPointerException if the credentials parameter is null
   */
  public
  SimpleAuthenticationClient(BUsernameAndPassword credentials)
  {
    // Fails at construction, so the later calls can read credentials without a null check.
    Objects.requireNonNull(credentials);

    this.credentials = credentials;
  }

  // methods

  /**
   * Ignore the authentication realm and give the username given in the constructor.
   *
   * @param realm The realm passed in by {@code AuthenticationManager}
   */
  @Override
  public BUsernameCredential requestUsername(AuthenticationRealm realm)
  {
    // A fresh credential is built on each call from the stored username; the realm is not read.
    return new BUsernameCredential(credentials.getUsername());
  }

  /**
   * Ignore the authentication realm, username, property, and object and give the credentials
   * given in the constructor.
   *
   * @param realm The realm passed in by {@code AuthenticationManager}
   * @param username The username passed in by {@code AuthenticationManager}
   * @param property The property or slot that is currently being authenticated against, as
   *                 passed in by {@code AuthenticationManager}
   * @param o The object that is having its slot or property checked for security.
   */
  @Override
  public BICredentials
  requestInformation(AuthenticationRealm realm,
                     String username,
                     int property,
                     BIObject o)
  {
    // The same instance is handed back for every realm, slot and object, so the caller sees the
    // stored password itself.
    return credentials;
  }

  /**
   * True when the stored password is still its default value, for example one that was never set.
   */
  public boolean
  usesDefaultPassword()
  {
    return credentials.getPassword().isDefault();
  }
}
