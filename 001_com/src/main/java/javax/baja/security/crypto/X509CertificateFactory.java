package javax.baja.security.crypto;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.cert.NX509CertificateEntry;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.baja.nre.security.IKeyPurpose;
import javax.baja.nre.security.IX509Certificate;
import javax.baja.nre.security.IX509CertificateEntry;

/**
 * X509CertificateFactory is used to create certificates and certificate entries 
 * used by ICryptoManager and IKeyStore.
 */
public final class X509CertificateFactory
{
  /**
   * This is a single shared instance, created when the class is initialised. The factory holds no
   * state of its own.
   */
  public static X509CertificateFactory getInstance()
  {
    return instance;
  }

  private X509CertificateFactory() {}

  /** 
      Generates a self-signed certificate.
   
      @param commonName     Common name
      @param org            Organization
      @param unit           Organization Unit
      @param notBefore      Start of the validity period
      @param notAfter       End of the validity period
      @param bits           Key size in bits
      @param keyPurpose     Purpose of the key
      @param locality       Locality
      @param country        Country
      @return Certificate created
      */
  public IX509CertificateEntry generateSelfSignedCert(String commonName,
                                                      String org,
                                                      String unit,
                                                      Date notBefore,
                                                      Date notAfter,
                                                      int bits,
                                                      IKeyPurpose keyPurpose,
                                                      String locality,
                                                      String country) throws Exception
  {
    // Unit is passed before org here, in the reverse of this method's parameter order, and null
    // fills the fifth component. Changing the order changes the resulting DN.
    String dn = CertUtils.assembleDN(commonName, unit, org, locality, null, country);
    // The same DN is used as both subject and issuer, which is what makes the certificate
    // self-signed. keyPurpose must be a KeyPurpose, or the cast throws ClassCastException.
    return CertUtils.generateSelfSignedCert(new NCertificateParameters(commonName, dn, dn,
        notBefore, notAfter, bits, (KeyPurpose) keyPurpose, null, null, null));
  }

  /** 
      Generate a self-signed certificate using the given keypair
   
      @param pair           The keypair to use for the certificate
      @param commonName     Common name
      @param org            Organization
      @param unit           Organization Unit
      @param notBefore      Start of the validity period
      @param notAfter       End of the validity period
      @param keyPurpose     Purpose of the key
      @param locality       Locality
      @param country        Country
      @return Certificate created
      */
  public IX509CertificateEntry generateSelfSignedCert(KeyPair pair,
                                                      String commonName,
                                                      String org,
                                                      String unit,
                                                      Date notBefore,
                                                      Date notAfter,
                                                      IKeyPurpose keyPurpose,
                                                      String locality,
                                                      String country) throws Exception
  {
    // The DN is assembled the same way as in the key-size overload, so both produce identical
    // names for the same inputs.
    String dn = CertUtils.assembleDN(commonName, unit, org, locality, null, country);
    // bits is passed as 0 because the key pair is supplied rather than generated from a size.
    return CertUtils.generateSelfSignedCert(pair, new NCertificateParameters(commonName, dn, dn,
        notBefore, notAfter, 0, (KeyPurpose) keyPurpose, null, null, null));
  }

  /**
      Create a IX509Certificate from a java.security.cert.X509Certificate. The returned
      IX509Certificate will be an instance of NX509Certificate.
  */
  public IX509Certificate createCertificate(X509Certificate cert)
  {
    return NX509Certificate.make(cert);
  }

  /**
      Create a IX509CertificateEntry from a java.security.PrivateKey and java.security.cert.X509Certificate[].
      The returned IX509CertificateEntry will an instance of NX509CertificateEntry.
  */
  public IX509CertificateEntry createCertificateEntry(String alias, X509Certificate[] chain, PrivateKey key)
  {
    return NX509CertificateEntry.make(alias, chain, key);
  }

  /**
   * Created eagerly, so getInstance never returns null.
   */
  private static final X509CertificateFactory instance = new X509CertificateFactory();
  
}
