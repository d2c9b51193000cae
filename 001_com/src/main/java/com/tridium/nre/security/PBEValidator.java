package com.tridium.nre.security;

import com.tridium.crypto.core.bundle.CryptographicAlgorithmBundle;

/**
 * PBEValidator checks a pass phrase without holding it: it carries the
 * encoding of a salted, password based hash of the pass phrase, in the
 * "[algorithm]=..." form that a password reads back.
 */
public final class PBEValidator
{
  /**
   * Make the validator from its encoding.
   *
   * @throws IllegalArgumentException if the encoding names no algorithm.
   */
  public PBEValidator(String encodedValidator)
  {
    // The result is discarded. The call is made only so that an encoding naming no algorithm fails
    // here and not later.
    CryptographicAlgorithmBundle.extractName(encodedValidator);
    this.encodedValidator = encodedValidator;
  }

  /**
   * Return the encoding of the validator.
   */
  public String getEncodedValidator()
  {
    return encodedValidator;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final String encodedValidator;
}
