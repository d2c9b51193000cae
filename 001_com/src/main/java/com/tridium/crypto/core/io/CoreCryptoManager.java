package com.tridium.crypto.core.io;

import com.tridium.nre.security.ISecurityInfoProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

/**
 * CoreCryptoManager gives access to the certificate stores of one
 * security directory, the one named by an ISecurityInfoProvider:
 * <ul>
 * <li>the system trust store is {@code truststore.p12} in the security
 *   directory of the runtime home, {@code <niagara.home>/security};</li>
 * <li>the user trust store is {@code truststore.p12} in the security directory;</li>
 * <li>the key store is {@code keystore.p12} in the security directory;</li>
 * <li>the user untrusted store is {@code untrusted.p12} in the security directory.</li>
 * </ul>
 * Each store is read once, on first use; a missing file gives an empty
 * store. Stores are read without a store password: certificates are
 * public, and a private key is only opened with its own password. So a
 * store file is a JKS file or a PKCS12 file whose certificates are not
 * encrypted (keytool option -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE);
 * the certificates of an encrypted PKCS12 file are not seen.
 */
public final class CoreCryptoManager
  implements ICoreCryptoManager
{
  ////////////////////////////////////////////////////////////////
  // Factory
  ////////////////////////////////////////////////////////////////

  /**
   * The manager of the provider's security directory; one instance per
   * directory.
   *
   * @throws IllegalStateException if the provider is null (the key
   *   rings are not loaded yet)
   */
  public static CoreCryptoManager get(ISecurityInfoProvider provider)
    throws IOException
  {
    if (provider == null)
      throw new IllegalStateException("security info provider not initialized");
    File dir = provider.getSecurityDir().getCanonicalFile();
    synchronized (MANAGERS)
    {
      return MANAGERS.computeIfAbsent(dir, CoreCryptoManager::new);
    }
  }

  private CoreCryptoManager(File securityDir)
  {
    this.securityDir = securityDir;
  }

  ////////////////////////////////////////////////////////////////
  // ICoreCryptoManager
  ////////////////////////////////////////////////////////////////

  /**
   * The system trust store, truststore.p12 in the security directory of
   * the runtime home; empty if niagara.home is not set.
   */
  public synchronized ICoreTrustStore getSystemTrustStore()
    throws GeneralSecurityException, IOException
  {
    if (systemTrustStore == null)
    {
      String home = AccessController.doPrivileged(
        (PrivilegedAction<String>)() -> System.getProperty("niagara.home"));
      systemTrustStore = load(home == null ? null : new File(home, "security" + File.separator + TRUST_STORE));
    }
    return systemTrustStore;
  }

  /**
   * The user trust store, truststore.p12 in the security directory.
   */
  public synchronized ICoreTrustStore getUserTrustStore()
    throws GeneralSecurityException, IOException
  {
    if (userTrustStore == null)
      userTrustStore = load(new File(securityDir, TRUST_STORE));
    return userTrustStore;
  }

  /**
   * The key store, keystore.p12 in the security directory.
   */
  public synchronized ICoreTrustStore getKeyStore()
    throws GeneralSecurityException, IOException
  {
    if (keyStore == null)
      keyStore = load(new File(securityDir, KEY_STORE));
    return keyStore;
  }

  /**
   * The user's store of untrusted certificates, untrusted.p12 in the
   * security directory: the signers whose code was refused.
   */
  public synchronized ICoreTrustStore getUserUntrustedStore()
    throws GeneralSecurityException, IOException
  {
    if (userUntrustedStore == null)
      userUntrustedStore = load(new File(securityDir, UNTRUSTED_STORE));
    return userUntrustedStore;
  }

  ////////////////////////////////////////////////////////////////
  // Support
  ////////////////////////////////////////////////////////////////

  /**
   * Read a store file (PKCS12, or JKS), or make an empty store if there
   * is no such file (or none is given).
   */
  private static ICoreTrustStore load(File file)
    throws GeneralSecurityException, IOException
  {
    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
    try
    {
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() ->
      {
        if (file != null && file.isFile())
        {
          try (InputStream in = new FileInputStream(file))
          {
            ks.load(in, null);
          }
        }
        else
        {
          ks.load(null, null);
        }
        return null;
      });
    }
    catch (PrivilegedActionException e)
    {
      Exception cause = e.getException();
      if (cause instanceof IOException) throw (IOException)cause;
      if (cause instanceof GeneralSecurityException) throw (GeneralSecurityException)cause;
      throw new IOException("Cannot read " + file, cause);
    }
    return new CoreKeyStore(ks);
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private static final String TRUST_STORE = "truststore.p12";
  private static final String KEY_STORE = "keystore.p12";
  private static final String UNTRUSTED_STORE = "untrusted.p12";

  private static final Map<File, CoreCryptoManager> MANAGERS = new HashMap<>();

  private final File securityDir;
  private ICoreTrustStore systemTrustStore;
  private ICoreTrustStore userTrustStore;
  private ICoreTrustStore keyStore;
  private ICoreTrustStore userUntrustedStore;
}
