package com.tridium.nre.security;

import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

/**
 * KeyRing holds the key material made on this machine: the AES-256 key
 * that encrypts reversible passwords and the EC key pair that signs the
 * local security files. It is read from the security folder by
 * {@link KeyRingFactory}; only this package reaches the keys.
 */
public final class KeyRing
{
  /**
   * The constructor is package-private, so only this package builds a ring. The keys are kept as
   * given and not copied.
   */
  KeyRing(SecretKey passwordKey, PrivateKey signingKey, PublicKey verifyingKey)
  {
    this.passwordKey = passwordKey;
    this.signingKey = signingKey;
    this.verifyingKey = verifyingKey;
  }

////////////////////////////////////////////////////////////////
// Keys
////////////////////////////////////////////////////////////////

  /**
   * The AES-256 key of reversible passwords.
   */
  SecretKey getPasswordKey()
  {
    // The getters are package-private as well. Code elsewhere uses the password key through
    // Aes256PasswordManager.getManager.
    return passwordKey;
  }

  /**
   * The private key that signs security files.
   */
  PrivateKey getSigningKey()
  {
    return signingKey;
  }

  /**
   * The public key that verifies security files.
   */
  PublicKey getVerifyingKey()
  {
    return verifyingKey;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final SecretKey passwordKey;
  private final PrivateKey signingKey;
  private final PublicKey verifyingKey;
}
