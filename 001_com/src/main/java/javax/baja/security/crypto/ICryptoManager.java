/*
 * Declares the crypto manager contract: access to the user trust, user untrusted and system trust
 * stores and to the key store, plus server and client socket factories configured from either a
 * deprecated TLS enum value or a TLS parameter object.
 */
package javax.baja.security.crypto;

import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.nre.security.ServerTlsParameters;
import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

public interface ICryptoManager
{
  public ITrustStore getUserTrustStore() throws Exception;
  public ITrustStore getUserUntrustedStore() throws Exception;
  public ITrustStore getSystemTrustStore() throws Exception;
  public IKeyStore getKeyStore() throws Exception;
  @Deprecated
  public ServerSocketFactory getServerSocketFactory(BSslTlsEnum tls, boolean wantClientAuth, String prefix) throws Exception;
  /**
   * The default throws UnsupportedOperationException, so an implementation that does not override
   * it supports only the deprecated enum overload.
   */
  public default ServerSocketFactory getServerSocketFactory(ServerTlsParameters tls) throws Exception {
    throw new UnsupportedOperationException();
  }
  @Deprecated
  public SocketFactory getClientSocketFactory(BSslTlsEnum tls) throws Exception;

  /**
   * Same default behaviour as the server overload: implementations must override it to accept
   * ClientTlsParameters.
   */
  public default SocketFactory getClientSocketFactory(ClientTlsParameters params) throws Exception {
    throw new UnsupportedOperationException();
  }
}
