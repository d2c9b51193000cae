package com.tridium.crypto.core.cert;

import com.tridium.crypto.core.io.CoreKeyStore;
import com.tridium.crypto.core.io.ICoreTrustStore;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Objects;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Certificate helpers: generation of self-signed X.509 certificates, and
 * adding a certificate to a store.
 */
public final class CertUtils
{
  private CertUtils() {}

  ////////////////////////////////////////////////////////////////
  // Self-signed certificates
  ////////////////////////////////////////////////////////////////

  /**
   * Generate a new RSA key pair of the parameters' key size and a
   * self-signed certificate for it.
   *
   * @return an entry whose alias is the common name, whose chain is
   *   the one self-signed certificate, and whose key is the new private key
   */
  public static NX509CertificateEntry generateSelfSignedCert(NCertificateParameters params)
    throws GeneralSecurityException, IOException, OperatorCreationException
  {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(params.getKeySize(), RANDOM);
    return generateSelfSignedCert(generator.generateKeyPair(), params);
  }

  /**
   * Generate a self-signed certificate for the given key pair; the key
   * size of the parameters is not used.
   *
   * @return an entry whose alias is the common name, whose chain is
   *   the one self-signed certificate, and whose key is the pair's private key
   */
  public static NX509CertificateEntry generateSelfSignedCert(KeyPair pair, NCertificateParameters params)
    throws GeneralSecurityException, IOException, OperatorCreationException
  {
    X500Name name = toX500Name(params);
    PublicKey publicKey = pair.getPublic();
    X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
      name, new BigInteger(63, RANDOM).add(BigInteger.ONE),
      params.getNotBefore(), params.getNotAfter(), name, publicKey);

    JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
    builder.addExtension(Extension.subjectKeyIdentifier, false, extUtils.createSubjectKeyIdentifier(publicKey));
    addPurposeExtensions(builder, params.getKeyPurpose());

    X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
      builder.build(new JcaContentSignerBuilder(signatureAlgorithm(publicKey)).build(pair.getPrivate())));
    cert.verify(publicKey);
    return NX509CertificateEntry.make(params.getCommonName(), new X509Certificate[] { cert }, pair.getPrivate());
  }

  ////////////////////////////////////////////////////////////////
  // Stores
  ////////////////////////////////////////////////////////////////

  /**
   * Add the certificate to the store as a trusted certificate entry,
   * unless the store holds it already. The alias is the certificate's
   * subject, with a number added where that alias is taken.
   */
  public static void addUniqueCertificate(X509Certificate cert, ICoreTrustStore store)
    throws KeyStoreException
  {
    KeyStore ks = store.getKeyStore();
    if (ks.getCertificateAlias(cert) != null) return;
    String alias = cert.getSubjectX500Principal().getName();
    for (int i = 1; ks.containsAlias(alias); ++i)
      alias = cert.getSubjectX500Principal().getName() + " " + i;
    if (store instanceof CoreKeyStore) ((CoreKeyStore)store).addCertificate(alias, cert);
    else ks.setCertificateEntry(alias, cert);
  }

  ////////////////////////////////////////////////////////////////
  // Support
  ////////////////////////////////////////////////////////////////

  /**
   * The subject and issuer name: the name parts that are not null,
   * country first and common name last.
   */
  private static X500Name toX500Name(NCertificateParameters params)
  {
    X500NameBuilder b = new X500NameBuilder(BCStyle.INSTANCE);
    if (params.getCountry() != null) b.addRDN(BCStyle.C, params.getCountry());
    if (params.getStateOrProvince() != null) b.addRDN(BCStyle.ST, params.getStateOrProvince());
    if (params.getLocality() != null) b.addRDN(BCStyle.L, params.getLocality());
    if (params.getOrganization() != null) b.addRDN(BCStyle.O, params.getOrganization());
    if (params.getOrganizationalUnit() != null) b.addRDN(BCStyle.OU, params.getOrganizationalUnit());
    if (params.getCommonName() != null) b.addRDN(BCStyle.CN, params.getCommonName());
    return b.build();
  }

  /**
   * Basic constraints, key usage and extended key usage for the purpose.
   */
  private static void addPurposeExtensions(X509v3CertificateBuilder builder, KeyPurpose purpose)
    throws IOException
  {
    switch (Objects.requireNonNull(purpose, "keyPurpose"))
    {
      case CA_CERT:
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        builder.addExtension(Extension.keyUsage, true,
          new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
        break;
      case CODE_SIGNING_CERT:
        builder.addExtension(Extension.basicConstraints, false, new BasicConstraints(false));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
        builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_codeSigning));
        break;
      case CLIENT_CERT:
        builder.addExtension(Extension.basicConstraints, false, new BasicConstraints(false));
        builder.addExtension(Extension.keyUsage, true,
          new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
        break;
      case SERVER_CERT:
      default:
        builder.addExtension(Extension.basicConstraints, false, new BasicConstraints(false));
        builder.addExtension(Extension.keyUsage, true,
          new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
        break;
    }
  }

  /**
   * SHA-256 with the key's own algorithm.
   */
  private static String signatureAlgorithm(PublicKey key)
    throws NoSuchAlgorithmException
  {
    switch (key.getAlgorithm())
    {
      case "RSA": return "SHA256withRSA";
      case "EC":  return "SHA256withECDSA";
      case "DSA": return "SHA256withDSA";
      default: throw new NoSuchAlgorithmException("No signature algorithm for " + key.getAlgorithm() + " keys");
    }
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private static final SecureRandom RANDOM = new SecureRandom();
}
