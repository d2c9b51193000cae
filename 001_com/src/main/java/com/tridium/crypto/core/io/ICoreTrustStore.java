package com.tridium.crypto.core.io;

import com.tridium.crypto.core.cert.NX509CertificateEntry;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * ICoreTrustStore is a store of certificates (and, for a key store,
 * private keys) kept in a java.security.KeyStore and in the file it
 * was read from.
 */
public interface ICoreTrustStore
{
  /**
   * The key store holding the entries.
   */
  KeyStore getKeyStore();

  /**
   * The aliases of the entries.
   */
  Enumeration<String> aliases()
    throws Exception;

  /**
   * Each entry with its certificate chain (the one certificate of a
   * trusted certificate entry); the private keys are not read.
   */
  Enumeration<NX509CertificateEntry> getCertificates()
    throws Exception;

  /**
   * The certificate stored under the alias, or null.
   */
  X509Certificate getCertificate(String alias)
    throws Exception;

  /**
   * The certificate chain of the key entry under the alias, or null if
   * there is no key entry.
   */
  X509Certificate[] getCertificateChain(String alias)
    throws Exception;

  /**
   * Whether the alias names an entry with a private key.
   */
  boolean isKeyEntry(String alias)
    throws Exception;

  /**
   * The alias of the entry whose certificate is the given one, or null.
   */
  String findCertificate(X509Certificate cert)
    throws Exception;

  /**
   * Store a trusted certificate under the alias.
   */
  void setCertificateEntry(String alias, X509Certificate cert)
    throws Exception;

  /**
   * Remove the entry under the alias.
   */
  void deleteEntry(String alias)
    throws Exception;

  /**
   * Remove the entries under the aliases.
   */
  void deleteEntries(String[] aliases)
    throws Exception;

  /**
   * Write the entries back to the store's file.
   */
  void save()
    throws Exception;
}
