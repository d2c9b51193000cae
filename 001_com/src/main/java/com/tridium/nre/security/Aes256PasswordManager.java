package com.tridium.nre.security;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Aes256PasswordManager encrypts and decrypts reversible passwords with
 * AES-256 in GCM mode, so that a wrong key or a changed cipher text is
 * detected. The key is either the password key of the local {@link KeyRing}
 * (an instance from {@link #getManager(KeyRing)}) or a 32 byte key given
 * to the static methods. The caller chooses a fresh random iv for every
 * encryption.
 */
public final class Aes256PasswordManager
{

////////////////////////////////////////////////////////////////
// Key ring
////////////////////////////////////////////////////////////////

  /**
   * Return the manager that uses the password key of the key ring.
   */
  public static Aes256PasswordManager getManager(KeyRing keyRing)
  {
    return new Aes256PasswordManager(keyRing.getPasswordKey());
  }

  private Aes256PasswordManager(Key ringKey)
  {
    this.ringKey = ringKey;
  }

  /**
   * Encrypt the secret with the key ring's key.
   */
  public byte[] encrypt(byte[] secret, byte[] iv)
    throws GeneralSecurityException
  {
    return run(Cipher.ENCRYPT_MODE, ringKey, iv, secret);
  }

  /**
   * Decrypt a cipher text made by {@link #encrypt(byte[], byte[])}.
   *
   * @param cipher the cipher text in hex.
   * @param iv the iv in hex.
   * @throws SecurityException if it does not decrypt with the key ring's key.
   */
  public SecretBytes decryptSecret(String cipher, String iv)
    throws GeneralSecurityException
  {
    HexFormat hex = HexFormat.of();
    // A null iv or cipher passes through as null, so decrypt reports it as a missing cipher text.
    // Malformed hex throws IllegalArgumentException from parseHex.
    return new SecretBytes(decrypt(ringKey, iv == null ? null : hex.parseHex(iv), cipher == null ? null : hex.parseHex(cipher)));
  }

  /**
   * Decrypt with the key ring's key and encrypt again with the given key,
   * keeping the iv.
   */
  public byte[] transcodeFromKeyring(byte[] cipher, byte[] iv, byte[] newKey)
    throws GeneralSecurityException
  {
    // The iv is kept, so the result decrypts with the same stored iv under the new key.
    return transcode(ringKey, aesKey(newKey), cipher, iv);
  }

  /**
   * Decrypt with the given key and encrypt again with the key ring's key,
   * keeping the iv.
   */
  public byte[] transcodeToKeyring(byte[] cipher, byte[] iv, byte[] oldKey)
    throws GeneralSecurityException
  {
    return transcode(aesKey(oldKey), ringKey, cipher, iv);
  }

////////////////////////////////////////////////////////////////
// Given keys
////////////////////////////////////////////////////////////////

  /**
   * Encrypt the secret with the given 32 byte key.
   */
  public static byte[] encrypt(byte[] secret, byte[] iv, byte[] key)
    throws GeneralSecurityException
  {
    return run(Cipher.ENCRYPT_MODE, aesKey(key), iv, secret);
  }

  /**
   * Decrypt a cipher text made with the given 32 byte key.
   *
   * @throws SecurityException if it does not decrypt with that key.
   */
  public static SecretBytes decryptSecret(byte[] key, byte[] cipher, byte[] iv)
    throws GeneralSecurityException
  {
    return new SecretBytes(decrypt(aesKey(key), iv, cipher));
  }

  /**
   * Decrypt with the old key and encrypt again with the new key, keeping
   * the iv.
   */
  public static byte[] transcode(byte[] cipher, byte[] iv, byte[] oldKey, byte[] newKey)
    throws GeneralSecurityException
  {
    return transcode(aesKey(oldKey), aesKey(newKey), cipher, iv);
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  private static byte[] transcode(Key oldKey, Key newKey, byte[] cipher, byte[] iv)
    throws GeneralSecurityException
  {
    byte[] plain = decrypt(oldKey, iv, cipher);
    try
    {
      return run(Cipher.ENCRYPT_MODE, newKey, iv, plain);
    }
    finally
    {
      // The clear bytes are erased even when encryption under the new key fails.
      Arrays.fill(plain, (byte)0);
    }
  }

  private static byte[] decrypt(Key key, byte[] iv, byte[] cipher)
    throws GeneralSecurityException
  {
    // A missing input raises the same SecurityException family as a failed tag, so callers handle
    // one exception type.
    if (iv == null || cipher == null)
      throw new SecurityException("Missing cipher text");
    try
    {
      return run(Cipher.DECRYPT_MODE, key, iv, cipher);
    }
    catch (AEADBadTagException e)
    {
      // a wrong key and a changed cipher text look the same: the tag fails
      throw new SecurityException("Cannot decrypt password");
    }
  }

  private static byte[] run(int mode, Key key, byte[] iv, byte[] input)
    throws GeneralSecurityException
  {
    // A new Cipher is made per call, so one manager can serve several threads.
    Cipher c = Cipher.getInstance(TRANSFORMATION);
    // The 128-bit tag makes GCM output 16 bytes longer than the input, e.g. a 10 byte secret gives
    // 26 bytes of cipher text.
    c.init(mode, key, new GCMParameterSpec(TAG_BITS, iv));
    return c.doFinal(input);
  }

  private static Key aesKey(byte[] key)
  {
    // Only 32 byte keys are accepted. 16 and 24 byte keys are refused here even though AES itself
    // takes them.
    if (key == null || key.length != KEY_SIZE)
      throw new IllegalArgumentException("AES-256 needs a 32 byte key");
    return new SecretKeySpec(key, "AES");
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final String TRANSFORMATION = "AES/GCM/NoPadding";
  private static final int TAG_BITS = 128;
  private static final int KEY_SIZE = 32;

  private final Key ringKey;
}
