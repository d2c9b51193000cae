package com.tridium.crypto.core.cert;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.baja.nre.security.IX509CertificateEntry;

/**
 * NX509CertificateEntry is a key store entry: an alias, a certificate
 * chain that starts with the entry's own certificate, and the private
 * key of that certificate.
 */
public class NX509CertificateEntry
  implements IX509CertificateEntry
{
  ////////////////////////////////////////////////////////////////
  // Factory
  ////////////////////////////////////////////////////////////////

  /**
   * Make an entry. The chain is copied.
   *
   * @param alias alias of the entry
   * @param chain certificate chain, the entry's own certificate first
   * @param key   private key of the first certificate
   */
  public static NX509CertificateEntry make(String alias, X509Certificate[] chain, PrivateKey key)
  {
    if (chain == null || chain.length == 0)
      throw new IllegalArgumentException("certificate chain is empty");
    // The array is copied, so later changes to the caller's array do not reach the entry; the
    // certificates themselves are shared. Rejecting an empty chain guarantees index 0 exists.
    return new NX509CertificateEntry(alias, chain.clone(), key);
  }

  private NX509CertificateEntry(String alias, X509Certificate[] chain, PrivateKey key)
  {
    this.alias = alias;
    this.chain = chain;
    this.key = key;
  }

  ////////////////////////////////////////////////////////////////
  // Access
  ////////////////////////////////////////////////////////////////

  /**
   * The alias of the entry.
   */
  public String getAlias()
  {
    return alias;
  }

  /**
   * The certificate at the given index of the chain; 0 is the entry's
   * own certificate.
   */
  public NX509Certificate getCertificate(int index)
  {
    // Each call makes a new wrapper; an index outside the chain throws
    // ArrayIndexOutOfBoundsException.
    return NX509Certificate.make(chain[index]);
  }

  /**
   * The private key of the entry's own certificate.
   */
  public PrivateKey getPrivateKey()
  {
    return key;
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private final String alias;
  private final X509Certificate[] chain;
  private final PrivateKey key;
}
