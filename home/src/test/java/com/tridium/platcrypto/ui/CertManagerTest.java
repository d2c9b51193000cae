package com.tridium.platcrypto.ui;

import static org.junit.Assert.*;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.cert.NHostExemption;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.crypto.core.cert.NX509CertificateEntry;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.sys.Nre;
import com.tridium.sys.station.TestStation;
import com.tridium.util.CommandLineArguments;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.spy.SpyWriter;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The certificate manager of the desktop tools, on a runtime booted outside a station (as every
 * nre command boots) on a copy of the user home. The platCrypto types load through their module
 * class loader, so the jobs that use them directly run in WbCertJobs, loaded beside them.
 */
public class CertManagerTest
{
  @BeforeClass
  public static void boot()
    throws Exception
  {
    user = Files.createTempDirectory("user");
    // The tests change a copy, not target/user itself.
    TestStation.copy(Paths.get("target/user"), user);
    // These properties must be set before Nre.boot, which reads them; it boots with no
    // command-line arguments.
    System.setProperty("niagara.home", new File("target/home").getAbsolutePath());
    System.setProperty("niagara.user.home", user.toString());
    Nre.args = new CommandLineArguments(new String[0]);
    assertTrue(Nre.boot());
  }

  /**
   * The boot made the workbench's certificate manager and the cryptography spy page, which
   * lists what the manager holds.
   */
  @Test
  public void bootMakesCertManagerAndSpyPage()
    throws Exception
  {
    assertEquals("com.tridium.platcrypto.ui.BWbCertManager", CertManagerFactory.getInstance().getClass().getName());
    StringWriter out = new StringWriter();
    SpyWriter w = new SpyWriter(out, null);
    Nre.securitySpy.find("Cryptography Info").write(w);
    w.flush();
    String s = out.toString();
    assertTrue(s, s.contains("BWbCertManager") && s.contains("User Trust Store") && s.contains("tlsv1_2"));
  }

  /**
   * A TLS server whose certificate is not trusted is put to the user: refused when the answer is
   * no, allowed and remembered as an exemption of the host when yes.
   */
  @Test
  public void untrustedServerIsPutToTheUser()
    throws Exception
  {
    NX509CertificateEntry server = cert("CN=127.0.0.1", "127.0.0.1");
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(null, null);
    ks.setKeyEntry("server", server.getPrivateKey(), PASS, new X509Certificate[] { server.getCertificate(0).getCertificate() });
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, PASS);
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, new SecureRandom());
    // Backlog of 5, bound to the loopback address only.
    ServerSocket ss = ctx.getServerSocketFactory().createServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
    // If no client comes within 30 s, accept times out and the server thread ends.
    ss.setSoTimeout(30000);
    Thread t = new Thread(() ->
    {
      try (ServerSocket s = ss)
      {
        // Three connections: the one refused, then the two of the loop below.
        for (int i = 0; i < 3; ++i)
        {
          try (Socket c = s.accept()) { c.getOutputStream().write(42); }
          catch (SSLException e) { /* the client refused the certificate */ }
        }
      }
      catch (Exception e) { /* timed out: the server stops */ }
    });
    t.setDaemon(true);
    t.start();

    SocketFactory f = CertManagerFactory.getInstance().getClientSocketFactory(ClientTlsParameters.DEFAULT);
    CoreCryptoManager core = CoreCryptoManager.get(Nre.getSecurityInfoProvider());
    // The answer is set before connecting, because the question comes during the handshake.
    answer(8); // no
    try (SSLSocket s = (SSLSocket)f.createSocket("127.0.0.1", ss.getLocalPort()))
    {
      s.startHandshake();
      fail("refused certificate accepted");
    }
    catch (SSLException e) { /* refused */ }
    // Even the refusal is kept as an exemption of the host, one that is not approved.
    assertFalse(core.getExemptionStore().getExemption("127.0.0.1").isApproved());

    answer(4); // yes
    for (int i = 0; i < 2; ++i)  // the second time without asking
    {
      try (SSLSocket s = (SSLSocket)f.createSocket("127.0.0.1", ss.getLocalPort()))
      {
        assertEquals(42, s.getInputStream().read());
      }
    }
    NHostExemption ex = core.getExemptionStore().getExemption("127.0.0.1");
    assertTrue(ex.isApproved());
    // The approved exemption holds exactly the server's certificate.
    assertEquals(server.getCertificate(0).getCertificate(), ex.getCertificate().getCertificate());
  }

  /**
   * The certificates table imports a PEM certificate into the user trust store, shows it and
   * deletes it.
   */
  @Test
  public void trustTableImportsShowsDeletes()
    throws Exception
  {
    NX509CertificateEntry ca = cert("CN=Trusted Root,O=Example", null);
    File pem = Files.createTempDirectory("certs").resolve("root.pem").toFile();
    try (JcaPEMWriter w = new JcaPEMWriter(new FileWriter(pem)))
    {
      w.writeObject(ca.getCertificate(0).getCertificate());
    }
    // The subject is given as the view shows it, with a space after the comma.
    job("trustCertificates", pem, "CN=Trusted Root, O=Example");
  }

  /**
   * The example: the local certificates table makes a self-signed certificate, its CSR, exports
   * it with its key encrypted and imports it back.
   */
  @Test
  public void localCertificates()
    throws Exception
  {
    job("localCertificates", Files.createTempDirectory("certs").toFile());
  }

  /**
   * The PEM file view lists a certificate, an encrypted key (opened with the password the user
   * gives) and a certificate request.
   */
  @Test
  public void pemFileViewListsWhatTheFileHolds()
    throws Exception
  {
    NX509CertificateEntry e = cert("CN=pem.local", null);
    X509Certificate c = e.getCertificate(0).getCertificate();
    File pem = Files.createTempDirectory("certs").resolve("all.pem").toFile();
    try (JcaPEMWriter w = new JcaPEMWriter(new FileWriter(pem)))
    {
      w.writeObject(c);
      w.writeObject(e.getPrivateKey(), new JcePEMEncryptorBuilder("AES-256-CBC")
        .setProvider(new BouncyCastleProvider()).build("secret".toCharArray()));
      w.writeObject(NPKCS10CertificationRequest.make(c, e.getPrivateKey()).getRequest());
    }
    String s = (String)job("pemView", pem, "secret");
    assertTrue(s, s.contains("Subject: CN=pem.local") && s.contains("Private key") && s.contains("Public key")
      && s.contains("PKCS#10 certification request") && !s.contains("error parsing"));
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  /** A self-signed server certificate of the subject, with a server name or none. */
  static NX509CertificateEntry cert(String dn, String server)
    throws Exception
  {
    long now = System.currentTimeMillis();
    // Valid from one day before now to one day after (86400000 ms = 24 h), with a 2048-bit key.
    return CertUtils.generateSelfSignedCert(new NCertificateParameters("test", dn, dn,
      new Date(now - 86400000L), new Date(now + 86400000L), 2048, KeyPurpose.SERVER_CERT, server, null, null));
  }

  /** Give the next dialogs their answers. */
  static void answer(Object... answers)
    throws Exception
  {
    // BDialog is loaded through the module loader, so the answers reach the dialog class the
    // manager itself uses.
    Class.forName("javax.baja.ui.BDialog", true, moduleLoader())
      .getMethod("answer", Object[].class).invoke(null, (Object)answers);
  }

  /** Run the static method of WbCertJobs of the name in the platCrypto module's class loader. */
  static Object job(String name, Object... args)
    throws Exception
  {
    // Answers left over from an earlier test must not answer this job's dialogs.
    Class.forName("javax.baja.ui.BDialog", true, moduleLoader()).getMethod("clearAnswers").invoke(null);
    ClassLoader tests = CertManagerTest.class.getClassLoader();
    // This loader, a child of the module loader, defines WbCertJobs itself from the test classes'
    // bytes. WbCertJobs and the platCrypto types it uses then resolve in the module's loader;
    // every other name is delegated.
    ClassLoader loader = new ClassLoader(moduleLoader())
    {
      @Override
      protected Class<?> loadClass(String cn, boolean resolve)
        throws ClassNotFoundException
      {
        if (!cn.startsWith(JOBS)) return super.loadClass(cn, resolve);
        // findLoadedClass under the per-name lock keeps the class from being defined twice, which
        // defineClass refuses with a LinkageError.
        synchronized (getClassLoadingLock(cn))
        {
          Class<?> c = findLoadedClass(cn);
          if (c != null) return c;
          try (InputStream in = tests.getResourceAsStream(cn.replace('.', '/') + ".class"))
          {
            byte[] b = in.readAllBytes();
            return defineClass(cn, b, 0, b.length);
          }
          catch (Exception e)
          {
            throw new ClassNotFoundException(cn, e);
          }
        }
      }
    };
    // A new loader is made for every call, so each job runs in a WbCertJobs defined afresh.
    for (Method m : loader.loadClass(JOBS).getMethods())
    {
      // The first public method of the name is run; overloads are not told apart.
      if (!m.getName().equals(name)) continue;
      try
      {
        return m.invoke(null, args);
      }
      catch (InvocationTargetException e)
      {
        // The cause is unwrapped so the test reports the job's own exception or assertion failure.
        if (e.getCause() instanceof Exception) throw (Exception)e.getCause();
        throw (Error)e.getCause();
      }
    }
    throw new NoSuchMethodException(name);
  }

  static ClassLoader moduleLoader()
    throws Exception
  {
    return CertManagerFactory.getInstance().getClass().getClassLoader();
  }

  private static final String JOBS = "com.tridium.platcrypto.ui.WbCertJobs";
  private static final char[] PASS = "changeit".toCharArray();
  private static Path user;
}
