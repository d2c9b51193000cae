package com.tridium.crypto.core.cert;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * CertificateNotTrustedException tells that a signature was made by a
 * certificate that no trust store trusts; it holds that certificate.
 */
public class CertificateNotTrustedException
  extends CertificateException
{
  /**
   * The certificate is not trusted.
   */
  public CertificateNotTrustedException(String message, Certificate certificate)
  {
    super(message);
    this.certificate = certificate;
  }

  /**
   * The certificate that is not trusted.
   */
  public Certificate getCertificate()
  {
    return certificate;
  }

  /**
   * The fixed value keeps serialized forms compatible while the fields stay the same.
   */
  private static final long serialVersionUID = 1L;

  /**
   * This field is transient, so after deserialization getCertificate returns null.
   */
  private final transient Certificate certificate;
}
