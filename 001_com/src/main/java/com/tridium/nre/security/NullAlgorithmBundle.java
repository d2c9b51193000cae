package com.tridium.nre.security;

import com.tridium.crypto.core.bundle.CryptographicAlgorithmBundle;

/**
 * NullAlgorithmBundle names the "none" encoding, which stores no data:
 * its only encoding is "[none]=".
 */
public final class NullAlgorithmBundle
  extends CryptographicAlgorithmBundle
{
  /**
   * Return the bundle.
   */
  public static NullAlgorithmBundle getInstance()
  {
    // There is one shared instance; the private constructor keeps any other from being made.
    return INSTANCE;
  }

  private NullAlgorithmBundle()
  {
    super("none", 0);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final NullAlgorithmBundle INSTANCE = new NullAlgorithmBundle();
}
