package com.tridium.crypto.core.cert;

import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreTrustStore;
import com.tridium.nre.security.ISecurityInfoProvider;

import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TridiumX509TrustManager trusts a server whose certificate chain leads to a certificate of the
 * system or user trust store, names the host and has not expired, or one that the user allowed
 * for that host (a host exemption). Any other certificate goes to handleRejectedCertificate,
 * which refuses it here; a subclass may ask the user.
 */
public class TridiumX509TrustManager
  extends X509ExtendedTrustManager
{
  /**
   * A trust manager of the stores of the provider's security directory.
   */
  public TridiumX509TrustManager(ISecurityInfoProvider secInfo)
    throws Exception
  {
    mgr = CoreCryptoManager.get(secInfo);
  }

////////////////////////////////////////////////////////////////
// X509ExtendedTrustManager
////////////////////////////////////////////////////////////////

  /** Check the chain of the server at the other end of the socket. */
  public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
    throws CertificateException
  {
    // The peer host comes from the handshake session. With a plain socket, or with no session yet,
    // the host is null, and the certificate can then never pass the host check.
    String host = socket instanceof SSLSocket && ((SSLSocket)socket).getHandshakeSession() != null ?
      ((SSLSocket)socket).getHandshakeSession().getPeerHost() : null;
    checkServer(chain, authType, host);
  }

  /** Check the chain of the server at the other end of the engine. */
  public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
    throws CertificateException
  {
    checkServer(chain, authType, engine == null ? null : engine.getPeerHost());
  }

  /** Check the chain of a server of no known host. */
  public void checkServerTrusted(X509Certificate[] chain, String authType)
    throws CertificateException
  {
    checkServer(chain, authType, null);
  }

  /** Check the chain of a client as checkClientTrusted(chain, authType) does. */
  public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
    throws CertificateException
  {
    checkClientTrusted(chain, authType);
  }

  /** Check the chain of a client as checkClientTrusted(chain, authType) does. */
  public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
    throws CertificateException
  {
    checkClientTrusted(chain, authType);
  }

  /** Check that the client's chain leads to a certificate of the system or user trust store. */
  public void checkClientTrusted(X509Certificate[] chain, String authType)
    throws CertificateException
  {
    // Clients get only the chain check, with no host check and no host exemptions.
    trusted().checkClientTrusted(chain, authType);
  }

  /** The certificates of the system and user trust stores (none if they cannot be read). */
  public X509Certificate[] getAcceptedIssuers()
  {
    // getAcceptedIssuers cannot throw a checked exception, so stores that cannot be read yield an
    // empty array.
    try
    {
      return trusted().getAcceptedIssuers();
    }
    catch (CertificateException e)
    {
      return new X509Certificate[0];
    }
  }

////////////////////////////////////////////////////////////////
// Validation
////////////////////////////////////////////////////////////////

  /**
   * Check the chain shown by the host; a certificate that fails a check and has no approved
   * exemption of the host goes to handleRejectedCertificate.
   */
  protected void checkServer(X509Certificate[] chain, String authType, String hostname)
    throws CertificateException
  {
    // The chain failure is recorded rather than thrown, so the expiry and host checks still run
    // and an exemption can still apply.
    boolean validChain = true;
    try
    {
      trusted().checkServerTrusted(chain, authType);
    }
    catch (CertificateException e)
    {
      validChain = false;
    }
    // chain[0] is the server's own certificate; an empty chain throws here.
    boolean expired = !NX509Certificate.make(chain[0]).checkValidity();
    boolean hostOk = hostname != null && namesHost(chain[0], hostname);
    // Only a certificate that passes all three checks returns without looking at exemptions.
    if (validChain && hostOk && !expired) return;

    boolean changed = false;
    try
    {
      // With no host name there is no exemption to look up, so the certificate always goes to the
      // handler.
      NHostExemption ex = hostname == null ? null : mgr.getExemptionStore().getExemption(hostname);
      if (ex != null)
      {
        // An exemption covers only the exact certificate it was stored with. A different
        // certificate is marked changed and is never let through by the old answer, approved or
        // not.
        if (ex.getCertificate().getCertificate().equals(chain[0]))
        {
          // A refused exemption of the same certificate falls through to the handler.
          if (ex.isApproved()) return;
        }
        else
        {
          changed = true;
        }
      }
      handleRejectedCertificate(chain, mgr,
        new CertValidationResult(hostname, chain, validChain, hostOk, expired, changed), hostname);
    }
    catch (CertificateException e)
    {
      // Rethrown as is so the handler's message reaches the caller. Other failures are wrapped,
      // since only CertificateException may leave.
      throw e;
    }
    catch (Exception e)
    {
      throw new CertificateException(e);
    }
  }

  /**
   * Handle a certificate that failed a check: refuse it.
   */
  protected void handleRejectedCertificate(X509Certificate[] chain, CoreCryptoManager mgr,
                                           CertValidationResult rslt, String hostname)
    throws Exception
  {
    certificateException(rslt.isValidCertChain(), rslt.isHostnameVerified(), rslt.isCertExpired());
  }

  /**
   * Store the user's answer about the host's certificate.
   */
  protected void addExemption(X509Certificate cert, CoreCryptoManager mgr, boolean approved, String hostname)
    throws Exception
  {
    mgr.getExemptionStore().setExemption(NHostExemption.make(hostname, cert, approved));
  }

  /**
   * Throw the exception that tells which checks the certificate failed.
   */
  protected void certificateException(boolean validCertChain, boolean hostnameVerified, boolean certExpired)
    throws CertificateException
  {
    StringBuilder s = new StringBuilder("Server certificate not trusted:");
    if (!validCertChain) s.append(" the chain leads to no trusted certificate;");
    if (!hostnameVerified) s.append(" the certificate does not name the host;");
    if (certExpired) s.append(" the certificate has expired;");
    throw new CertificateException(s.toString());
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  /**
   * The JDK's PKIX trust manager of the certificates of the system and user trust stores.
   */
  private X509TrustManager trusted()
    throws CertificateException
  {
    try
    {
      // Built anew on every check, so changes to either store are seen by the next handshake.
      KeyStore anchors = KeyStore.getInstance(KeyStore.getDefaultType());
      // Loading with nulls makes an empty store; entries cannot be set before a load.
      anchors.load(null, null);
      // The prefixes keep an alias found in both stores from overwriting the other store's entry.
      add(anchors, "system.", mgr.getSystemTrustStore());
      add(anchors, "user.", mgr.getUserTrustStore());
      TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
      tmf.init(anchors);
      for (TrustManager tm : tmf.getTrustManagers())
        if (tm instanceof X509TrustManager) return (X509TrustManager)tm;
      throw new CertificateException("No X509 trust manager");
    }
    catch (CertificateException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new CertificateException("Cannot read the trust stores", e);
    }
  }

  private static void add(KeyStore anchors, String prefix, ICoreTrustStore store)
    throws Exception
  {
    KeyStore ks = store.getKeyStore();
    for (String alias : Collections.list(ks.aliases()))
    {
      // Only certificate entries become trust anchors; key entries are skipped.
      if (ks.isCertificateEntry(alias))
        anchors.setCertificateEntry(prefix + alias, ks.getCertificate(alias));
    }
  }

  /**
   * Whether the certificate names the host: an IP address among its IP address alternative
   * names, a host name among its DNS alternative names (a "*." name matches one label), or, with
   * no DNS names, as its common name.
   */
  static boolean namesHost(X509Certificate cert, String host)
    throws CertificateParsingException
  {
    // Digits and dots alone, or any colon, count as an IP address. Such a host is matched only
    // against IP address names, never against DNS or common names.
    boolean ip = host.matches("[0-9.]+") || host.indexOf(':') >= 0;
    boolean anyDns = false;
    Collection<List<?>> names = cert.getSubjectAlternativeNames();
    if (names != null)
    {
      for (List<?> n : names)
      {
        // In the Java alternative name list, kind 2 is a DNS name and kind 7 an IP address, both
        // held as strings.
        int kind = (Integer)n.get(0);
        if (kind != 2 && kind != 7) continue;
        String value = (String)n.get(1);
        if (ip && kind == 7 && sameAddress(value, host)) return true;
        if (kind == 2)
        {
          anyDns = true;
          if (!ip && matches(value, host)) return true;
        }
      }
    }
    // The common name is a fallback only for a host name, and only when the certificate holds no
    // DNS names.
    if (ip || anyDns) return false;
    String dn = cert.getSubjectX500Principal().getName();
    for (String rdn : dn.split(","))
      if (rdn.startsWith("CN=") && matches(rdn.substring(3), host)) return true;
    return false;
  }

  private static boolean sameAddress(String a, String b)
  {
    try
    {
      // Comparing parsed addresses lets different spellings of one address match. A value that
      // cannot be parsed matches nothing.
      return InetAddress.getByName(a).equals(InetAddress.getByName(b));
    }
    catch (Exception e)
    {
      return false;
    }
  }

  private static boolean matches(String pattern, String host)
  {
    pattern = pattern.toLowerCase(Locale.ROOT);
    host = host.toLowerCase(Locale.ROOT);
    // A wildcard stands for exactly one leading label: "*.example.com" matches "a.example.com" but
    // neither "example.com" nor "a.b.example.com".
    if (pattern.startsWith("*."))
    {
      int dot = host.indexOf('.');
      return dot > 0 && host.substring(dot).equals(pattern.substring(1));
    }
    return pattern.equals(host);
  }

  private final CoreCryptoManager mgr;
}
