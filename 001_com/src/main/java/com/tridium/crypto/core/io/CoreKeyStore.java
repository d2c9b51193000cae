package com.tridium.crypto.core.io;

import com.tridium.crypto.core.cert.NX509CertificateEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * CoreKeyStore is a store of keys and certificates read from its file into
 * a java.security.KeyStore, which it saves back on request, and which tells
 * its listeners of each certificate added to it.
 */
public class CoreKeyStore
  implements ICoreKeyStore
{
  ////////////////////////////////////////////////////////////////
  // Construction
  ////////////////////////////////////////////////////////////////

  /**
   * A store of the entries of the given key store, read from the file.
   */
  public CoreKeyStore(KeyStore keyStore, File file)
  {
    this.keyStore = keyStore;
    this.file = file;
  }

  ////////////////////////////////////////////////////////////////
  // Access
  ////////////////////////////////////////////////////////////////

  /** The key store that holds the entries. */
  public KeyStore getKeyStore()
  {
    return keyStore;
  }

  /** The aliases of the entries. */
  public Enumeration<String> aliases()
    throws KeyStoreException
  {
    return keyStore.aliases();
  }

  /** An entry of each alias that holds a certificate, with its chain. */
  public Enumeration<NX509CertificateEntry> getCertificates()
    throws KeyStoreException
  {
    List<NX509CertificateEntry> entries = new ArrayList<>();
    for (String alias : Collections.list(keyStore.aliases()))
    {
      X509Certificate[] chain = getCertificateChain(alias);
      // A trusted certificate entry has no chain, so its one certificate stands in for it. An
      // alias with neither a chain nor a certificate gives a null first element and is skipped
      // below.
      if (chain == null) chain = new X509Certificate[] { getCertificate(alias) };
      if (chain[0] != null) entries.add(NX509CertificateEntry.make(alias, chain, null));
    }
    return Collections.enumeration(entries);
  }

  /** The certificate under the alias, or null. */
  public X509Certificate getCertificate(String alias)
    throws KeyStoreException
  {
    return (X509Certificate)keyStore.getCertificate(alias);
  }

  /** The certificate chain under the alias, or null if it holds no key. */
  public X509Certificate[] getCertificateChain(String alias)
    throws KeyStoreException
  {
    Certificate[] chain = keyStore.getCertificateChain(alias);
    if (chain == null) return null;
    // Copying into an X509Certificate[] throws ArrayStoreException if any certificate in the chain
    // is not an X.509 certificate.
    return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
  }

  /** Whether the alias holds a key. */
  public boolean isKeyEntry(String alias)
    throws KeyStoreException
  {
    return keyStore.isKeyEntry(alias);
  }

  /** The alias of the certificate, or null. */
  public String findCertificate(X509Certificate cert)
    throws KeyStoreException
  {
    return keyStore.getCertificateAlias(cert);
  }

  /** Store the certificate under the alias. */
  public void setCertificateEntry(String alias, X509Certificate cert)
    throws KeyStoreException
  {
    keyStore.setCertificateEntry(alias, cert);
  }

  /** The key under the alias opened with the password (null for none), or null. */
  public Key getKey(String alias, char[] password)
    throws GeneralSecurityException
  {
    // A null password becomes the shared empty array, the same one setKeyEntry stores with. This
    // is what lets a key stored "without a password" be opened again with null.
    return keyStore.getKey(alias, password == null ? NO_PASSWORD : password);
  }

  /** Store the key with its chain under the alias, protected by the password (null for none). */
  public void setKeyEntry(String alias, Key key, char[] password, X509Certificate[] chain)
    throws KeyStoreException
  {
    keyStore.setKeyEntry(alias, key, password == null ? NO_PASSWORD : password, chain);
  }

  /** Remove the entry of the alias. */
  public void deleteEntry(String alias)
    throws KeyStoreException
  {
    keyStore.deleteEntry(alias);
  }

  /** Remove the entries of the aliases. */
  public void deleteEntries(String[] aliases)
    throws KeyStoreException
  {
    for (String alias : aliases) keyStore.deleteEntry(alias);
  }

  /**
   * Write the store as a PKCS12 file whose certificates are not
   * encrypted and which has no integrity password, so that it reads
   * back without a store password.
   */
  public void save()
    throws Exception
  {
    if (file == null) throw new IOException("The store has no file");
    // The system properties and the file are touched with this class's own privileges, not those
    // of the caller.
    AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() ->
    {
      // The two properties belong to the whole JVM, so saves are serialized on the class.
      // Otherwise one save could restore them while another is still storing. This only orders
      // saves made through this class.
      synchronized (CoreKeyStore.class)
      {
        // setProperty returns the earlier value, or null, so the finally block can put back
        // exactly what was there.
        String cert = System.setProperty(CERT_PROTECTION, "NONE");
        String mac = System.setProperty(MAC, "NONE");
        try
        {
          // The result of mkdirs is not checked. If the directory cannot be made, the failure
          // shows when the stream is opened.
          file.getParentFile().mkdirs();
          try (OutputStream out = new FileOutputStream(file))
          {
            keyStore.store(out, NO_PASSWORD);
          }
        }
        finally
        {
          restore(CERT_PROTECTION, cert);
          restore(MAC, mac);
        }
      }
      return null;
    });
  }

  /**
   * A null value means the property was unset before, so it is cleared rather than set. This
   * leaves the JVM as it was found.
   */
  private static void restore(String name, String value)
  {
    if (value == null) System.clearProperty(name);
    else System.setProperty(name, value);
  }

  ////////////////////////////////////////////////////////////////
  // Listeners
  ////////////////////////////////////////////////////////////////

  /**
   * Add a trusted certificate entry under the alias, then tell each
   * listener of it.
   */
  public void addCertificate(String alias, X509Certificate cert)
    throws KeyStoreException
  {
    // Listeners are called only after this lock is released.
    synchronized (keyStore)
    {
      keyStore.setCertificateEntry(alias, cert);
    }
    // The copy-on-write list is iterated over a snapshot, so a listener may register or unregister
    // during the loop. An exception from a listener reaches the caller after the entry is stored,
    // and the listeners after it are not told.
    for (CertificateAddedListener l : listeners)
      l.certificateAdded(cert);
  }

  /**
   * Tell the listener of each certificate added from now on.
   */
  public void registerCertAddedListener(CertificateAddedListener listener)
  {
    listeners.add(listener);
  }

  /**
   * Stop telling the listener of added certificates.
   */
  public void unregisterCertAddedListener(CertificateAddedListener listener)
  {
    listeners.remove(listener);
  }

  /**
   * A listener of the certificates added to a store.
   */
  public interface CertificateAddedListener
  {
    /**
     * The certificate was added to the store.
     */
    void certificateAdded(X509Certificate cert);
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private static final String CERT_PROTECTION = "keystore.pkcs12.certProtectionAlgorithm";
  private static final String MAC = "keystore.pkcs12.macAlgorithm";
  private static final char[] NO_PASSWORD = new char[0];

  private final KeyStore keyStore;
  private final File file;
  private final List<CertificateAddedListener> listeners = new CopyOnWriteArrayList<>();
}
