package com.tridium.nre.auth;

import com.tridium.nre.security.KeyDerivationAlgorithmBundle;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Pbkdf2 derives keys from passwords with the PBKDF2 function of a
 * {@link KeyDerivationAlgorithmBundle}.
 */
public final class Pbkdf2
{
  private Pbkdf2() {}

  /**
   * Derive the key of the password.
   *
   * @param salt the salt, not empty.
   * @param iterations the iteration count.
   * @param password the password.
   * @param bundle gives the function and the key length.
   * @return the key, of bundle.getKeyLength() bytes.
   */
  public static byte[] deriveKey(byte[] salt, int iterations, char[] password, KeyDerivationAlgorithmBundle bundle)
    throws GeneralSecurityException
  {
    // PBEKeySpec takes the key length in bits: 32 bytes * 8 = 256. It throws
    // IllegalArgumentException for an empty salt and works on its own copy of the password.
    PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, bundle.getKeyLength() * 8);
    try
    {
      SecretKey key = SecretKeyFactory.getInstance(bundle.getJceAlgorithm()).generateSecret(spec);
      return key.getEncoded();
    }
    finally
    {
      // The spec's copy of the password is wiped even when the derivation throws.
      spec.clearPassword();
    }
  }

  /**
   * Derive the key of the password.
   *
   * @see #deriveKey(byte[], int, char[], KeyDerivationAlgorithmBundle)
   */
  public static byte[] deriveKey(byte[] salt, int iterations, String password, KeyDerivationAlgorithmBundle bundle)
    throws GeneralSecurityException
  {
    char[] chars = password.toCharArray();
    try
    {
      return deriveKey(salt, iterations, chars, bundle);
    }
    finally
    {
      // The char copy is zeroed after use. The String itself cannot be wiped.
      Arrays.fill(chars, '\0');
    }
  }
}
