/*
 * Provides Workbench's crypto manager. On construction it installs a client socket factory, built
 * from the default client TLS parameters, as the default for every HttpsURLConnection, then gets
 * the core crypto manager for the security info provider. The trust store, key store, exemption
 * store and provider info accessors each wrap the matching core object on first call and cache the
 * wrapper in a field. Client socket factories are CryptoWbClientSocketFactory instances, while
 * server socket factories are refused.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreExemptionStore;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.platcrypto.core.IExtCryptoManager;
import com.tridium.platcrypto.core.IProviderInfo;
import com.tridium.platcrypto.core.NExemptionStore;
import com.tridium.platcrypto.core.NKeyStore;
import com.tridium.platcrypto.core.NProviderInfo;
import com.tridium.platcrypto.core.NTrustStore;
import com.tridium.sys.Nre;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Logger;

import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.security.crypto.ITrustStore;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * A CryptoManager instance implementation.
 */
public class BWbCertManager extends BComponent implements IExtCryptoManager
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbCertManager.class);

  public static BWbCertManager make() throws Exception { return new BWbCertManager(); }
  
  /**
   * Constructor.
   */
  public BWbCertManager() throws Exception        
  {
    log.finest("WbCryptoFactory started");
    try
    {
      // Runs with this class's own permissions so that setting the JVM-wide HTTPS default does not
      // depend on the caller's permissions; a checked failure comes back wrapped and is unwrapped
      // below.
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() ->
      {
        // This runs before cryptoManager is assigned, which works because getClientSocketFactory
        // only looks up the security info provider and never reads cryptoManager.
        HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory)getClientSocketFactory(ClientTlsParameters.DEFAULT));
        return null;
      });
    }
    catch (PrivilegedActionException e)
    {
      // Rethrows the underlying exception, so a failure inside the action reaches the caller as
      // itself rather than as the wrapper.
      throw e.getException();
    }
        
    ISecurityInfoProvider provider = AccessController.doPrivileged((PrivilegedAction<ISecurityInfoProvider>) Nre::getSecurityInfoProvider);
    cryptoManager = CoreCryptoManager.get(provider);
  }
  
  ////////////////////////////////////////////////////////////////
  //CryptoManager
  ////////////////////////////////////////////////////////////////
  
  /**
   * Returns the TrustStore containing User certificates.
   */
  public ITrustStore getUserTrustStore() throws Exception
  {
    // The wrapper is built on first use and reused afterwards, so later calls return the same
    // NTrustStore instance.
    if (userTrustStore == null)
      userTrustStore = new NTrustStore(cryptoManager.getUserTrustStore());  
    return userTrustStore;
  }
  
  /**
   * Returns the TrustStore containing untrusted certificates
   */
  public ITrustStore getUserUntrustedStore() throws Exception
  {
    if (userUntrustedStore == null)
      userUntrustedStore =  new NTrustStore(cryptoManager.getUserUntrustedStore());
    return userUntrustedStore;
  }
  
  /**
   * Returns the TrustStore containing System certificates.
   */
  public ITrustStore getSystemTrustStore() throws Exception
  {
    if (systemTrustStore == null)
      systemTrustStore = new NTrustStore(cryptoManager.getSystemTrustStore());
    return systemTrustStore;
  }
  
  /**
   * Returns the KeyStore.
   */
  public synchronized IKeyStore getKeyStore() throws Exception
  {
    // Because this method is synchronized, concurrent first calls build only one NKeyStore
    // wrapper; the exemption store and provider info getters below follow the same pattern.
    if (keyStore == null)
      keyStore = new NKeyStore(cryptoManager.getKeyStore());
    return keyStore;
  }
  
  public synchronized ICoreExemptionStore getExemptionStore() throws Exception
  {
    if (exemptionStore == null)
      exemptionStore = new NExemptionStore(cryptoManager.getExemptionStore());
    return exemptionStore;
  }
  
  public synchronized IProviderInfo getProviderInfo() throws Exception
  {
    if (providerInfo == null)
      providerInfo = new NProviderInfo(cryptoManager.getProviderInfo());
    return providerInfo;
  }
 
  /**
   * @return $user/etc/workbench.
   */
  public File getBaseDir()
  {
    try
    {
      // Resolves the ord through the Baja file system, so "file:~etc/workbench" becomes the local
      // path of that folder.
      return new File(getFilePath(BOrd.make("file:~etc/workbench")));
    }
    catch (Exception e)
    {
      // Any failure in resolving the ord, including a cast or I/O error, falls back to the path
      // built by hand, such as <user home>/etc/workbench.
      return new File(Sys.getNiagaraUserHome(), "etc" + File.separator + "workbench");
    }
  }
  
  @Deprecated
  public ServerSocketFactory getServerSocketFactory(BSslTlsEnum type, boolean clientAuth, String serverAlias) throws Exception
  {
    // Every call throws, because Workbench only acts as a TLS client.
    throw new UnsupportedOperationException("not supported by workbench");
  }
  
  @Deprecated
  public SocketFactory getClientSocketFactory(BSslTlsEnum type) throws Exception
  {
    // Converts the enum to its tag and hands it to the ClientTlsParameters overload.
    return getClientSocketFactory(new ClientTlsParameters(type.getTag()));
  }
  
  public SocketFactory getClientSocketFactory(ClientTlsParameters tlsParams) throws Exception
  {
    ISecurityInfoProvider provider;
    // Each call looks up the provider again and returns a new factory; nothing is cached.
    provider = AccessController.doPrivileged((PrivilegedAction<ISecurityInfoProvider>) Nre::getSecurityInfoProvider);
    return new CryptoWbClientSocketFactory(provider, tlsParams);
  }
  
  @Override
  public ICoreCryptoManager getCoreCryptoManager()
  {
    return cryptoManager;
  }


    // Resolves the last query of a file ord to a local file path.
    private static String getFilePath(BOrd ord) throws IOException
    {
        // The ord must parse to at least one query, and its last query must be a FilePath,
        // otherwise the cast below fails.
        OrdQuery[] q = ord.parse();

        FilePath filePath = (FilePath) q[q.length - 1];

        // Maps the Baja file path to a java.io.File on the local disk.
        File file = BFileSystem.INSTANCE.pathToLocalFile(filePath);

        return file.getPath();
    }

    private static Logger log = Logger.getLogger("crypto");

    public BIcon getIcon() { return icon;  }
    private static final BIcon icon = BIcon.std("files/certificate.png");
    
    /**
     * Set once in the constructor; the fields below stay null until their getters first run.
     */
    private ICoreCryptoManager cryptoManager = null;
    private NTrustStore userTrustStore = null;
    private NTrustStore userUntrustedStore = null;
    private NTrustStore systemTrustStore = null;
    private NKeyStore keyStore = null;
    private NExemptionStore exemptionStore = null;
    private NProviderInfo providerInfo = null;
}
