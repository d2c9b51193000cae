package com.tridium.saml.authnScheme;

import com.tridium.saml.rp.servlet.SAMLAuthenticationInfo;

import javax.security.auth.callback.Callback;

/**
 * The callback through which {@link SAMLLoginModule} asks the callback handler for the
 * SAML authentication information of the login (null when there is none).
 */
public class SAMLCallback
  implements Callback
{
  /**
   * The authentication information that the handler gave, or null.
   */
  public SAMLAuthenticationInfo getAuthenticationInfo()
  {
    return authenticationInfo;
  }

  /**
   * Give the authentication information of the login.
   */
  public void setAuthenticationInfo(SAMLAuthenticationInfo authenticationInfo)
  {
    this.authenticationInfo = authenticationInfo;
  }

  /**
   * Stays null until the handler sets it; null is how the login module sees that there is no SAML
   * information.
   */
  private SAMLAuthenticationInfo authenticationInfo;
}
