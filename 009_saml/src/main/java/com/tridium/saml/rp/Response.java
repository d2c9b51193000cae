package com.tridium.saml.rp;

import static com.tridium.saml.utils.SAMLConstants.*;

import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.saml.SAMLConfigurationException;
import com.tridium.saml.SAMLException;
import com.tridium.saml.SAMLResponseException;
import com.tridium.saml.authnScheme.BISamlXmlDecrypter;
import com.tridium.saml.authnScheme.BSAMLAuthenticationScheme;
import com.tridium.sys.Nre;

import java.io.StringReader;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.baja.util.Lexicon;
import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A SAML 2.0 response of the identity provider, as the assertion consumer receives it: parsed
 * from its XML, checked by {@link #checkValidity(String)}, and read for the user's name id and
 * attributes.
 */
public class Response
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Parse the response.
   *
   * @param scheme the SAML scheme of the login: the IdP certificate and the decrypter
   * @param xml the response's XML
   * @param currentURL the URL the response was sent to
   * @throws SAMLException if the XML is not a SAML response
   */
  public Response(BSAMLAuthenticationScheme scheme, String xml, String currentURL)
    throws SAMLException
  {
    this.scheme = scheme;
    this.currentURL = currentURL;
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Elements are matched below by namespace URI and local name, and the local name is null
      // without namespace awareness.
      factory.setNamespaceAware(true);
      // Refusing any DOCTYPE keeps entity declarations out of the parse.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      document = builder.parse(new InputSource(new StringReader(xml)));
    }
    catch (Exception e)
    {
      throw new SAMLResponseException(lex.get("saml.exception.parseResponse"), e);
    }
    Element root = document.getDocumentElement();
    if (!NAMESPACE_SAML_PROTOCOL.equals(root.getNamespaceURI()) || !"Response".equals(root.getLocalName()))
    {
      throw new SAMLResponseException(lex.get("saml.exception.parseResponse"));
    }
    // A reference "#id" resolves only to an attribute that the DOM knows as an ID, so this must
    // come before any signature check.
    markIds(root);
  }

////////////////////////////////////////////////////////////////
// Validity
////////////////////////////////////////////////////////////////

  /**
   * Check the response: its status is success; the response or its assertion is signed by the
   * identity provider's certificate (the scheme's {@code idpCert} in the user trust store);
   * an encrypted assertion is decrypted by the scheme's {@link BISamlXmlDecrypter}; the
   * destination is the URL the response came to; the assertion's conditions hold now; and a
   * bearer confirmation of its subject is still open for that URL.
   *
   * @param requestId the ID of the request that the response must answer, or null for any
   * @throws SAMLException if any of these fails
   */
  public void checkValidity(String requestId)
    throws SAMLException
  {
    Element root = document.getDocumentElement();
    // One instant serves every time check below.
    Instant now = Instant.now();

    // status
    Element statusCode = child(child(root, NAMESPACE_SAML_PROTOCOL, "Status"), NAMESPACE_SAML_PROTOCOL, "StatusCode");
    // A missing Status or StatusCode gives null, which fails and is reported as null.
    String status = statusCode == null ? null : statusCode.getAttribute("Value");
    if (!STATUS_SUCCESS.equals(status))
    {
      throw new SAMLResponseException(lex.getText("saml.exception.status", new Object[] { status }));
    }

    // destination and request
    if (root.hasAttribute("Destination") && !root.getAttribute("Destination").equals(currentURL))
    {
      throw new SAMLResponseException(lex.getText("saml.exception.destination", new Object[] { root.getAttribute("Destination") }));
    }
    // With requestId null, an unsolicited response passes.
    if (requestId != null && !requestId.equals(root.getAttribute("InResponseTo")))
    {
      throw new SAMLResponseException(lex.get("saml.exception.inResponseTo"));
    }

    // signature of the response, then of the (decrypted) assertion
    PublicKey idpKey = getIdpKey();
    // The response is checked before decryption replaces the document. Either signature suffices,
    // but one that is present and fails throws.
    boolean signed = checkSignature(root, idpKey);
    if (child(root, NAMESPACE_SAML_ASSERTION, "EncryptedAssertion") != null)
    {
      BISamlXmlDecrypter[] decrypters = scheme.getChildren(BISamlXmlDecrypter.class);
      if (decrypters.length == 0)
      {
        throw new SAMLConfigurationException(lex.get("saml.exception.noDecrypter"));
      }
      // Only the first decrypter is used. The root is read again and IDs marked again, because the
      // decrypted assertion's ID is not yet known to the DOM.
      document = decrypters[0].decryptAssertion(document);
      root = document.getDocumentElement();
      markIds(root);
    }
    // Fails unless exactly one plain Assertion remains, so an undecrypted or second assertion
    // stops the check.
    Element assertion = getAssertion();
    signed |= checkSignature(assertion, idpKey);
    if (!signed)
    {
      throw new SAMLResponseException(lex.get("saml.exception.notSigned"));
    }

    // conditions
    Element conditions = child(assertion, NAMESPACE_SAML_ASSERTION, "Conditions");
    if (conditions != null)
    {
      // NotBefore is inclusive and NotOnOrAfter exclusive, with no allowance for clock difference.
      if (conditions.hasAttribute("NotBefore") && now.isBefore(time(conditions.getAttribute("NotBefore"))) ||
          conditions.hasAttribute("NotOnOrAfter") && !now.isBefore(time(conditions.getAttribute("NotOnOrAfter"))))
      {
        throw new SAMLResponseException(lex.get("saml.exception.conditions"));
      }
      // the audience is this station: the issuer of its requests, the consumer URL's base
      String issuer = currentURL.substring(0, currentURL.lastIndexOf('/') + 1);
      // Every restriction needs a matching Audience. With no restriction, any audience passes.
      for (Element restriction : children(conditions, NAMESPACE_SAML_ASSERTION, "AudienceRestriction"))
      {
        boolean ours = false;
        for (Element audience : children(restriction, NAMESPACE_SAML_ASSERTION, "Audience"))
          ours |= issuer.equals(audience.getTextContent().trim());
        if (!ours) throw new SAMLResponseException(lex.get("saml.exception.conditions"));
      }
    }

    // bearer confirmation
    boolean confirmed = false;
    // A missing Subject gives no confirmations, so the check fails.
    for (Element confirmation : children(child(assertion, NAMESPACE_SAML_ASSERTION, "Subject"), NAMESPACE_SAML_ASSERTION, "SubjectConfirmation"))
    {
      if (!CONFIRMATION_BEARER.equals(confirmation.getAttribute("Method"))) continue;
      Element data = child(confirmation, NAMESPACE_SAML_ASSERTION, "SubjectConfirmationData");
      // A bearer confirmation without NotOnOrAfter is skipped, so that time is required.
      if (data == null || !data.hasAttribute("NotOnOrAfter") || !now.isBefore(time(data.getAttribute("NotOnOrAfter")))) continue;
      if (data.hasAttribute("Recipient") && !data.getAttribute("Recipient").equals(currentURL)) continue;
      if (requestId != null && !requestId.equals(data.getAttribute("InResponseTo"))) continue;
      // One open confirmation suffices.
      confirmed = true;
    }
    if (!confirmed)
    {
      throw new SAMLResponseException(lex.get("saml.exception.bearer"));
    }
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * The name id of the assertion's subject.
   *
   * @throws SAMLException if the response has no single assertion or its subject no name id
   */
  public String getNameId()
    throws SAMLException
  {
    // A missing Subject makes child() return null, which ends in the noNameId failure.
    Element nameId = child(child(getAssertion(), NAMESPACE_SAML_ASSERTION, "Subject"), NAMESPACE_SAML_ASSERTION, "NameID");
    if (nameId == null)
    {
      throw new SAMLResponseException(lex.get("saml.exception.noNameId"));
    }
    return nameId.getTextContent().trim();
  }

  /**
   * The attributes of the assertion's attribute statements: each attribute's name with its
   * values, in their order.
   *
   * @throws SAMLException if the response has no single assertion
   */
  public Map<String, List<String>> getUserAttributes()
    throws SAMLException
  {
    Map<String, List<String>> attributes = new LinkedHashMap<>();
    for (Element statement : children(getAssertion(), NAMESPACE_SAML_ASSERTION, "AttributeStatement"))
    {
      for (Element attribute : children(statement, NAMESPACE_SAML_ASSERTION, "Attribute"))
      {
        // Attributes with the same Name share one list, even across statements. An attribute
        // without a Name is keyed by "".
        List<String> values = attributes.computeIfAbsent(attribute.getAttribute("Name"), n -> new ArrayList<>());
        for (Element value : children(attribute, NAMESPACE_SAML_ASSERTION, "AttributeValue"))
        {
          values.add(value.getTextContent().trim());
        }
      }
    }
    return attributes;
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  /**
   * The single assertion of the response.
   */
  private Element getAssertion()
    throws SAMLException
  {
    List<Element> assertions = children(document.getDocumentElement(), NAMESPACE_SAML_ASSERTION, "Assertion");
    // Both zero and several assertions fail.
    if (assertions.size() != 1)
    {
      throw new SAMLResponseException(lex.get("saml.exception.assertionCount"));
    }
    return assertions.get(0);
  }

  /**
   * The public key of the identity provider's certificate: the scheme's idpCert in the user
   * trust store.
   */
  private PublicKey getIdpKey()
    throws SAMLException
  {
    Certificate cert;
    try
    {
      // Any failure of the store becomes a configuration error. An unknown alias gives null,
      // handled below.
      cert = CoreCryptoManager.get(Nre.getSecurityInfoProvider()).getUserTrustStore().getKeyStore().getCertificate(scheme.getIdpCert());
    }
    catch (Exception e)
    {
      throw new SAMLConfigurationException(lex.get("saml.exception.idpCert"), e);
    }
    if (cert == null)
    {
      throw new SAMLConfigurationException(lex.get("saml.exception.idpCert"));
    }
    return cert.getPublicKey();
  }

  /**
   * Check the enveloped signature of the element, if it has one: its one reference is to the
   * element itself and it verifies with the key.
   *
   * @return true if the element is signed, false if it has no signature
   * @throws SAMLException if the signature does not verify
   */
  private static boolean checkSignature(Element element, PublicKey key)
    throws SAMLException
  {
    // Only a Signature that is a direct child counts.
    Element signature = child(element, NAMESPACE_XML_DSIG, "Signature");
    if (signature == null) return false;
    try
    {
      DOMValidateContext context = new DOMValidateContext(key, signature);
      XMLSignature xmlSignature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
      List<?> references = xmlSignature.getSignedInfo().getReferences();
      // Exactly one reference is allowed, and it must name this element's ID. A signature over
      // another element then cannot vouch for this one. An element without ID gives "#".
      String uri = references.size() == 1 ? ((Reference)references.get(0)).getURI() : null;
      if (("#" + element.getAttribute("ID")).equals(uri) && xmlSignature.validate(context)) return true;
    }
    catch (Exception e)
    {
      throw new SAMLResponseException(lex.get("saml.exception.signature"), e);
    }
    // Reached when the reference does not match or the signature does not validate.
    throw new SAMLResponseException(lex.get("saml.exception.signature"));
  }

  /**
   * Mark the ID attributes of the response and its assertions, which signature references name.
   */
  private static void markIds(Element root)
  {
    // Only the response and its direct Assertion children are marked, which covers every element
    // checkSignature is given.
    if (root.hasAttribute("ID")) root.setIdAttribute("ID", true);
    for (Element assertion : children(root, NAMESPACE_SAML_ASSERTION, "Assertion"))
    {
      if (assertion.hasAttribute("ID")) assertion.setIdAttribute("ID", true);
    }
  }

  private static Instant time(String value)
    throws SAMLException
  {
    try
    {
      // The text must carry an offset such as Z; one without an offset fails as a parse error.
      return OffsetDateTime.parse(value).toInstant();
    }
    catch (DateTimeParseException e)
    {
      throw new SAMLResponseException(lex.get("saml.exception.parseResponse"), e);
    }
  }

  /**
   * The first child element of the name, or null (also for a null parent).
   */
  private static Element child(Element parent, String ns, String name)
  {
    List<Element> list = children(parent, ns, name);
    return list.isEmpty() ? null : list.get(0);
  }

  /**
   * The child elements of the name (none for a null parent).
   */
  private static List<Element> children(Element parent, String ns, String name)
  {
    List<Element> list = new ArrayList<>();
    // An empty result for null lets chained child() calls end in null instead of throwing.
    if (parent == null) return list;
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); ++i)
    {
      Node node = nodes.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE && ns.equals(node.getNamespaceURI()) && name.equals(node.getLocalName()))
      {
        list.add((Element)node);
      }
    }
    return list;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final Lexicon lex = Lexicon.make("saml");

  private final BSAMLAuthenticationScheme scheme;
  private final String currentURL;
  /**
   * Not final, since decryption replaces it.
   */
  private Document document;
}
