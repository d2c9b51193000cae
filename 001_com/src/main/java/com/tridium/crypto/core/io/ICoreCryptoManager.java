package com.tridium.crypto.core.io;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * ICoreCryptoManager gives access to the certificate stores: the
 * system trust store, the user trust store and the key store.
 */
public interface ICoreCryptoManager
{
  /**
   * The trust store of certificates that the system trusts.
   */
  ICoreTrustStore getSystemTrustStore()
    throws GeneralSecurityException, IOException;

  /**
   * The trust store of certificates that the user trusts.
   */
  ICoreTrustStore getUserTrustStore()
    throws GeneralSecurityException, IOException;

  /**
   * The key store of the user's own certificates and private keys.
   */
  ICoreTrustStore getKeyStore()
    throws GeneralSecurityException, IOException;
}
