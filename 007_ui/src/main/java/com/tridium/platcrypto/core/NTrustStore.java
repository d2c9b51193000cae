package com.tridium.platcrypto.core;

import com.tridium.crypto.core.io.ICoreTrustStore;

import javax.baja.security.crypto.ITrustStore;

/**
 * NTrustStore hands a core trust store out as an ITrustStore.
 */
public class NTrustStore
  implements ITrustStore
{
  /**
   * The trust store of the core store.
   */
  public NTrustStore(ICoreTrustStore store)
  {
  }
}
