package com.tridium.crypto.core.io;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * CoreKeyStore is a store of certificates kept in a java.security.KeyStore
 * that tells its listeners of each certificate added to it. The store is
 * changed in memory; its file is not rewritten.
 */
public class CoreKeyStore
  implements ICoreTrustStore
{
  ////////////////////////////////////////////////////////////////
  // Construction
  ////////////////////////////////////////////////////////////////

  /**
   * A store of the entries of the given key store.
   */
  public CoreKeyStore(KeyStore keyStore)
  {
    this.keyStore = keyStore;
  }

  ////////////////////////////////////////////////////////////////
  // Access
  ////////////////////////////////////////////////////////////////

  /**
   * The key store holding the entries.
   */
  public KeyStore getKeyStore()
  {
    return keyStore;
  }

  /**
   * Add a trusted certificate entry under the alias, then tell each
   * listener of it.
   */
  public void addCertificate(String alias, X509Certificate cert)
    throws KeyStoreException
  {
    synchronized (keyStore)
    {
      keyStore.setCertificateEntry(alias, cert);
    }
    for (CertificateAddedListener l : listeners)
      l.certificateAdded(cert);
  }

  ////////////////////////////////////////////////////////////////
  // Listeners
  ////////////////////////////////////////////////////////////////

  /**
   * Tell the listener of each certificate added from now on.
   */
  public void registerCertAddedListener(CertificateAddedListener listener)
  {
    listeners.add(listener);
  }

  /**
   * Stop telling the listener of added certificates.
   */
  public void unregisterCertAddedListener(CertificateAddedListener listener)
  {
    listeners.remove(listener);
  }

  /**
   * A listener of the certificates added to a store.
   */
  public interface CertificateAddedListener
  {
    /**
     * The certificate was added to the store.
     */
    void certificateAdded(X509Certificate cert);
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private final KeyStore keyStore;
  private final List<CertificateAddedListener> listeners = new CopyOnWriteArrayList<>();
}
