package com.tridium.crypto.core.cert;

import java.util.Date;

/**
 * NCertificateParameters holds what CertUtils needs to generate a
 * self-signed certificate: the alias of the new key store entry, the
 * subject's and issuer's distinguished names, the validity period,
 * the key size and purpose, the subject alternative names and the
 * password of the new private key (null for none).
 */
public class NCertificateParameters
{
  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  /**
   * Make the parameters of one certificate.
   *
   * @param alias                 alias of the generated entry
   * @param subjectDN             subject distinguished name ("CN=...,O=...,C=...")
   * @param issuerDN              issuer distinguished name, the subject's for a self-signed certificate
   * @param notBefore             start of the validity period
   * @param notAfter              end of the validity period
   * @param keySize               size in bits of the key to generate
   * @param keyPurpose            what the key is for
   * @param alternativeServerName DNS name (or IP address) of the server, or null
   * @param email                 e-mail address, or null
   * @param password              password of the private key, or null
   */
  public NCertificateParameters(String alias,
                                String subjectDN,
                                String issuerDN,
                                Date notBefore,
                                Date notAfter,
                                int keySize,
                                KeyPurpose keyPurpose,
                                String alternativeServerName,
                                String email,
                                String password)
  {
    // Nothing is checked here. A null subject DN, purpose or date fails only when CertUtils uses
    // it, and a null issuer DN stands for the subject's name.
    this.alias = alias;
    this.subjectDN = subjectDN;
    this.issuerDN = issuerDN;
    // The Date objects are kept as passed, so changing one afterwards changes these parameters
    // too.
    this.notBefore = notBefore;
    this.notAfter = notAfter;
    this.keySize = keySize;
    this.keyPurpose = keyPurpose;
    this.alternativeServerName = alternativeServerName;
    this.email = email;
    this.password = password;
  }

  ////////////////////////////////////////////////////////////////
  // Access
  ////////////////////////////////////////////////////////////////

  /** Alias of the generated entry. */
  public String getAlias() { return alias; }

  /** Subject distinguished name. */
  public String getSubjectDN() { return subjectDN; }

  /** Issuer distinguished name. */
  public String getIssuerDN() { return issuerDN; }

  /** Start of the validity period. */
  public Date getNotBefore() { return notBefore; }

  /** End of the validity period. */
  public Date getNotAfter() { return notAfter; }

  /** Size in bits of the key to generate. */
  public int getKeySize() { return keySize; }

  /** What the key is for. */
  public KeyPurpose getKeyPurpose() { return keyPurpose; }

  /** DNS name (or IP address) of the server, or null. */
  public String getAlternativeServerName() { return alternativeServerName; }

  /** E-mail address, or null. */
  public String getEmail() { return email; }

  /** Password of the private key, or null. */
  public String getPassword() { return password; }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private final String alias;
  private final String subjectDN;
  private final String issuerDN;
  private final Date notBefore;
  private final Date notAfter;
  /**
   * The key size is used only when CertUtils generates the key pair itself. It is ignored when a
   * key pair is passed in.
   */
  private final int keySize;
  private final KeyPurpose keyPurpose;
  /**
   * When this holds an IP address literal, it becomes an IP address alternative name rather than a
   * DNS name.
   */
  private final String alternativeServerName;
  private final String email;
  private final String password;
}
