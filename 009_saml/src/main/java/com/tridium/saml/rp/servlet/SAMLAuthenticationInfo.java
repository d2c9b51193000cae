package com.tridium.saml.rp.servlet;

import com.tridium.security.SAMLPermission;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Container of SAML authentication information kept in the session.
 */
public class SAMLAuthenticationInfo implements HttpSessionBindingListener {
  /**
   * Constructor that takes the authenticated username.
   */
  SAMLAuthenticationInfo(final String username) {
    this.username = username;
  }

  /**
   * Getter for the username attribute.
   */
  public String getUsername() {
    return username;
  }

  @Override
  public void valueBound(HttpSessionBindingEvent event) {
    // When a security manager is installed, binding this object into a session requires the
    // addAuthnInfo SAML permission. Without a security manager, no check is made.
    SAMLPermission samlPermission = new SAMLPermission("addAuthnInfo");
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      sm.checkPermission(samlPermission);
    }
  }

  @Override
  public void valueUnbound(HttpSessionBindingEvent event) {
  }

  private final String username;
}
