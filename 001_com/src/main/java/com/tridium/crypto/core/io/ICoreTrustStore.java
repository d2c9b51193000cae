package com.tridium.crypto.core.io;

import java.security.KeyStore;

/**
 * ICoreTrustStore is a store of certificates (and, for a key store,
 * private keys) kept in a java.security.KeyStore.
 */
public interface ICoreTrustStore
{
  /**
   * The key store holding the entries.
   */
  KeyStore getKeyStore();
}
