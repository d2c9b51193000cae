package com.tridium.nre.security.policy;

import java.security.Permission;
import java.util.Set;

/**
 * A source of extra permissions for the security policy. The policy asks each delegate whether
 * it knows a code source and, if so, adds the permissions the delegate grants it. Code sources
 * are given in the canonical form of {@link NiagaraPolicyUtil#canonicalizeCodeSource(String)}.
 */
public interface IPolicyDelegate
{
  /**
   * Load the delegate's grants for the given kind of runtime. Called once by
   * {@link NiagaraPolicyUtil#init}.
   */
  void init(NiagaraPolicy.PolicyType policyType);

  /**
   * Does this delegate grant permissions to the given canonical code source?
   */
  boolean appliesTo(String codeSource);

  /**
   * The permissions granted to the given canonical code source, empty when none.
   */
  Set<Permission> get(String codeSource);
}
