package com.tridium.crypto.core.cert;

import java.util.Date;

/**
 * NCertificateParameters holds what CertUtils needs to generate a
 * self-signed certificate: the subject's distinguished name parts,
 * the validity period, the key size and the key purpose. A null name
 * part is left out of the distinguished name.
 */
public class NCertificateParameters
{
  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  /**
   * Make the parameters of one certificate.
   *
   * @param commonName        common name (CN), also the alias of the generated entry
   * @param organization      organization (O)
   * @param organizationalUnit organization unit (OU)
   * @param notBefore         start of the validity period
   * @param notAfter          end of the validity period
   * @param keySize           size in bits of the key to generate
   * @param keyPurpose        what the key is for
   * @param locality          locality (L)
   * @param country           country (C)
   * @param stateOrProvince   state or province (ST)
   */
  public NCertificateParameters(String commonName,
                                String organization,
                                String organizationalUnit,
                                Date notBefore,
                                Date notAfter,
                                int keySize,
                                KeyPurpose keyPurpose,
                                String locality,
                                String country,
                                String stateOrProvince)
  {
    this.commonName = commonName;
    this.organization = organization;
    this.organizationalUnit = organizationalUnit;
    this.notBefore = notBefore;
    this.notAfter = notAfter;
    this.keySize = keySize;
    this.keyPurpose = keyPurpose;
    this.locality = locality;
    this.country = country;
    this.stateOrProvince = stateOrProvince;
  }

  ////////////////////////////////////////////////////////////////
  // Access
  ////////////////////////////////////////////////////////////////

  /** Common name (CN). */
  public String getCommonName() { return commonName; }

  /** Organization (O). */
  public String getOrganization() { return organization; }

  /** Organization unit (OU). */
  public String getOrganizationalUnit() { return organizationalUnit; }

  /** Start of the validity period. */
  public Date getNotBefore() { return notBefore; }

  /** End of the validity period. */
  public Date getNotAfter() { return notAfter; }

  /** Size in bits of the key to generate. */
  public int getKeySize() { return keySize; }

  /** What the key is for. */
  public KeyPurpose getKeyPurpose() { return keyPurpose; }

  /** Locality (L). */
  public String getLocality() { return locality; }

  /** Country (C). */
  public String getCountry() { return country; }

  /** State or province (ST). */
  public String getStateOrProvince() { return stateOrProvince; }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private final String commonName;
  private final String organization;
  private final String organizationalUnit;
  private final Date notBefore;
  private final Date notAfter;
  private final int keySize;
  private final KeyPurpose keyPurpose;
  private final String locality;
  private final String country;
  private final String stateOrProvince;
}
