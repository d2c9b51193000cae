package com.tridium.platcrypto.socket;

import com.tridium.crypto.core.cert.TridiumX509TrustManager;
import com.tridium.crypto.core.io.CryptoSupport;
import com.tridium.nre.security.ISecurityInfoProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.baja.nre.security.ClientTlsParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * CryptoClientSocketFactory makes TLS client sockets of the protocol of the TLS parameters that
 * trust servers through a TridiumX509TrustManager of the provider's stores.
 */
public class CryptoClientSocketFactory
  extends SSLSocketFactory
{
  /**
   * A factory of the stores of the provider with the TLS parameters.
   */
  public CryptoClientSocketFactory(ISecurityInfoProvider secInfo, ClientTlsParameters tlsParams)
    throws Exception
  {
    // secInfo must be set before createSSLContext, which reads it. A subclass override of
    // createSSLContext runs before the subclass's own fields are set.
    this.secInfo = secInfo;
    this.factory = createSSLContext(tlsParams.getProtocol()).getSocketFactory();
  }

  /**
   * The context of the protocol (a tag such as "tlsv1_2"), with the trust manager kept in trustMgr.
   */
  protected SSLContext createSSLContext(String protocol)
    throws Exception
  {
    // The tag is lower-cased because the keys of CryptoSupport.TYPES are lower case.
    SSLContext ctx = SSLContext.getInstance(CryptoSupport.TYPES.get(protocol.toLowerCase()));
    // Kept in trustMgr so a subclass can reach the manager the context uses. Each call makes a
    // fresh one.
    trustMgr = new TridiumX509TrustManager(secInfo);
    // With no key managers, the sockets send no client certificate. The null random source leaves
    // the platform default.
    ctx.init(null, new TrustManager[] { trustMgr }, null);
    return ctx;
  }

////////////////////////////////////////////////////////////////
// SSLSocketFactory
////////////////////////////////////////////////////////////////

  /** The cipher suites the sockets enable by default. */
  public String[] getDefaultCipherSuites() { return factory.getDefaultCipherSuites(); }

  /** The cipher suites the sockets can enable. */
  public String[] getSupportedCipherSuites() { return factory.getSupportedCipherSuites(); }

  /** An unconnected socket. */
  public Socket createSocket()
    throws IOException
  {
    return factory.createSocket();
  }

  /** A socket layered over the connected socket s to the host. */
  public Socket createSocket(Socket s, String host, int port, boolean autoClose)
    throws IOException
  {
    return factory.createSocket(s, host, port, autoClose);
  }

  /** A socket connected to the host's port. */
  public Socket createSocket(String host, int port)
    throws IOException
  {
    return factory.createSocket(host, port);
  }

  /** A socket connected to the host's port from the local address and port. */
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
    throws IOException
  {
    return factory.createSocket(host, port, localHost, localPort);
  }

  /** A socket connected to the address's port. */
  public Socket createSocket(InetAddress host, int port)
    throws IOException
  {
    return factory.createSocket(host, port);
  }

  /** A socket connected to the address's port from the local address and port. */
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
    throws IOException
  {
    return factory.createSocket(address, port, localAddress, localPort);
  }

  /** The trust manager of the context. */
  protected X509TrustManager trustMgr;

  private final ISecurityInfoProvider secInfo;
  /**
   * Every socket comes from this one factory, so all of them share the context and its trust
   * manager.
   */
  private final SSLSocketFactory factory;
}
