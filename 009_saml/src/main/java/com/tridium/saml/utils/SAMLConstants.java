/*
 * Holds the SAML 2.0 URNs, XML encryption, signature and metadata namespace URIs, a schema file
 * name, and the signature, subject confirmation and status identifiers as shared static strings.
 */
package com.tridium.saml.utils;

/**
 * This class contains SAML related static strings.
 */
public class SAMLConstants
{
  public static String AUTHN_CONTEXT_PASSWORD_PROTECTED_TRANSPORT = "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport";
  
  /**
   * Binding identifiers for the HTTP-POST and HTTP-Redirect SAML bindings.
   */
  public static String BINDINGS_HTTP_POST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
  public static String BINDINGS_HTTP_REDIRECT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
  
  /**
   * This name-ID format is defined under the SAML 1.1 URN, not 2.0.
   */
  public static String NAMEID_UNSPECIFIED = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
  
  public static String NAMESPACE_SAML_ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";
  public static String NAMESPACE_SAML_PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";
  public static String NAMESPACE_XML_ENC = "http://www.w3.org/2001/04/xmlenc#";
  public static String NAMESPACE_XML_DSIG = "http://www.w3.org/2000/09/xmldsig#";
  public static String NAMESPACE_METADATA = "urn:oasis:names:tc:SAML:2.0:metadata";
  
  public static String SCHEMA_SAML_2_0 = "saml-schema-protocol-2.0.xsd";
  
  /**
   * This is the XML-DSIG namespace URI with the rsa-sha1 fragment added.
   */
  public static String SIGNATURE_RSA_SHA1 = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
  
  public static String CONFIRMATION_BEARER = "urn:oasis:names:tc:SAML:2.0:cm:bearer";
  
  /**
   * Top-level SAML status code for a successful response.
   */
  public static String STATUS_SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";
}
