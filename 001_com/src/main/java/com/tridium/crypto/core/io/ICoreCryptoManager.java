package com.tridium.crypto.core.io;

import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Provider;

/**
 * ICoreCryptoManager gives access to the certificate stores (the
 * system trust store, the user trust and untrusted stores, the key
 * store and the host exemptions) and makes certificates for the key
 * store.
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
   * The store of certificates that the user does not trust.
   */
  ICoreTrustStore getUserUntrustedStore()
    throws GeneralSecurityException, IOException;

  /**
   * The key store of the user's own certificates and private keys.
   */
  ICoreKeyStore getKeyStore()
    throws GeneralSecurityException, IOException;

  /**
   * The user's answers about servers whose certificates are not trusted.
   */
  ICoreExemptionStore getExemptionStore()
    throws IOException;

  /**
   * The security providers, in order of preference.
   */
  Provider[] getProviderInfo();

  /**
   * Whether this manager can make certificates in its key store now.
   */
  boolean canGenerateCertificate();

  /**
   * Start making a key pair and a self-signed certificate of the
   * parameters in the key store.
   *
   * @return the id of the request, for getCertGenerationStatus, or -1
   *   if the request was not taken
   */
  int generateSelfSignedCert(NCertificateParameters params);

  /**
   * The status of a request of generateSelfSignedCert: 1 while it runs,
   * 2 when the certificate is in the key store, -1 if it failed (or the
   * id is unknown).
   */
  int getCertGenerationStatus(int requestId);

  /**
   * A certificate signing request for the key store entry under the
   * alias, signed by its private key (opened with the password, null
   * for none); null if there is no such key entry.
   */
  NPKCS10CertificationRequest generateCSR(String alias, String password)
    throws Exception;
}
