package com.tridium.platcrypto;

import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreTrustStore;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.sys.Nre;

import java.security.AccessController;
import java.security.Key;
import java.security.PrivilegedAction;
import java.security.cert.X509Certificate;

import javax.baja.nre.annotations.NiagaraType;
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
    ISecurityInfoProvider provider = AccessController.doPrivileged((PrivilegedAction<ISecurityInfoProvider>)Nre::getSecurityInfoProvider);
    cryptoManager = CoreCryptoManager.get(provider);
  }

  @Override
  public void serviceStopped()
  {
    cryptoManager = null;
  }

////////////////////////////////////////////////////////////////
// ICryptoManager
////////////////////////////////////////////////////////////////

  /**
   * The store of the user's trusted certificates.
   */
  @Override
  public ITrustStore getUserTrustStore() throws Exception { return new Store(manager().getUserTrustStore()); }

  /**
   * The store of the certificates the user refused.
   */
  @Override
  public ITrustStore getUserUntrustedStore() throws Exception { return new Store(manager().getUserUntrustedStore()); }

  /**
   * The trust store of the runtime home.
   */
  @Override
  public ITrustStore getSystemTrustStore() throws Exception { return new Store(manager().getSystemTrustStore()); }

  /**
   * The station's own certificates and their keys.
   */
  @Override
  public IKeyStore getKeyStore() throws Exception { return new Store(manager().getKeyStore()); }

  /**
   * The station makes no TLS sockets through this service.
   */
  @Override
  @Deprecated
  public ServerSocketFactory getServerSocketFactory(BSslTlsEnum tls, boolean wantClientAuth, String prefix)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * The station makes no TLS sockets through this service.
   */
  @Override
  @Deprecated
  public SocketFactory getClientSocketFactory(BSslTlsEnum tls)
  {
    throw new UnsupportedOperationException();
  }

  private CoreCryptoManager manager()
  {
    if (cryptoManager == null) throw new IllegalStateException("CertManagerService is not started");
    return cryptoManager;
  }

////////////////////////////////////////////////////////////////
// Store
////////////////////////////////////////////////////////////////

  /**
   * A store of the core crypto manager, as this service hands it out. Its
   * stores have no password of their own, so a key is opened with the
   * empty password where none is given.
   */
  private static final class Store
    implements IKeyStore, ITrustStore
  {
    Store(ICoreTrustStore store) { this.store = store; }

    @Override
    public X509Certificate getCertificate(String alias)
      throws Exception
    {
      return (X509Certificate)store.getKeyStore().getCertificate(alias);
    }

    @Override
    public Key getKey(String alias, char[] password)
      throws Exception
    {
      return store.getKeyStore().getKey(alias, password == null ? new char[0] : password);
    }

    private final ICoreTrustStore store;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertManagerService.class);

  private CoreCryptoManager cryptoManager;
}
