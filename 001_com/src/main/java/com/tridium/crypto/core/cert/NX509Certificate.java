package com.tridium.crypto.core.cert;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.baja.nre.security.IX509Certificate;

/**
 * NX509Certificate wraps a java.security.cert.X509Certificate as an
 * IX509Certificate.
 */
public class NX509Certificate
  implements IX509Certificate
{
  ////////////////////////////////////////////////////////////////
  // Factory
  ////////////////////////////////////////////////////////////////

  /**
   * Wrap the given certificate.
   */
  public static NX509Certificate make(X509Certificate cert)
  {
    if (cert == null) throw new NullPointerException("cert");
    return new NX509Certificate(cert);
  }

  private NX509Certificate(X509Certificate cert)
  {
    this.cert = cert;
  }

  ////////////////////////////////////////////////////////////////
  // Access
  ////////////////////////////////////////////////////////////////

  /**
   * The wrapped certificate.
   */
  public X509Certificate getCertificate()
  {
    return cert;
  }

  /**
   * The SHA-1 fingerprint of the certificate's encoded form, as
   * upper-case hex byte pairs separated by colons
   * (for example "0A:1B:...").
   */
  public static String extractSHA1Fingerprint(X509Certificate cert)
    throws CertificateEncodingException, NoSuchAlgorithmException
  {
    byte[] digest = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
    StringBuilder s = new StringBuilder(digest.length * 3);
    for (int i = 0; i < digest.length; i++)
    {
      if (i > 0) s.append(':');
      s.append(HEX.charAt((digest[i] >> 4) & 0xf)).append(HEX.charAt(digest[i] & 0xf));
    }
    return s.toString();
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private static final String HEX = "0123456789ABCDEF";

  private final X509Certificate cert;
}
