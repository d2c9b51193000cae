package com.tridium.crypto.core.cert;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * NPKCS10CertificationRequest is a certificate signing request (CSR):
 * the subject and public key of a certificate, signed by its private key.
 */
public class NPKCS10CertificationRequest
{
  ////////////////////////////////////////////////////////////////
  // Factory
  ////////////////////////////////////////////////////////////////

  /**
   * Wrap a request.
   */
  public static NPKCS10CertificationRequest make(PKCS10CertificationRequest request)
  {
    return new NPKCS10CertificationRequest(request);
  }

  /**
   * Make the request of a certificate, signed by the certificate's private key.
   */
  public static NPKCS10CertificationRequest make(X509Certificate cert, PrivateKey key)
    throws GeneralSecurityException, OperatorCreationException
  {
    // Subject and public key come from the certificate, and the signature algorithm is picked from
    // that public key by CertUtils.signatureAlgorithm; key must be the private key matching cert's
    // public key, or the request's signature will not verify.
    return new NPKCS10CertificationRequest(
      new JcaPKCS10CertificationRequestBuilder(cert.getSubjectX500Principal(), cert.getPublicKey())
        .build(new JcaContentSignerBuilder(CertUtils.signatureAlgorithm(cert.getPublicKey())).build(key)));
  }

  private NPKCS10CertificationRequest(PKCS10CertificationRequest request)
  {
    this.request = request;
  }

  ////////////////////////////////////////////////////////////////
  // Access
  ////////////////////////////////////////////////////////////////

  /**
   * The request.
   */
  public PKCS10CertificationRequest getRequest()
  {
    return request;
  }

  /**
   * The subject, the public key's algorithm, the signature algorithm
   * and the attributes of the request.
   */
  public String toString()
  {
    StringBuilder s = new StringBuilder("PKCS#10 certification request\n");
    s.append("  Subject: ").append(request.getSubject()).append('\n');
    // Algorithms are printed as dotted object identifiers, not as names.
    s.append("  Public key algorithm: ")
      .append(request.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().getId()).append('\n');
    s.append("  Signature algorithm: ")
      .append(request.getSignatureAlgorithm().getAlgorithm().getId()).append('\n');
    // One line per attribute, with its type only and no values; a request without attributes gets
    // no Attribute lines.
    for (Attribute a : request.getAttributes())
      s.append("  Attribute: ").append(a.getAttrType().getId()).append('\n');
    return s.toString();
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private final PKCS10CertificationRequest request;
}
