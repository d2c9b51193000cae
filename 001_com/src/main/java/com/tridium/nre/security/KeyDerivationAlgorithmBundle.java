package com.tridium.nre.security;

import com.tridium.crypto.core.bundle.CryptographicAlgorithmBundle;

/**
 * KeyDerivationAlgorithmBundle describes a password based key derivation
 * function: its JCE algorithm and the length of the keys it derives. Its
 * encodings hold the salt, the iteration count and the derived key.
 */
public abstract class KeyDerivationAlgorithmBundle
  extends CryptographicAlgorithmBundle
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Make the bundle.
   *
   * @param algorithmName the name in encodings.
   * @param jceAlgorithm the SecretKeyFactory algorithm, e.g. "PBKDF2WithHmacSHA256".
   * @param keyLength the length of derived keys in bytes.
   */
  protected KeyDerivationAlgorithmBundle(String algorithmName, String jceAlgorithm, int keyLength)
  {
    // The 3 matches the three values of its encodings: the salt, the iteration count and the
    // derived key.
    super(algorithmName, 3);
    this.jceAlgorithm = jceAlgorithm;
    // This length is in bytes, whereas a PBEKeySpec takes bits, e.g. 32 bytes means 256 bits.
    this.keyLength = keyLength;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Return the SecretKeyFactory algorithm that derives the keys.
   */
  public String getJceAlgorithm()
  {
    return jceAlgorithm;
  }

  /**
   * Return the length of derived keys in bytes.
   */
  public int getKeyLength()
  {
    return keyLength;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final String jceAlgorithm;
  private final int keyLength;
}
