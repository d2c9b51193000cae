/*
 * Writes a spy page about the crypto manager that CertManagerFactory returns. Its class name and
 * the default TLS protocol are always written. Only when the manager is an IExtCryptoManager does
 * the page go on to its providers, the four stores of its core manager and the host exemptions.
 * Each section is a startProps/endProps pair on the SpyWriter, so each start needs its matching
 * end.
 */
package com.tridium.platcrypto.spy;

import com.tridium.crypto.core.cert.NHostExemption;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreTrustStore;
import com.tridium.platcrypto.core.IExtCryptoManager;

import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.crypto.ICryptoManager;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;

/**
 * CryptoPlatformPage is the security spy page of the crypto manager: its class, the security
 * providers, the entries of its stores, the host exemptions and the TLS client settings.
 */
public class CryptoPlatformPage
  extends Spy
{
  /**
   * The page title.
   */
  public String getTitle()
  {
    return "Cryptography Info";
  }

  /**
   * Write what the crypto manager holds.
   */
  public void write(SpyWriter out)
    throws Exception
  {
    ICryptoManager manager = CertManagerFactory.getInstance();
    out.startProps("Crypto Manager");
    out.prop("class", manager.getClass().getName());
    out.prop("default TLS protocol", ClientTlsParameters.DEFAULT.getProtocol());
    out.endProps();
    // Any other manager gives no providers, core stores or exemptions, so the page ends after the
    // first section.
    if (!(manager instanceof IExtCryptoManager)) return;

    IExtCryptoManager ext = (IExtCryptoManager)manager;
    out.startProps("Providers");
    for (Provider p : ext.getProviderInfo().getProviders())
      out.prop(p.getName(), p.getInfo());
    out.endProps();

    ICoreCryptoManager core = ext.getCoreCryptoManager();
    store(out, "Key Store", core.getKeyStore());
    store(out, "User Trust Store", core.getUserTrustStore());
    store(out, "User Untrusted Store", core.getUserUntrustedStore());
    store(out, "System Trust Store", core.getSystemTrustStore());

    out.startProps("Host Exemptions");
    // Rows are keyed by host; an approved exemption reads "allowed " plus the certificate subject,
    // any other "refused " plus it.
    for (NHostExemption ex : ext.getExemptionStore().getExemptions())
      out.prop(ex.getHost(), (ex.isApproved() ? "allowed " : "refused ") + ex.getCertificate().getSubject());
    out.endProps();
  }

  private static void store(SpyWriter out, String title, ICoreTrustStore store)
    throws Exception
  {
    out.startProps(title);
    // Collections.list copies the alias enumeration into a list so a for-each can walk it.
    for (String alias : Collections.list(store.aliases()))
    {
      X509Certificate cert = store.getCertificate(alias);
      // A key entry gets a "key " prefix; an alias with no certificate shows only that prefix or
      // nothing.
      out.prop(alias, (store.isKeyEntry(alias) ? "key " : "") + (cert == null ? "" : cert.getSubjectX500Principal().getName()));
    }
    out.endProps();
  }
}
