package com.tridium.platcrypto.core;

import java.security.Provider;

/**
 * NProviderInfo is the list of security providers of a core crypto manager.
 */
public class NProviderInfo
  implements IProviderInfo
{
  /**
   * The info of the given providers.
   */
  public NProviderInfo(Provider[] providers)
  {
    // Copied on the way in and out, so neither the caller's array nor a returned one can change
    // the list. The providers themselves are shared.
    this.providers = providers.clone();
  }

  /**
   * The providers, in order of preference.
   */
  public Provider[] getProviders()
  {
    return providers.clone();
  }

  private final Provider[] providers;
}
