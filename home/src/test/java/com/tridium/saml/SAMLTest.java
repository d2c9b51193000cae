package com.tridium.saml;

import static com.tridium.sys.station.TestSession.*;
import static org.junit.Assert.*;

import com.tridium.authn.BAuthenticationService;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.sys.Nre;
import com.tridium.sys.station.TestStation;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.role.BRole;
import javax.baja.role.BRoleService;
import javax.baja.security.BPermissionsMap;
import javax.baja.security.crypto.se.BajaSSLSocketFactory;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnum;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserPrototype;
import javax.baja.user.BUserPrototypeProperty;
import javax.baja.user.BUserService;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SAML single sign-on in the demo station, through its web service and the
 * identity provider stand-in of the stubs module (on free ports of 127.0.0.1):
 * the station's certificate manager service holds the station's signing key and
 * the provider's certificate, and its TLS client trusts through the station's
 * trust stores; the SAML scheme maps the provider's attributes.
 */
public class SAMLTest
{
  @BeforeClass
  public static void boot()
    throws Exception
  {
    Path user = TestStation.userHome();
    Path bog = user.resolve("stations/demo/config.bog");
    // the station holds the certificate manager service and a SAML scheme (whose module's
    // servlets the web service registers when it starts)
    Files.writeString(bog, Files.readString(bog)
      .replace("<p n=\"UserService\"", "<p n=\"CertManagerService\" m=\"pc=platCrypto\" t=\"pc:CertManagerService\"/>\n    <p n=\"UserService\"")
      .replace("<p n=\"HTTPBasicScheme\"", "<p n=\"SAMLScheme\" m=\"s=saml\" t=\"s:SAMLAuthenticationScheme\"/>\n        <p n=\"HTTPBasicScheme\""));
    // The bog is edited before this boot because the station reads it then. Each replace needs its
    // exact anchor text, or nothing is inserted and no SAMLScheme is found below.
    TestStation.boot(user, "demo");

    // the station's signing key and certificate, and the provider that trusts it
    KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    X509Certificate cert = selfSigned("CN=Station", keys);
    CoreCryptoManager ccm = CoreCryptoManager.get(Nre.getSecurityInfoProvider());
    // The key uses an empty password; the alias samlServer is what samlServerCert names below.
    ccm.getKeyStore().getKeyStore().setKeyEntry("samlServer", keys.getPrivate(), new char[0], new Certificate[] { cert });
    Class<?> idpClass = Sys.loadClass("stubs", "com.tridium.stubs.saml.IdentityProvider");
    // Both providers are made with the station's certificate, but only idp's own certificate goes
    // into the user trust store, under samlIdp; badResponsesRefused relies on otherIdp's not being
    // there.
    idp = idpClass.getConstructor(String.class, X509Certificate.class).newInstance("/idp/login", cert);
    otherIdp = idpClass.getConstructor(String.class, X509Certificate.class).newInstance("/idp/login", cert);
    ccm.getUserTrustStore().getKeyStore().setCertificateEntry("samlIdp", (X509Certificate)call(idp, "getCertificate"));

    // the scheme, its attribute mappings, and the prototype of its users
    BAuthenticationService authn = (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
    scheme = authn.getAuthenticationScheme("SAMLScheme");
    scheme.set("idpHostURL", BString.make("http://127.0.0.1"));
    // The provider listens on a free port, which is read back from it.
    scheme.set("idpHostPort", BInteger.make((Integer)call(idp, "getPort")));
    scheme.set("idpLoginPath", BString.make("/idp/login"));
    scheme.set("idpCert", BString.make("samlIdp"));
    scheme.set("samlServerCert", BString.make("samlServer"));
    BComponent mapper = make("SAMLAttributeMapper");
    mapper.add("mail", mapping("mail", "SAMLUserProperty", "email"));
    mapper.add("displayName", mapping("displayName", "SAMLUserProperty", "fullName"));
    BComponent groups = mapping("groups", "SAMLPrototypeUserProperty", "prototypeName");
    ((BComplex)((BComplex)groups.get("userProperty")).get("info")).set("cnOnly", BBoolean.TRUE);
    mapper.add("groups", groups);
    scheme.add("mapper", mapper);

    BRole role = new BRole();
    role.setPermissions(BPermissionsMap.SUPER_USER);
    BRoleService.getService().add("samlRole", role);
    BUserPrototype prototype = new BUserPrototype();
    BUserPrototypeProperty roles = new BUserPrototypeProperty();
    roles.add("value", BString.make("samlRole"));
    prototype.add("roles", roles);
    // Users made by the scheme take the samlRole role from this prototype, and that role holds
    // super user permissions.
    BUserService.getService().getUserPrototypes().add("operators", prototype);
  }

  @AfterClass
  public static void stop()
    throws Exception
  {
    call(idp, "stop");
    call(otherIdp, "stop");
  }

  /**
   * The SSO login sends the browser to the provider with a signed request; the
   * provider's signed response logs the user in, and the station makes the user
   * from the prototype named by the group, with the mapped attributes.
   */
  @Test
  public void loginThroughProvider()
    throws Exception
  {
    call(idp, "setUser", "alice", Map.of("mail", List.of("alice@example.com"), "displayName", List.of("Alice A"),
      "groups", List.of("CN=operators,OU=groups,DC=example")));
    HttpClient c = client();
    HttpResponse<String> r = signIn(c);
    assertEquals(r.body(), "/j_security_check", location(r));
    r = get(c, "/j_security_check");
    // %7C is the encoded "|" of the station ord.
    assertEquals("/ord?station:%7Cslot:/", location(r));
    r = get(c, location(r));
    assertEquals(200, r.statusCode());
    assertTrue(r.body(), r.body().contains("Source"));

    BUser alice = BUserService.getService().getUser("alice");
    assertEquals("operators", alice.getPrototypeName());
    assertEquals("SAMLScheme", alice.getAuthenticationSchemeName());
    assertEquals("alice@example.com", alice.getEmail());
    assertEquals("Alice A", alice.getFullName());
    assertEquals("samlRole", alice.getRoles());
  }

  /**
   * A response signed by another key than the provider's certificate, and one
   * whose status is not success, are refused: back to the login with the SAML
   * failure, no user made, no session logged in.
   */
  @Test
  public void badResponsesRefused()
    throws Exception
  {
    call(otherIdp, "setUser", "mallory", Map.of("groups", List.of("operators")));
    // This points the scheme at otherIdp's port; the finally restores it so later tests reach idp.
    scheme.set("idpHostPort", BInteger.make((Integer)call(otherIdp, "getPort")));
    try
    {
      assertRefused("mallory");
    }
    finally
    {
      scheme.set("idpHostPort", BInteger.make((Integer)call(idp, "getPort")));
    }

    call(idp, "setUser", "bob", Map.of("groups", List.of("operators")));
    // This sets a status other than Success; the finally resets it for later tests.
    call(idp, "setStatus", "urn:oasis:names:tc:SAML:2.0:status:Requester");
    try
    {
      assertRefused("bob");
    }
    finally
    {
      call(idp, "setStatus", "urn:oasis:names:tc:SAML:2.0:status:Success");
    }
  }

  /**
   * A TLS client of the station (BajaSSLSocketFactory, through the certificate manager service)
   * is refused by a server whose certificate the station's trust stores do not hold, and
   * connects once the user trust store holds it.
   */
  @Test
  public void tlsClientTrustsTheStationStores()
    throws Exception
  {
    KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    X509Certificate cert = selfSigned("CN=localhost", keys);
    // The store lives in memory; the same password 'x' protects the key entry and opens it in the
    // key manager.
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(null, null);
    ks.setKeyEntry("server", keys.getPrivate(), new char[] { 'x' }, new Certificate[] { cert });
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, new char[] { 'x' });
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    try (ServerSocket ss = ctx.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress()))
    {
      // The server accepts twice: the first connection's write fails once the client refuses the
      // handshake, and the second serves the trusted client. The thread is a daemon, so a
      // connection that never comes cannot hold the JVM open.
      Thread t = new Thread(() ->
      {
        for (int i = 0; i < 2; ++i)
        {
          try (Socket c = ss.accept()) { c.getOutputStream().write(42); }
          catch (Exception e) { /* the client refused the certificate */ }
        }
      });
      t.setDaemon(true);
      t.start();
      // The certificate's subject is CN=localhost, the host this client connects to.
      try (SSLSocket s = (SSLSocket)new BajaSSLSocketFactory().createSocket("localhost", ss.getLocalPort()))
      {
        s.startHandshake();
        fail("untrusted certificate accepted");
      }
      catch (SSLException e) { /* refused */ }
      CoreCryptoManager.get(Nre.getSecurityInfoProvider()).getUserTrustStore().getKeyStore().setCertificateEntry("tlsServer", cert);
      try (SSLSocket s = (SSLSocket)new BajaSSLSocketFactory().createSocket("localhost", ss.getLocalPort()))
      {
        // 42 is the byte the server writes after the handshake.
        assertEquals(42, s.getInputStream().read());
      }
    }
  }

  /** A self-signed certificate of the subject for the keys, valid for an hour. */
  private static X509Certificate selfSigned(String subject, KeyPair keys)
    throws Exception
  {
    X500Name name = new X500Name(subject);
    // Serial 1, valid from a minute before now, so small clock differences cannot make it not yet
    // valid.
    return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
      name, BigInteger.ONE, new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000),
      name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
  }

  private static void assertRefused(String name)
    throws Exception
  {
    HttpClient c = client();
    HttpResponse<String> r = signIn(c);
    // The consumer sends a refused response back to the login with auth=fail, and the prelogin
    // page then shows the reason.
    assertEquals(r.body(), "/login?auth=fail", location(r));
    assertEquals("/prelogin?auth=fail", location(get(c, "/login?auth=fail")));
    r = get(c, "/prelogin?auth=fail");
    assertTrue(r.body(), r.body().contains("SAML login failed (The identity provider's response is not valid)"));
    assertNull(BUserService.getService().getUser(name));
    // The session is still not logged in, so the station redirects instead of serving the page.
    assertEquals(302, get(c, "/ord?station:%7Cslot:/").statusCode());
  }

  /**
   * The SSO choice at the prelogin page, the relying party's redirect to the
   * provider with a signed request, and the provider's form posted to the
   * assertion consumer: the consumer's answer.
   */
  private static HttpResponse<String> signIn(HttpClient c)
    throws Exception
  {
    HttpResponse<String> r = post(c, "/prelogin", "ssoLogin=SAMLScheme");
    assertEquals("/saml/samlrp", location(r));
    r = get(c, "/saml/samlrp");
    String idpUrl = location(r);
    // A signed redirect request carries its signature and algorithm as query parameters.
    assertTrue(idpUrl, idpUrl.startsWith("http://127.0.0.1:" + scheme.get("idpHostPort") + "/idp/login?SAMLRequest="));
    assertTrue(idpUrl, idpUrl.contains("&SigAlg=") && idpUrl.contains("&Signature="));
    r = c.send(HttpRequest.newBuilder(URI.create(idpUrl)).build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(r.body(), 200, r.statusCode());
    // "." does not match line breaks, so the action and SAMLResponse must sit on one line of the
    // provider's form; the first match is taken.
    Matcher m = Pattern.compile("action=\"([^\"]*)\".*name=\"SAMLResponse\" value=\"([^\"]*)\"").matcher(r.body());
    assertTrue(r.body(), m.find());
    assertEquals(uri("/assertionConsumerService").toString(), m.group(1));
    // The response goes back form-encoded, so "+", "/" and "=" in its value are escaped.
    return post(c, "/assertionConsumerService", "SAMLResponse=" + URLEncoder.encode(m.group(2), StandardCharsets.UTF_8));
  }

  /** A mapping of the attribute to a user property of the type (saml:<propertyType>) and tag. */
  private static BComponent mapping(String attribute, String propertyType, String tag)
  {
    BComponent mapping = make("SAMLAttributeMapping");
    mapping.set("SAMLAttributeName", BString.make(attribute));
    BComplex property = make(propertyType);
    // The tag must name a value in the range of saml:SAMLUserPropertyType.
    property.set("userPropertyType", ((BEnum)Sys.getType("saml:SAMLUserPropertyType").getInstance()).getRange().get(tag));
    mapping.set("userProperty", property);
    return mapping;
  }

  /** A new instance of a type of the saml module, which loads through its module class loader. */
  @SuppressWarnings("unchecked")
  private static <T> T make(String type)
  {
    return (T)Sys.getType("saml:" + type).getInstance();
  }

  /** Calls a public method of the stand-in, which loads through its module class loader. */
  private static Object call(Object target, String method, Object... args)
    throws Exception
  {
    // The first public method with that name and argument count wins; overloads with the same
    // count are not told apart, and getMethods gives no fixed order.
    for (java.lang.reflect.Method m : target.getClass().getMethods())
    {
      if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(target, args);
    }
    throw new NoSuchMethodException(method);
  }

  private static String location(HttpResponse<String> r)
  {
    // This is null when the response has no location header, that is, no redirect.
    return r.headers().firstValue("location").orElse(null);
  }

  private static Object idp;
  private static Object otherIdp;
  private static BComponent scheme;
}
