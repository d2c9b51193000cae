package com.tridium.nre.security;

import java.security.cert.X509Certificate;

/**
 * SecurityConstants answers whether the signers of modules can be checked
 * against the product's trusted publisher key (TPK). That key is not part
 * of this build, so no signer can be checked: {@link #canCheckTpk()}
 * answers false and {@link #checkTpk(String, X509Certificate)} passes none.
 */
public final class SecurityConstants
{
  private SecurityConstants() {}

  /**
   * Return true if the trusted publisher key is present; it is not.
   */
  public static boolean canCheckTpk()
  {
    // Every caller must handle false. No signer can pass checkTpk.
    return false;
  }

  /**
   * Check that the signer certificate was issued under the trusted
   * publisher key. Without that key nothing can be shown to be, so every
   * certificate fails.
   *
   * @param name what is checked, for the message.
   * @param signer the signer certificate.
   * @throws SecurityException always, as the key is absent.
   */
  public static void checkTpk(String name, X509Certificate signer)
  {
    // With a null or empty name the signer's subject names the failure, so signer must then be
    // non-null.
    throw new SecurityException("Cannot check trusted publisher of " +
      (name == null || name.isEmpty() ? signer.getSubjectX500Principal().getName() : name) +
      ": no trusted publisher key");
  }
}
