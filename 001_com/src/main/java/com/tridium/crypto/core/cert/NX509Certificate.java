package com.tridium.crypto.core.cert;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.Date;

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
    // Rejecting null here lets every accessor use cert without a null check.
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
   * The subject's distinguished name.
   */
  public String getSubject()
  {
    return cert.getSubjectX500Principal().getName();
  }

  /**
   * The issuer's distinguished name.
   */
  public String getIssuer()
  {
    return cert.getIssuerX500Principal().getName();
  }

  /**
   * The start of the validity period.
   */
  public Date getNotBefore()
  {
    return cert.getNotBefore();
  }

  /**
   * The end of the validity period.
   */
  public Date getNotAfter()
  {
    return cert.getNotAfter();
  }

  /**
   * The public key of the certificate.
   */
  public PublicKey getPublicKey()
  {
    return cert.getPublicKey();
  }

  /**
   * The algorithm of the public key ("RSA", "EC", ...).
   */
  public String getKeyAlgorithm()
  {
    return cert.getPublicKey().getAlgorithm();
  }

  /**
   * The size in bits of the public key, or 0 for a key of another kind
   * than RSA, EC or DSA.
   */
  public int getKeySize()
  {
    PublicKey key = cert.getPublicKey();
    if (key instanceof RSAKey) return ((RSAKey)key).getModulus().bitLength();
    // For an EC key the size is the bit length of the curve's group order, for example 256 for a
    // P-256 key.
    if (key instanceof ECKey) return ((ECKey)key).getParams().getOrder().bitLength();
    // For a DSA key it is the bit length of the prime p, for example 2048.
    if (key instanceof DSAKey) return ((DSAKey)key).getParams().getP().bitLength();
    return 0;
  }

  /**
   * The name of the signature algorithm ("SHA256withRSA", ...).
   */
  public String getSignatureAlgorithm()
  {
    return cert.getSigAlgName();
  }

  /**
   * The size in bits of the signature.
   */
  public int getSignatureSize()
  {
    // Signature bytes times 8: a 256-byte RSA signature gives 2048. An ECDSA signature is
    // DER-encoded and its length varies, so this counts the encoding rather than the key size.
    return cert.getSignature().length * 8;
  }

  /**
   * Whether the current time lies in the validity period.
   */
  public boolean checkValidity()
  {
    try
    {
      // Both an expired and a not-yet-valid certificate throw a CertificateException subclass, so
      // either gives false.
      cert.checkValidity();
      return true;
    }
    catch (CertificateException e)
    {
      return false;
    }
  }

  /**
   * Whether the certificate is its own issuer and is signed by its own key.
   */
  public boolean isSelfSigned()
  {
    // An equal subject and issuer is not enough; the signature must also verify with the
    // certificate's own key. Any verification failure, including an unsupported algorithm, gives
    // false.
    if (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) return false;
    try
    {
      cert.verify(cert.getPublicKey());
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * The certificate's own description: subject, issuer, validity, key and extensions.
   */
  public String toString()
  {
    return cert.toString();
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
    // Three characters per byte covers two hex digits plus a separator.
    StringBuilder s = new StringBuilder(digest.length * 3);
    for (int i = 0; i < digest.length; i++)
    {
      if (i > 0) s.append(':');
      // High nibble first; the mask drops sign extension, so byte -1 gives "FF". A 20-byte SHA-1
      // digest gives 59 characters.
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
