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
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.IPAddress;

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
   * @return an entry of the parameters' alias, whose chain is
   *   the one self-signed certificate, and whose key is the new private key
   */
  public static NX509CertificateEntry generateSelfSignedCert(NCertificateParameters params)
    throws GeneralSecurityException, IOException, OperatorCreationException
  {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    // The key size comes only from the parameters. The other overload never reads it.
    generator.initialize(params.getKeySize(), RANDOM);
    return generateSelfSignedCert(generator.generateKeyPair(), params);
  }

  /**
   * Generate a self-signed certificate for the given key pair; the key
   * size of the parameters is not used.
   *
   * @return an entry of the parameters' alias, whose chain is
   *   the one self-signed certificate, and whose key is the pair's private key
   */
  public static NX509CertificateEntry generateSelfSignedCert(KeyPair pair, NCertificateParameters params)
    throws GeneralSecurityException, IOException, OperatorCreationException
  {
    X500Name subject = toX500Name(params.getSubjectDN());
    // With no issuer DN, the issuer name is the subject name. The certificate is signed by the
    // pair's own private key either way.
    X500Name issuer = params.getIssuerDN() != null ? toX500Name(params.getIssuerDN()) : subject;
    PublicKey publicKey = pair.getPublic();
    // The serial number is a random 63-bit value plus one, so it lies between 1 and 2^63: it is
    // positive, never zero, and fits in 8 bytes.
    X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
      issuer, new BigInteger(63, RANDOM).add(BigInteger.ONE),
      params.getNotBefore(), params.getNotAfter(), subject, publicKey);

    JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
    builder.addExtension(Extension.subjectKeyIdentifier, false, extUtils.createSubjectKeyIdentifier(publicKey));
    addPurposeExtensions(builder, params.getKeyPurpose());
    addAlternativeNames(builder, params);

    // The signature algorithm follows the key type. A key that is not RSA, EC or DSA throws
    // NoSuchAlgorithmException before anything is signed.
    X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
      builder.build(new JcaContentSignerBuilder(signatureAlgorithm(publicKey)).build(pair.getPrivate())));
    // Verifying against the pair's own public key throws if the private key does not belong to it.
    cert.verify(publicKey);
    return NX509CertificateEntry.make(params.getAlias(), new X509Certificate[] { cert }, pair.getPrivate());
  }

  /**
   * A distinguished name (RFC 2253, as X500Principal writes it) of the
   * given parts; a null part is left out. For example
   * ("host", null, "Acme", null, null, "US") gives "CN=host,O=Acme,C=US".
   */
  public static String assembleDN(String commonName, String unit, String org, String locality,
                                  String stateOrProvince, String country)
    throws IOException
  {
    X500NameBuilder b = new X500NameBuilder(BCStyle.INSTANCE);
    // The RDNs are added from country to common name because X500Principal writes an RFC 2253 name
    // in reverse order, which puts CN first.
    if (country != null) b.addRDN(BCStyle.C, country);
    if (stateOrProvince != null) b.addRDN(BCStyle.ST, stateOrProvince);
    if (locality != null) b.addRDN(BCStyle.L, locality);
    if (org != null) b.addRDN(BCStyle.O, org);
    if (unit != null) b.addRDN(BCStyle.OU, unit);
    if (commonName != null) b.addRDN(BCStyle.CN, commonName);
    return new X500Principal(b.build().getEncoded()).getName();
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
    // A certificate the store already holds, under any alias, is not added again.
    if (ks.getCertificateAlias(cert) != null) return;
    String alias = cert.getSubjectX500Principal().getName();
    // If "CN=host" is taken, the alias becomes "CN=host 1", then "CN=host 2", and so on.
    for (int i = 1; ks.containsAlias(alias); ++i)
      alias = cert.getSubjectX500Principal().getName() + " " + i;
    if (store instanceof CoreKeyStore) ((CoreKeyStore)store).addCertificate(alias, cert);
    else ks.setCertificateEntry(alias, cert);
  }

  ////////////////////////////////////////////////////////////////
  // Support
  ////////////////////////////////////////////////////////////////

  /**
   * The name of an RFC 2253 distinguished name ("CN=host,O=Acme,C=US"),
   * read as X500Principal reads it.
   */
  private static X500Name toX500Name(String dn)
  {
    // The DN string is parsed by X500Principal, which throws IllegalArgumentException on a
    // malformed name.
    return X500Name.getInstance(new X500Principal(dn).getEncoded());
  }

  /**
   * The subject alternative names: the server name (an IP address or a
   * DNS name) and the e-mail address, where given.
   */
  private static void addAlternativeNames(X509v3CertificateBuilder builder, NCertificateParameters params)
    throws IOException
  {
    List<GeneralName> names = new ArrayList<>();
    String server = params.getAlternativeServerName();
    if (server != null)
      names.add(new GeneralName(IPAddress.isValid(server) ? GeneralName.iPAddress : GeneralName.dNSName, server));
    if (params.getEmail() != null)
      names.add(new GeneralName(GeneralName.rfc822Name, params.getEmail()));
    // The extension is added only when it holds at least one name.
    if (!names.isEmpty())
      builder.addExtension(Extension.subjectAlternativeName, false,
        new GeneralNames(names.toArray(new GeneralName[0])));
  }

  /**
   * Basic constraints, key usage and extended key usage for the purpose.
   */
  private static void addPurposeExtensions(X509v3CertificateBuilder builder, KeyPurpose purpose)
    throws IOException
  {
    // A null purpose throws NullPointerException naming "keyPurpose". Any value without its own
    // case gets the server extensions.
    switch (Objects.requireNonNull(purpose, "keyPurpose"))
    {
      case CA_CERT:
        // Only a CA certificate is marked cA and may sign certificates and CRLs. Its basic
        // constraints are critical.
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
  public static String signatureAlgorithm(PublicKey key)
    throws NoSuchAlgorithmException
  {
    // These are the JCA key algorithm names; an EC key reports "EC".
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
