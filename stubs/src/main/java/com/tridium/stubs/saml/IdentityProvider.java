/*
 * Stand-in for an outside SAML 2.0 identity provider (a sign-in service of another vendor, not in
 * this tree): a small HTTP server on 127.0.0.1 that checks the signature of the station's
 * AuthnRequest (HTTP-Redirect binding) and answers, for the user it was given, with a page that
 * posts a SAMLResponse to the request's assertion consumer (HTTP-POST binding), signed with a key
 * it makes when it starts. It asks for no password and keeps no users.
 */
package com.tridium.stubs.saml;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.InflaterInputStream;
import java.util.zip.Inflater;

import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A SAML identity provider on a free port of 127.0.0.1, for one login path. Give it the user who
 * signs in ({@link #setUser}); each signed AuthnRequest at the login path is answered with a
 * signed response for that user, or with the status set by {@link #setStatus}.
 */
public class IdentityProvider
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Make the provider's key and certificate and start serving the login path.
   *
   * @param loginPath the path that takes AuthnRequests, e.g. "/idp/login"
   * @param spCertificate the station's certificate, which its requests must be signed with
   */
  public IdentityProvider(String loginPath, X509Certificate spCertificate)
    throws Exception
  {
    this.spCertificate = spCertificate;
    // Unlike an identity provider with a configured key, each instance makes a new key pair and
    // self-signed certificate, so a station has to be given getCertificate() of this very
    // instance.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    keys = generator.generateKeyPair();
    X500Name name = new X500Name("CN=Identity Provider Stand-in");
    Instant now = Instant.now();
    certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
      name, BigInteger.valueOf(now.toEpochMilli()), Date.from(now.minus(1, ChronoUnit.DAYS)), Date.from(now.plus(365, ChronoUnit.DAYS)),
      name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));

    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext(loginPath, this::login);
    server.start();
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /** The port the provider listens on. */
  public int getPort() { return server.getAddress().getPort(); }

  /** The certificate whose key signs the responses. */
  public X509Certificate getCertificate() { return certificate; }

  /** The user who signs in next: the name id and the attributes (name to values) of the assertion. */
  public void setUser(String nameId, Map<String, List<String>> attributes)
  {
    this.nameId = nameId;
    this.attributes = new LinkedHashMap<>(attributes);
  }

  /** The status code of the responses, success unless set. */
  public void setStatus(String status) { this.status = status; }

  /** Stop serving. */
  public void stop() { server.stop(0); }

////////////////////////////////////////////////////////////////
// Login
////////////////////////////////////////////////////////////////

  /**
   * An AuthnRequest of the HTTP-Redirect binding: 403 if its signature does not verify with the
   * station's certificate, else a page whose form posts the signed response.
   */
  private void login(HttpExchange exchange)
    throws IOException
  {
    try
    {
      String query = exchange.getRequestURI().getRawQuery();
      Map<String, String> raw = new LinkedHashMap<>();
      for (String pair : query == null ? new String[0] : query.split("&"))
      {
        int eq = pair.indexOf('=');
        if (eq > 0) raw.put(pair.substring(0, eq), pair.substring(eq + 1));
      }

      // the signed part is the query up to the signature, as sent
      String signed = "SAMLRequest=" + raw.get("SAMLRequest") +
        (raw.containsKey("RelayState") ? "&RelayState=" + raw.get("RelayState") : "") +
        "&SigAlg=" + raw.get("SigAlg");
      String sigAlg = decode(raw.get("SigAlg"));
      Signature verifier = Signature.getInstance(sigAlg.endsWith("rsa-sha256") ? "SHA256withRSA" : "SHA1withRSA");
      verifier.initVerify(spCertificate.getPublicKey());
      verifier.update(signed.getBytes(StandardCharsets.UTF_8));
      if (!verifier.verify(Base64.getDecoder().decode(decode(raw.get("Signature")))))
      {
        answer(exchange, 403, "The request's signature does not verify");
        return;
      }

      byte[] deflated = Base64.getDecoder().decode(decode(raw.get("SAMLRequest")));
      ByteArrayOutputStream xml = new ByteArrayOutputStream();
      try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(deflated), new Inflater(true)))
      {
        in.transferTo(xml);
      }
      Element request = parse(xml.toByteArray()).getDocumentElement();
      String acs = request.getAttribute("AssertionConsumerServiceURL");
      String response = Base64.getEncoder().encodeToString(response(request.getAttribute("ID"), acs,
        request.getElementsByTagNameNS(ASSERTION, "Issuer").item(0).getTextContent()).getBytes(StandardCharsets.UTF_8));
      // RelayState is read only to check the signature and is not posted back, unlike the SAML
      // HTTP-POST binding, which returns any RelayState it received along with the response.
      answer(exchange, 200,
        "<html><body onload=\"document.forms[0].submit()\">" +
        "<form method=\"post\" action=\"" + acs + "\">" +
        "<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + response + "\"/>" +
        "</form></body></html>");
    }
    catch (Exception e)
    {
      answer(exchange, 400, "Bad request: " + e);
    }
  }

  /**
   * The response to the request, with one assertion for the user, signed whole.
   */
  private String response(String requestId, String acs, String audience)
    throws Exception
  {
    Instant now = Instant.now();
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element response = doc.createElementNS(PROTOCOL, "samlp:Response");
    // declared as attributes too: the signature's canonical form takes the declarations from them
    response.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:samlp", PROTOCOL);
    response.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:saml", ASSERTION);
    String id = "_" + UUID.randomUUID();
    response.setAttribute("ID", id);
    response.setAttribute("Version", "2.0");
    response.setAttribute("IssueInstant", now.toString());
    response.setAttribute("Destination", acs);
    response.setAttribute("InResponseTo", requestId);
    doc.appendChild(response);
    add(response, ASSERTION, "saml:Issuer").setTextContent(ISSUER);
    Element status = add(response, PROTOCOL, "samlp:Status");
    add(status, PROTOCOL, "samlp:StatusCode").setAttribute("Value", this.status);

    Element assertion = add(response, ASSERTION, "saml:Assertion");
    assertion.setAttribute("ID", "_" + UUID.randomUUID());
    assertion.setAttribute("Version", "2.0");
    assertion.setAttribute("IssueInstant", now.toString());
    add(assertion, ASSERTION, "saml:Issuer").setTextContent(ISSUER);
    Element subject = add(assertion, ASSERTION, "saml:Subject");
    add(subject, ASSERTION, "saml:NameID").setTextContent(nameId);
    Element confirmation = add(subject, ASSERTION, "saml:SubjectConfirmation");
    confirmation.setAttribute("Method", "urn:oasis:names:tc:SAML:2.0:cm:bearer");
    Element data = add(confirmation, ASSERTION, "saml:SubjectConfirmationData");
    data.setAttribute("InResponseTo", requestId);
    data.setAttribute("Recipient", acs);
    data.setAttribute("NotOnOrAfter", now.plus(5, ChronoUnit.MINUTES).toString());
    Element conditions = add(assertion, ASSERTION, "saml:Conditions");
    conditions.setAttribute("NotBefore", now.minus(1, ChronoUnit.MINUTES).toString());
    conditions.setAttribute("NotOnOrAfter", now.plus(5, ChronoUnit.MINUTES).toString());
    add(add(conditions, ASSERTION, "saml:AudienceRestriction"), ASSERTION, "saml:Audience").setTextContent(audience);
    Element authn = add(assertion, ASSERTION, "saml:AuthnStatement");
    authn.setAttribute("AuthnInstant", now.toString());
    add(add(authn, ASSERTION, "saml:AuthnContext"), ASSERTION, "saml:AuthnContextClassRef")
      .setTextContent("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
    Element statement = add(assertion, ASSERTION, "saml:AttributeStatement");
    for (Map.Entry<String, List<String>> e : attributes.entrySet())
    {
      Element attribute = add(statement, ASSERTION, "saml:Attribute");
      attribute.setAttribute("Name", e.getKey());
      for (String value : e.getValue()) add(attribute, ASSERTION, "saml:AttributeValue").setTextContent(value);
    }

    // enveloped signature of the whole response, after its issuer
    response.setIdAttribute("ID", true);
    XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
    Reference reference = factory.newReference("#" + id, factory.newDigestMethod(DigestMethod.SHA256, null),
      List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec)null),
              factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec)null)), null, null);
    SignedInfo signedInfo = factory.newSignedInfo(
      factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec)null),
      factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(reference));
    KeyInfoFactory keyInfos = factory.getKeyInfoFactory();
    KeyInfo keyInfo = keyInfos.newKeyInfo(List.of(keyInfos.newX509Data(List.of(certificate))));
    factory.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(keys.getPrivate(), response, status));

    StringWriter out = new StringWriter();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
    return out.toString();
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  private static Element add(Element parent, String ns, String name)
  {
    Element e = parent.getOwnerDocument().createElementNS(ns, name);
    parent.appendChild(e);
    return e;
  }

  private static Document parse(byte[] xml)
    throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
  }

  private static String decode(String s)
  {
    return URLDecoder.decode(s, StandardCharsets.UTF_8);
  }

  private static void answer(HttpExchange exchange, int code, String body)
    throws IOException
  {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(bytes);
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final String PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";
  private static final String ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";
  private static final String ISSUER = "urn:stand-in:idp";

  private final X509Certificate spCertificate;
  private final KeyPair keys;
  private final X509Certificate certificate;
  private final HttpServer server;
  private volatile String nameId = "";
  private volatile Map<String, List<String>> attributes = new LinkedHashMap<>();
  private volatile String status = "urn:oasis:names:tc:SAML:2.0:status:Success";
}
