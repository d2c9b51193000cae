package com.tridium.nre.security;

/**
 * AESDecryptFunction decrypts an AES-encrypted password of an older
 * encoding, given the cipher text and the public key stored beside it.
 */
@FunctionalInterface
public interface AESDecryptFunction
{
  /**
   * Decrypt the cipher bytes.
   *
   * @param cipherBytes the encrypted password.
   * @param publicKey the public key stored with the encrypted password.
   * @return the clear password, to be closed by the caller.
   */
  SecretBytes decrypt(byte[] cipherBytes, byte[] publicKey)
    throws Exception;
}
