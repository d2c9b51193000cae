package com.tridium.crypto.core.io;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.cert.NHostExemption;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.cert.NX509CertificateEntry;
import com.tridium.nre.security.ISecurityInfoProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CoreCryptoManager gives access to the certificate stores of one
 * security directory, the one named by an ISecurityInfoProvider:
 * <ul>
 * <li>the system trust store is {@code truststore.p12} in the security
 *   directory of the runtime home, {@code <niagara.home>/security};</li>
 * <li>the user trust store is {@code truststore.p12} in the security directory;</li>
 * <li>the key store is {@code keystore.p12} in the security directory;</li>
 * <li>the store of certificates the user does not trust is
 *   {@code untrusted.p12} in the security directory;</li>
 * <li>the host exemptions are {@code exemptions.properties} in the
 *   security directory.</li>
 * </ul>
 * Each store is read once, on first use; a missing file gives an empty
 * store. Stores are read without a store password: certificates are
 * public, and a private key is only opened with its own password. So a
 * store file is a JKS file or a PKCS12 file whose certificates are not
 * encrypted (keytool option -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE);
 * the certificates of an encrypted PKCS12 file are not seen. A store
 * is saved that way, its private keys protected by their own passwords
 * (an empty one for a key stored without a password).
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
    // The canonical file makes two paths to the same directory share one manager.
    File dir = provider.getSecurityDir().getCanonicalFile();
    // MANAGERS is a plain HashMap, so lookup and insertion are locked together; entries are never
    // removed.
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
    // Loaded once and kept; later changes to the file are not seen by this manager.
    if (systemTrustStore == null)
    {
      // Privileged, so reading the property depends only on this code's permissions.
      String home = AccessController.doPrivileged(
        (PrivilegedAction<String>)() -> System.getProperty("niagara.home"));
      // Without niagara.home, load(null) gives an empty store, so nothing validates against the
      // system store.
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
  public synchronized ICoreKeyStore getKeyStore()
    throws GeneralSecurityException, IOException
  {
    if (keyStore == null)
      keyStore = load(new File(securityDir, KEY_STORE));
    return keyStore;
  }

  /**
   * The store of certificates the user does not trust, untrusted.p12 in
   * the security directory.
   */
  public synchronized ICoreTrustStore getUserUntrustedStore()
    throws GeneralSecurityException, IOException
  {
    if (userUntrustedStore == null)
      userUntrustedStore = load(new File(securityDir, UNTRUSTED_STORE));
    return userUntrustedStore;
  }

  /**
   * The host exemptions, exemptions.properties in the security directory.
   */
  public synchronized ICoreExemptionStore getExemptionStore()
    throws IOException
  {
    if (exemptionStore == null)
      exemptionStore = new ExemptionStore(new File(securityDir, EXEMPTIONS));
    return exemptionStore;
  }

  /**
   * The installed security providers.
   */
  public Provider[] getProviderInfo()
  {
    return Security.getProviders();
  }

  /**
   * Certificates are made in this VM, into the key store file of the
   * security directory: possible when that directory can be written.
   */
  public boolean canGenerateCertificate()
  {
    // A directory that does not exist gives false.
    return AccessController.doPrivileged((PrivilegedAction<Boolean>)securityDir::canWrite);
  }

  /**
   * Make the key pair and certificate now and save them in the key
   * store; the request's status tells how that went.
   */
  public int generateSelfSignedCert(NCertificateParameters params)
  {
    int id;
    synchronized (requests)
    {
      // Ids start at 1, and every id stays in the map. Status 1 marks a request still running.
      id = ++lastRequest;
      requests.put(id, 1);
    }
    // Stays -1 if generation, storing or saving throws.
    int status = -1;
    try
    {
      // Generation runs on the caller's thread, so the returned id already has its final status.
      NX509CertificateEntry entry = CertUtils.generateSelfSignedCert(params);
      ICoreKeyStore store = getKeyStore();
      String pass = params.getPassword();
      // Only the entry's own certificate is stored as the chain. A null password is passed on as
      // null.
      store.setKeyEntry(entry.getAlias(), entry.getPrivateKey(), pass == null ? null : pass.toCharArray(),
        new X509Certificate[] { entry.getCertificate(0).getCertificate() });
      store.save();
      status = 2;
    }
    catch (Exception e)
    {
      LOG.log(Level.WARNING, "Cannot generate the certificate " + params.getAlias(), e);
    }
    synchronized (requests)
    {
      // The requests lock is not held during generation, so status queries do not wait for it.
      requests.put(id, status);
    }
    return id;
  }

  /**
   * The status of a request: 2 when its certificate was saved, -1 when
   * it failed or the id is unknown.
   */
  public int getCertGenerationStatus(int requestId)
  {
    synchronized (requests)
    {
      // An unknown id gives -1, the same as a failed request.
      return requests.getOrDefault(requestId, -1);
    }
  }

  /**
   * A certificate signing request of the key store entry under the alias.
   */
  public NPKCS10CertificationRequest generateCSR(String alias, String password)
    throws Exception
  {
    ICoreKeyStore store = getKeyStore();
    // Null when the alias is missing or names only a certificate entry.
    if (!store.isKeyEntry(alias)) return null;
    // A wrong password makes getKey throw rather than return null.
    PrivateKey key = (PrivateKey)store.getKey(alias, password == null ? null : password.toCharArray());
    return NPKCS10CertificationRequest.make(store.getCertificate(alias), key);
  }

  ////////////////////////////////////////////////////////////////
  // Support
  ////////////////////////////////////////////////////////////////

  /**
   * Read a store file (PKCS12, or JKS), or make an empty store if there
   * is no such file (or none is given).
   */
  private static CoreKeyStore load(File file)
    throws GeneralSecurityException, IOException
  {
    // The default type comes from the keystore.type security property.
    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
    try
    {
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() ->
      {
        if (file != null && file.isFile())
        {
          try (InputStream in = new FileInputStream(file))
          {
            // A null password skips the integrity check and leaves encrypted contents unread.
            ks.load(in, null);
          }
        }
        else
        {
          // A store must be loaded before use; loading from null makes it empty.
          ks.load(null, null);
        }
        return null;
      });
    }
    catch (PrivilegedActionException e)
    {
      Exception cause = e.getException();
      // The cause is rethrown unwrapped when it fits the declared exceptions, so callers see the
      // original IOException or GeneralSecurityException.
      if (cause instanceof IOException) throw (IOException)cause;
      if (cause instanceof GeneralSecurityException) throw (GeneralSecurityException)cause;
      throw new IOException("Cannot read " + file, cause);
    }
    return new CoreKeyStore(ks, file);
  }

  /**
   * The host exemptions, kept in a properties file: for each host,
   * "approved|certificate|changed certificate", the certificates in
   * Base64 DER (the changed one empty when there is none).
   */
  private static final class ExemptionStore
    implements ICoreExemptionStore
  {
    ExemptionStore(File file)
      throws IOException
    {
      this.file = file;
      try
      {
        AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() ->
        {
          if (file.isFile())
          {
            try (InputStream in = new FileInputStream(file))
            {
              props.load(in);
            }
          }
          return null;
        });
      }
      catch (PrivilegedActionException e)
      {
        throw new IOException("Cannot read " + file, e.getException());
      }
    }

    public synchronized NHostExemption getExemption(String host)
      throws GeneralSecurityException
    {
      String value = props.getProperty(host);
      if (value == null) return null;
      // The -1 limit keeps a trailing empty field, so "true|MIIB...|" still gives three parts and
      // parts[2] exists.
      String[] parts = value.split("\\|", -1);
      // Anything but "true", in any case, in the first field means not approved.
      NHostExemption ex = NHostExemption.make(host, decode(parts[1]), Boolean.parseBoolean(parts[0]));
      if (parts[2].length() > 0) ex.setChanged(NX509Certificate.make(decode(parts[2])));
      return ex;
    }

    public synchronized void setExemption(NHostExemption ex)
      throws Exception
    {
      String changed = ex.getChanged() == null ? "" : encode(ex.getChanged().getCertificate());
      // An earlier exemption of the same host is replaced.
      props.setProperty(ex.getHost(),
        ex.isApproved() + "|" + encode(ex.getCertificate().getCertificate()) + "|" + changed);
      // The whole file is rewritten on every change, creating the directory on the first write.
      // The in-memory entry is already set if writing fails.
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() ->
      {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file))
        {
          props.store(out, "host exemptions");
        }
        return null;
      });
    }

    public synchronized NHostExemption[] getExemptions()
      throws GeneralSecurityException
    {
      List<NHostExemption> list = new ArrayList<>();
      // Property names come in no set order.
      for (String host : props.stringPropertyNames()) list.add(getExemption(host));
      return list.toArray(new NHostExemption[0]);
    }

    private static String encode(X509Certificate cert)
      throws CertificateEncodingException
    {
      // The Base64 alphabet has no '|', so the separator cannot appear inside a certificate.
      return Base64.getEncoder().encodeToString(cert.getEncoded());
    }

    private static X509Certificate decode(String s)
      throws CertificateException
    {
      return (X509Certificate)CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(s)));
    }

    private final File file;
    private final Properties props = new Properties();
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private static final String TRUST_STORE = "truststore.p12";
  private static final String KEY_STORE = "keystore.p12";
  private static final String UNTRUSTED_STORE = "untrusted.p12";
  private static final String EXEMPTIONS = "exemptions.properties";
  private static final Logger LOG = Logger.getLogger("crypto");

  private static final Map<File, CoreCryptoManager> MANAGERS = new HashMap<>();

  private final File securityDir;
  private ICoreTrustStore systemTrustStore;
  private ICoreTrustStore userTrustStore;
  private ICoreKeyStore keyStore;
  private ICoreTrustStore userUntrustedStore;
  private ICoreExemptionStore exemptionStore;
  /**
   * Request id to status: 1 running, 2 saved, -1 failed.
   */
  private final Map<Integer, Integer> requests = new HashMap<>();
  private int lastRequest;
}
