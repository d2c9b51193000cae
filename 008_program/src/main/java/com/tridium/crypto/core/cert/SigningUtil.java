package com.tridium.crypto.core.cert;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SignatureException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/**
 * SigningUtil checks detached signatures: a signature is a CMS SignedData
 * (DER) over the signed bytes, without the bytes themselves, that holds
 * the signer's certificate and any certificates of its chain.
 */
public final class SigningUtil
{
  private SigningUtil() {}

  ////////////////////////////////////////////////////////////////
  // Verification
  ////////////////////////////////////////////////////////////////

  /**
   * Verify the signature over the data, and that each signer is trusted:
   * its certificate stands in one of the trust stores, or a certificate
   * path leads from it to a certificate of one of them.
   *
   * @throws CertificateNotTrustedException if a signer is not trusted
   * @throws GeneralSecurityException if there is no signature, or it does
   *   not match the data
   */
  public static void verifySignature(byte[] data, byte[] signature, KeyStore[] trustStores)
    throws Exception
  {
    // An absent or empty signature gets a SignatureException instead of a parse error from
    // CMSSignedData.
    if (signature == null || signature.length == 0)
      throw new SignatureException("No signature");
    // The signature is detached, so the data is supplied separately and is what the signature is
    // checked over.
    CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(data), signature);
    JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
    List<X509Certificate> certs = new ArrayList<>();
    // A null selector matches every certificate in the signature. All of them can serve as path
    // intermediates.
    for (X509CertificateHolder holder : signed.getCertificates().getMatches(null))
      certs.add(converter.getCertificate(holder));

    Collection<SignerInformation> signers = signed.getSignerInfos().getSigners();
    // Without this check, a SignedData with no signers would pass the loop vacuously.
    if (signers.isEmpty()) throw new SignatureException("No signer");
    // Every signer must both verify and be trusted; if one fails, the whole signature fails.
    for (SignerInformation signer : signers)
    {
      Collection<X509CertificateHolder> matches = signed.getCertificates().getMatches(signer.getSID());
      if (matches.isEmpty()) throw new SignatureException("No certificate of the signer");
      // If several certificates match the signer, only the first one is used.
      X509Certificate cert = converter.getCertificate(matches.iterator().next());
      if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)))
        throw new SignatureException("Signature does not match");
      // Trust is checked only after the signature has verified against this certificate.
      checkTrusted(cert, certs, trustStores);
    }
  }

  /**
   * Whether each signer of the signature holds a time stamp token.
   */
  public static boolean isTimestamped(byte[] data, byte[] signature)
    throws Exception
  {
    CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(data), signature);
    for (SignerInformation signer : signed.getSignerInfos().getSigners())
    {
      // A signature with no signers gives true, because there is no signer lacking a token.
      if (signer.getUnsignedAttributes() == null ||
          signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) == null)
        return false;
    }
    return true;
  }

  ////////////////////////////////////////////////////////////////
  // Support
  ////////////////////////////////////////////////////////////////

  /**
   * The certificate is in a trust store, or a path of the given
   * certificates leads from it to one in a trust store.
   */
  private static void checkTrusted(X509Certificate cert, List<X509Certificate> chain, KeyStore[] trustStores)
    throws Exception
  {
    // Anchors are gathered from all stores together, so a path may end in any of them.
    Set<TrustAnchor> anchors = new HashSet<>();
    for (KeyStore ks : trustStores)
    {
      for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();)
      {
        Certificate c = ks.getCertificate(e.nextElement());
        // Aliases without a certificate, and certificates that are not X.509, are skipped.
        if (c == null || !(c instanceof X509Certificate)) continue;
        // An exact match is trusted without building a path, so validity dates are not checked in
        // this case.
        if (c.equals(cert)) return;
        anchors.add(new TrustAnchor((X509Certificate)c, null));
      }
    }

    // PKIXBuilderParameters rejects an empty anchor set, so no path is tried when the stores hold
    // no X.509 certificates.
    if (!anchors.isEmpty())
    {
      try
      {
        X509CertSelector target = new X509CertSelector();
        target.setCertificate(cert);
        PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
        // Revocation is off, so no CRL or OCSP lookup is made. Paths are still checked against the
        // current date.
        params.setRevocationEnabled(false);
        // Intermediates come only from the certificates inside the signature.
        params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(chain)));
        CertPathBuilder.getInstance("PKIX").build(params);
        return;
      }
      catch (GeneralSecurityException e)
      {
        // no path to a trusted certificate
      }
    }
    // This is reached when no stored certificate equals the signer's and no path could be built.
    throw new CertificateNotTrustedException("Certificate not trusted: " + cert.getSubjectX500Principal(), cert);
  }
}
