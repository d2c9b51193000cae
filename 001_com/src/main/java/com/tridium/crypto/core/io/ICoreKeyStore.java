package com.tridium.crypto.core.io;

import java.security.Key;
import java.security.cert.X509Certificate;

/**
 * ICoreKeyStore is a store of the host's own certificates with their
 * private keys. A key stored without a password (null) is read back
 * without one.
 */
public interface ICoreKeyStore
  extends ICoreTrustStore
{
  /**
   * The key under the alias opened with the password (null for a key
   * stored without one), or null if there is none.
   *
   * @throws java.security.UnrecoverableKeyException if the password does not open the key
   */
  Key getKey(String alias, char[] password)
    throws Exception;

  /**
   * Store a key with its certificate chain under the alias, protected
   * by the password (null for none).
   */
  void setKeyEntry(String alias, Key key, char[] password, X509Certificate[] chain)
    throws Exception;
}
