package com.tridium.nre.auth;

import com.tridium.nre.security.KeyDerivationAlgorithmBundle;

/**
 * NiagaraStationAlgorithmBundle is the password hash of stations:
 * PBKDF2 with HMAC-SHA256, deriving 32 byte keys. Its encodings read
 * "[pbkdf2hmacsha256]=salt;iterations;key", salt and key in hex.
 */
public final class NiagaraStationAlgorithmBundle
  extends KeyDerivationAlgorithmBundle
{
  /**
   * Return the bundle.
   */
  public static NiagaraStationAlgorithmBundle getInstance()
  {
    return INSTANCE;
  }

  private NiagaraStationAlgorithmBundle()
  {
    // 32 bytes is 256 bits, the output length of HMAC-SHA256, so a key is exactly one PBKDF2
    // block.
    super("pbkdf2hmacsha256", "PBKDF2WithHmacSHA256", 32);
  }

  private static final NiagaraStationAlgorithmBundle INSTANCE = new NiagaraStationAlgorithmBundle();
}
