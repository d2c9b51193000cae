package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermission;

import java.security.Permission;
import java.util.Collections;
import java.util.Set;

/**
 * SAMLPermission is a named permission that is only implied by
 * another SAMLPermission with the same name.
 */
public class SAMLPermission
  extends NiagaraPermission
{
  ///////////////////////////////////////////////////////////
  // Constructors and Initializers
  ///////////////////////////////////////////////////////////

  /**
   * Standard SAML Permission constructor.
   *
   * @param s the permission name
   */
  public SAMLPermission(String s)
  {
    // SAML permissions carry a name only; the actions string is always empty.
    super(s, "");
  }

  ///////////////////////////////////////////////////////////
  // Permission Implementations
  ///////////////////////////////////////////////////////////

  /**
   * Return the classes that we are going to use in our
   * validation.
   *
   * @return The Permission classes used to validate.
   */
  public Set<Class<? extends Permission>> getSupportedClasses() { return CLASS_SET; }

  /**
   * Check if this SAMLPermission 'implies' the required permission.
   * This will only be true if the name matches.
   *
   * @param required the permission this module requires to function properly.
   *
   * @return true if this Permission is sufficient to satisfy the required permission.
   */
  public boolean implies(Permission required)
  {
    // Any other permission type, including null, is never implied.
    if ((required instanceof SAMLPermission))
    {
      // Names must match exactly; unlike PropertyPermission there is no wildcard matching.
      return required.getName().equals(getName());
    }
    return false;
  }

  ///////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////

  private static final long serialVersionUID = -4106192651909621432L;

  /**
   * Only SAMLPermission is checked against this permission.
   */
  private static final Set<Class<? extends Permission>> CLASS_SET = Collections.singleton(SAMLPermission.class);
}
