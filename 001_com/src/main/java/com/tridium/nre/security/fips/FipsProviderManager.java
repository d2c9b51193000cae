package com.tridium.nre.security.fips;

import java.security.Provider;

/**
 * FipsProviderManager finds and verifies a set of FIPS validated JCE
 * providers.
 */
public interface FipsProviderManager
{
  /**
   * Find and verify the providers; return true if all are present and
   * intact.
   */
  boolean verifyProviders();

  /**
   * Return the providers that {@link #verifyProviders()} verified, in order
   * of preference; empty if none were.
   */
  Provider[] getProcessedProviders();
}
