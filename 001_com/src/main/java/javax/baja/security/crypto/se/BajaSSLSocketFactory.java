/*
 * Wraps the SSL client socket factory of the current ICryptoManager, obtained with the default
 * client TLS parameters. Every socket creation, every cipher suite query and hashCode, equals and
 * toString are forwarded to that wrapped factory. getDefault builds a wrapper and falls back to
 * the JVM's default SSL socket factory when the manager cannot supply one.
 */
package javax.baja.security.crypto.se;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.security.crypto.CertManagerFactory;
import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory that delegates to the client socket factory
 * of the current ICryptoManager.
 */
public class BajaSSLSocketFactory extends SSLSocketFactory
{

  public BajaSSLSocketFactory()
    throws Exception
  {
    super();

    // This throws if no crypto manager is available, if the manager does not override the
    // parameter overload, or with a ClassCastException if its client factory is not an
    // SSLSocketFactory; getDefault relies on construction failing in these cases.
    factory = (SSLSocketFactory)CertManagerFactory.getInstance().getClientSocketFactory(ClientTlsParameters.DEFAULT);
  }
  
  public static SocketFactory getDefault()
  {
    try
    {
      // Creates a new wrapper on each call; each one asks CertManagerFactory for the cached
      // manager.
      return new BajaSSLSocketFactory();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    
    // Reached only when construction threw; the returned factory then uses the JVM's default SSL
    // setup instead of the manager's.
    return SSLSocketFactory.getDefault();
  }
  
////////////////////////////////////////////////////////////////
// SSLSocketFactory overrides
////////////////////////////////////////////////////////////////

  /**
   * Delegates to the ICryptoManager-provided socket factory.
   */
  @Override
  public Socket createSocket(Socket s, String host, int port, boolean autoClose)
    throws IOException
  {
    // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
    // socket also closes s.
    return factory.createSocket(s, host, port, autoClose);
  }

  @Override
  public Socket createSocket(String host, int port)
    throws IOException, UnknownHostException
  {
    return factory.createSocket(host, port);
  }
  
  @Override
  public Socket createSocket(InetAddress host, int port)
    throws IOException
  {
    return factory.createSocket(host, port);
  }
  
  @Override
  public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort)
    throws IOException, UnknownHostException
  {
    return factory.createSocket(host, port, clientHost, clientPort);
  }
  
  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress clientAddress,
    int clientPort)
    throws IOException
  {
    return factory.createSocket(address, port, clientAddress, clientPort);
  }

  @Override
  public synchronized Socket createSocket()
    throws IOException
  {
    return factory.createSocket();
  }

  @Override
  public String[] getDefaultCipherSuites()
  {
    return factory.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites()
  {
    return factory.getSupportedCipherSuites();
  }
  
  @Override
  public int hashCode()
  {
    return factory.hashCode();
  }
  
  @Override
  public boolean equals(Object o)
  {
    return factory.equals(o);
  }
  
  @Override
  public String toString()
  {
    return factory.toString();
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private SSLSocketFactory factory = null;
}
