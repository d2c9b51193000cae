package com.tridium.platcrypto.core;

import java.security.Provider;

/**
 * IProviderInfo tells which security providers a crypto manager works with.
 */
public interface IProviderInfo
{
  /**
   * The providers, in order of preference.
   */
  Provider[] getProviders();
}
