package com.tridium.crypto.core.cert;

import java.security.cert.X509Certificate;

/**
 * CertValidationResult tells how the certificate chain of a server fared: whether the chain leads
 * to a trusted certificate, whether the certificate names the host, whether it has expired, and
 * whether the host showed another certificate before.
 */
public class CertValidationResult
{
  /**
   * The result of the chain shown by the host.
   */
  public CertValidationResult(String hostname, X509Certificate[] chain, boolean validCertChain,
                              boolean hostnameVerified, boolean certExpired, boolean certChanged)
  {
    this.hostname = hostname;
    // Cloned so later changes to the caller's array do not alter this result. A null chain throws
    // here, and getCertificate needs at least one element.
    this.chain = chain.clone();
    this.validCertChain = validCertChain;
    this.hostnameVerified = hostnameVerified;
    this.certExpired = certExpired;
    this.certChanged = certChanged;
  }

  /** The host. */
  public String getHostname() { return hostname; }

  /** The host's own certificate, the first of its chain. */
  public X509Certificate getCertificate() { return chain[0]; }

  /** Whether the chain leads to a trusted certificate. */
  public boolean isValidCertChain() { return validCertChain; }

  /** Whether the certificate names the host. */
  public boolean isHostnameVerified() { return hostnameVerified; }

  /** Whether the certificate has expired (or is not valid yet). */
  public boolean isCertExpired() { return certExpired; }

  /** Whether the host showed another certificate when the user was asked before. */
  public boolean certChanged() { return certChanged; }

  /**
   * All fields are final, so a result never changes after it is made.
   */
  private final String hostname;
  private final X509Certificate[] chain;
  private final boolean validCertChain;
  private final boolean hostnameVerified;
  private final boolean certExpired;
  private final boolean certChanged;
}
