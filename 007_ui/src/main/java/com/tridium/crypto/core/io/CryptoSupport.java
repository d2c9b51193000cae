package com.tridium.crypto.core.io;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * CryptoSupport names the TLS protocols of the crypto managers.
 */
public final class CryptoSupport
{
  private CryptoSupport() {}

  /**
   * The SSLContext protocol name of each protocol tag (lower case): "tlsv1_2" is "TLSv1.2".
   */
  public static final Map<String, String> TYPES;
  /**
   * Keys are lower case, so callers lower-case a tag before the lookup; an unknown tag gives null.
   * The map is wrapped as unmodifiable because it is shared.
   */
  static
  {
    Map<String, String> m = new HashMap<>();
    m.put("tls", "TLS");
    m.put("tlsv1", "TLSv1");
    m.put("tlsv1_1", "TLSv1.1");
    m.put("tlsv1_2", "TLSv1.2");
    m.put("tlsv1_3", "TLSv1.3");
    TYPES = Collections.unmodifiableMap(m);
  }
}
