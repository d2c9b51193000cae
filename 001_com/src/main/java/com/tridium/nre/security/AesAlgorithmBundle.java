package com.tridium.nre.security;

import com.tridium.crypto.core.bundle.CryptographicAlgorithmBundle;

/**
 * AesAlgorithmBundle names an AES encryption of a given key size, such as
 * "aes256". Its encodings hold the iv and the cipher text, both in hex.
 */
public final class AesAlgorithmBundle
  extends CryptographicAlgorithmBundle
{

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  /**
   * Return the bundle for the AES key size in bits: 128, 192 or 256.
   */
  public static AesAlgorithmBundle make(int keySize)
  {
    // Only the three AES key sizes are accepted. Each size returns one shared instance.
    switch (keySize)
    {
      case 128: return AES_128;
      case 192: return AES_192;
      case 256: return AES_256;
      default: throw new IllegalArgumentException("invalid AES key size: " + keySize);
    }
  }

  /**
   * Return the default bundle, AES-256.
   */
  public static AesAlgorithmBundle getInstance()
  {
    return AES_256;
  }

  private AesAlgorithmBundle(int keySize)
  {
    // The 2 matches the two values of its encodings: the iv and the cipher text.
    super("aes" + keySize, 2);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final AesAlgorithmBundle AES_128 = new AesAlgorithmBundle(128);
  private static final AesAlgorithmBundle AES_192 = new AesAlgorithmBundle(192);
  /**
   * All three bundles are made when the class loads, so make never creates a new one.
   */
  private static final AesAlgorithmBundle AES_256 = new AesAlgorithmBundle(256);
}
