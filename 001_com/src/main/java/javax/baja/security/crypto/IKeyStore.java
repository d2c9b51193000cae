package javax.baja.security.crypto;

import java.security.Key;
import java.security.cert.X509Certificate;

/**
 * IKeyStore is the store of the host's own certificates and their
 * private keys, as an ICryptoManager hands it out.
 */
public interface IKeyStore
{
  /**
   * The certificate stored under the alias, or null if there is none.
   */
  X509Certificate getCertificate(String alias)
    throws Exception;

  /**
   * The key stored under the alias, opened with the password (null
   * for the store's own protection), or null if there is none.
   */
  Key getKey(String alias, char[] password)
    throws Exception;
}
