package com.tridium.nre.security.fips;

import java.security.Provider;

/**
 * EntrustProviderManager stands for the commercial FIPS 140-2 providers.
 * Those providers are not part of this build, so none can be verified:
 * {@link #verifyProviders()} answers false and the runtime falls back to
 * its ordinary provider.
 */
public final class EntrustProviderManager
  implements FipsProviderManager
{
  /**
   * Return false: the commercial providers are absent.
   */
  @Override
  public boolean verifyProviders()
  {
    // Always false, so the runtime never takes the FIPS path through this manager.
    return false;
  }

  /**
   * Return the verified providers: none.
   */
  @Override
  public Provider[] getProcessedProviders()
  {
    // An empty array, so anything installing the result installs nothing.
    return new Provider[0];
  }
}
