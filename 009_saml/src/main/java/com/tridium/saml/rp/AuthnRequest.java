/*
 * Builds a SAML 2.0 AuthnRequest as an XML string. The constructor fixes a random ID and a UTC
 * issue time once, so repeated getRequest calls on one instance reuse both and differ only in the
 * destination passed in. getRequest streams the elements with StAX into an in-memory buffer,
 * taking the assertion consumer and issuer URLs from the servlet request kept at construction. Any
 * XMLStreamException is rethrown as SAMLException with a localized message.
 */
package com.tridium.saml.rp;

import static com.tridium.saml.utils.SAMLConstants.*;

import com.tridium.saml.SAMLException;
import com.tridium.saml.utils.SAMLUtils;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import javax.baja.util.Lexicon;
import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * This class generates an AuthnRequest based on what the user has defined.
 * 
 */
public class AuthnRequest
{
  /**
   * Written with a "_" prefix because an XML ID cannot start with a digit, which a UUID string
   * may.
   */
  private final UUID id;
  private final String issueInstant;
  private final HttpServletRequest request;
  
  public AuthnRequest(final HttpServletRequest request)
  {
    this.request = request;
    this.id = UUID.randomUUID();
    
    // The literal 'Z' is correct only because the next line sets the zone to UTC; without it,
    // local time would be labelled as UTC.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    
    this.issueInstant = format.format(new Date());
  }
  
  public String getRequest(String samlURL) 
    throws SAMLException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    
    try
    {
      XMLOutputFactory factory = XMLOutputFactory.newInstance();
      XMLStreamWriter writer = factory.createXMLStreamWriter(baos);
      
      // AuthnRequest holds Issuer, NameIDPolicy and RequestedAuthnContext. Each writeEndElement
      // closes the most recently opened element, so the starts and ends must stay paired in this
      // order.
      writer.writeStartElement("samlp", "AuthnRequest", NAMESPACE_SAML_PROTOCOL);
      writer.writeNamespace("samlp", NAMESPACE_SAML_PROTOCOL);
      writer.writeNamespace("saml", NAMESPACE_SAML_ASSERTION);
      writer.writeAttribute("ID", "_" + id.toString());
      writer.writeAttribute("Version", "2.0");
      writer.writeAttribute("IssueInstant", issueInstant);
      writer.writeAttribute("Destination", samlURL);
      writer.writeAttribute("ProtocolBinding", BINDINGS_HTTP_POST);
      writer.writeAttribute("AssertionConsumerServiceURL", SAMLUtils.getAssertionConsumerURL(request));
      
      writer.writeStartElement("saml", "Issuer", NAMESPACE_SAML_ASSERTION);
      writer.writeNamespace("saml", NAMESPACE_SAML_ASSERTION);
      writer.writeCharacters(SAMLUtils.getIssuerURL(request));
      writer.writeEndElement();
        
      writer.writeStartElement("samlp", "NameIDPolicy", NAMESPACE_SAML_PROTOCOL);
      writer.writeAttribute("Format", NAMEID_UNSPECIFIED);
      writer.writeAttribute("AllowCreate", "true");
      writer.writeEndElement();
      
      writer.writeStartElement("samlp", "RequestedAuthnContext", NAMESPACE_SAML_PROTOCOL);
      writer.writeAttribute("Comparison", "exact");
      writer.writeStartElement("saml", "AuthnContextClassRef", NAMESPACE_SAML_ASSERTION);
      writer.writeNamespace("saml", NAMESPACE_SAML_ASSERTION);
      writer.writeCharacters(AUTHN_CONTEXT_PASSWORD_PROTECTED_TRANSPORT);
      writer.writeEndElement();
      
      // Closes RequestedAuthnContext; the next call closes the root AuthnRequest.
      writer.writeEndElement();
      
      writer.writeEndElement();
      // Flush before reading the buffer so that all written output is in baos. No XML declaration
      // is emitted, since writeStartDocument is never called.
      writer.flush();
      
      String result = baos.toString();
      return result;
    }
    catch (XMLStreamException e)
    {
      // The message text is looked up by key in the saml lexicon.
      Lexicon lex = Lexicon.make("saml");
      throw new SAMLException(lex.get("saml.exception.getXMLrequest"));
    }
  }
}
