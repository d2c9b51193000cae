package com.tridium.platcrypto.core;

import com.tridium.crypto.core.io.ICoreKeyStore;

import java.security.Key;
import java.security.cert.X509Certificate;

import javax.baja.security.crypto.IKeyStore;

/**
 * NKeyStore hands a core key store out as an IKeyStore.
 */
public class NKeyStore
  implements IKeyStore
{
  /**
   * The key store of the core store.
   */
  public NKeyStore(ICoreKeyStore store)
  {
    // Holds no copy: each lookup goes to the core store, so entries added there later are found
    // here. The password array is passed on as given.
    this.store = store;
  }

  /**
   * The certificate stored under the alias, or null.
   */
  public X509Certificate getCertificate(String alias)
    throws Exception
  {
    return store.getCertificate(alias);
  }

  /**
   * The key stored under the alias, opened with the password (null for none), or null.
   */
  public Key getKey(String alias, char[] password)
    throws Exception
  {
    return store.getKey(alias, password);
  }

  private final ICoreKeyStore store;
}
