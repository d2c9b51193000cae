package com.tridium.crypto.core.cert;

import java.security.Key;
import java.security.PrivateKey;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;

/**
 * NKey describes keys as text.
 */
public final class NKey
{
  private NKey() {}

  /**
   * A description of the key: whether it is private or public, its algorithm, size in bits and
   * encoding, one line each.
   */
  public static String toString(Key key)
  {
    StringBuilder s = new StringBuilder();
    s.append(key instanceof PrivateKey ? "Private key\n" : "Public key\n");
    s.append("  Algorithm: ").append(key.getAlgorithm()).append('\n');
    int size = size(key);
    if (size > 0) s.append("  Size: ").append(size).append(" bits\n");
    s.append("  Format: ").append(key.getFormat()).append('\n');
    return s.toString();
  }

  /**
   * The bit length of the key's defining number: a 2048-bit RSA modulus gives 2048. Keys of other
   * kinds give 0, and toString then leaves out the size line.
   */
  private static int size(Key key)
  {
    if (key instanceof RSAKey) return ((RSAKey)key).getModulus().bitLength();
    if (key instanceof ECKey) return ((ECKey)key).getParams().getOrder().bitLength();
    if (key instanceof DSAKey) return ((DSAKey)key).getParams().getP().bitLength();
    return 0;
  }
}
