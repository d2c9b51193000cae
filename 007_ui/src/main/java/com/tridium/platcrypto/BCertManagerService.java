package com.tridium.platcrypto;

import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.platcrypto.core.NKeyStore;
import com.tridium.platcrypto.core.NTrustStore;
import com.tridium.platcrypto.socket.CryptoClientSocketFactory;
import com.tridium.sys.Nre;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.security.crypto.ITrustStore;
import javax.baja.security.crypto.ICryptoManager;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

/**
 * BCertManagerService is the certificate manager of a station, which
 * {@code CertManagerFactory} hands out while a station runs: the station's key
 * store and trust stores, those of the core's {@link CoreCryptoManager} for the
 * security directory of the user home.
 */
@NiagaraType
public class BCertManagerService
  extends BComponent
  implements BIService, ICryptoManager
{
////////////////////////////////////////////////////////////////
// BIService
////////////////////////////////////////////////////////////////

  @Override
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  /**
   * Open the core crypto manager of the security directory.
   */
  @Override
  public void serviceStarted()
    throws Exception
  {
    // Run privileged so that getting the provider depends on this code's permissions, not on those
    // of every caller on the stack.
    ISecurityInfoProvider provider = AccessController.doPrivileged((PrivilegedAction<ISecurityInfoProvider>)Nre::getSecurityInfoProvider);
    cryptoManager = CoreCryptoManager.get(provider);
  }

  @Override
  public void serviceStopped()
  {
    // After stopping, the store getters throw until the service is started again.
    cryptoManager = null;
  }

////////////////////////////////////////////////////////////////
// ICryptoManager
////////////////////////////////////////////////////////////////

  /**
   * The store of the user's trusted certificates.
   */
  @Override
  public ITrustStore getUserTrustStore() throws Exception { return new NTrustStore(manager().getUserTrustStore()); }

  /**
   * The store of the certificates the user refused.
   */
  @Override
  public ITrustStore getUserUntrustedStore() throws Exception { return new NTrustStore(manager().getUserUntrustedStore()); }

  /**
   * The trust store of the runtime home.
   */
  @Override
  public ITrustStore getSystemTrustStore() throws Exception { return new NTrustStore(manager().getSystemTrustStore()); }

  /**
   * The station's own certificates and their keys.
   */
  @Override
  public IKeyStore getKeyStore() throws Exception { return new NKeyStore(manager().getKeyStore()); }

  /**
   * The station serves no TLS through this service.
   */
  @Override
  @Deprecated
  public ServerSocketFactory getServerSocketFactory(BSslTlsEnum tls, boolean wantClientAuth, String prefix)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * A factory of TLS client sockets of the protocol.
   */
  @Override
  @Deprecated
  public SocketFactory getClientSocketFactory(BSslTlsEnum tls)
    throws Exception
  {
    // The enum's tag becomes the protocol of the TLS parameters.
    return getClientSocketFactory(new ClientTlsParameters(tls.getTag()));
  }

  /**
   * A factory of TLS client sockets that trust a server through the station's trust stores;
   * with no user to ask in a station, a server whose certificate is not trusted is refused.
   */
  @Override
  public SocketFactory getClientSocketFactory(ClientTlsParameters tlsParams)
    throws Exception
  {
    // This needs no started service: the factory reaches the stores through the provider itself,
    // not through cryptoManager.
    ISecurityInfoProvider provider = AccessController.doPrivileged((PrivilegedAction<ISecurityInfoProvider>)Nre::getSecurityInfoProvider);
    return new CryptoClientSocketFactory(provider, tlsParams);
  }

  private CoreCryptoManager manager()
  {
    // Store getters called before serviceStarted or after serviceStopped fail here with a clear
    // message rather than a null pointer.
    if (cryptoManager == null) throw new IllegalStateException("CertManagerService is not started");
    return cryptoManager;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertManagerService.class);

  /**
   * Set by serviceStarted and cleared by serviceStopped; null means the service is not running.
   */
  private CoreCryptoManager cryptoManager;
}
