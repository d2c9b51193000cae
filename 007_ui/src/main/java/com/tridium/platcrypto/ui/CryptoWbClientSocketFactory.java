/*
 * Builds client SSL sockets whose TLS context trusts servers through TridiumUIX509TrustManager,
 * which can ask the user what to do about a certificate. Only the creation of the SSL context
 * changes; the constructor passes its arguments straight to the base factory.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.io.CryptoSupport;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.platcrypto.socket.CryptoClientSocketFactory;
import com.tridium.sys.Nre;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.nre.security.ClientTlsParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

/**
 * Create SSL sockets configured to use crypto client extensions.
 */
public class CryptoWbClientSocketFactory extends CryptoClientSocketFactory
{
  public CryptoWbClientSocketFactory(ISecurityInfoProvider secInfo, ClientTlsParameters tlsParams) throws Exception
  {
    super(secInfo, tlsParams);
  }

  /**
   * Override to create a UX based TrustManager.
   * 
   * @see CryptoClientSocketFactory#createSSLContext(String)
   */
   @Override
   protected SSLContext createSSLContext(String protocol) throws Exception
   {
      // The protocol is lowercased and used as a key into CryptoSupport.TYPES, which supplies the
      // name passed to SSLContext.getInstance.
      SSLContext ctx = SSLContext.getInstance(CryptoSupport.TYPES.get(protocol.toLowerCase()));
      
      ISecurityInfoProvider provider = AccessController.doPrivileged((PrivilegedAction<ISecurityInfoProvider>)Nre::getSecurityInfoProvider);      
      // A new trust manager is built for each context and stored in the inherited trustMgr field,
      // which this class does not declare.
      trustMgr = new TridiumUIX509TrustManager(provider);
      X509TrustManager trustManagers[] = new X509TrustManager[] { trustMgr };
      
      // Passing null for the key managers and the random source lets JSSE use the defaults from
      // the installed providers; only the trust manager is chosen here.
      ctx.init(null, trustManagers, null);
      
      return ctx;
   }
}
