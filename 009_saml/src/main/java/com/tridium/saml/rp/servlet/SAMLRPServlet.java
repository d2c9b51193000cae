/*
 * Starts a SAML login by redirecting the browser to the IdP with an AuthnRequest encoded for the
 * HTTP Redirect binding. doGet calls processLoginRequest, which reads the "ssoScheme" and
 * "saml.authnInfo" session attributes, builds the IdP URL and request XML, encodes the XML with
 * encodeRequestXML and signs the query with signEntity. SAMLConsumerServlet later stores
 * "saml.authnInfo" once the IdP's response validates. Any SAMLException becomes an SSO failure
 * recorded in the session and a redirect to the login page.
 */
package com.tridium.saml.rp.servlet;

import com.tridium.authn.LoginFailureCause;
import com.tridium.saml.SAMLConfigurationException;
import com.tridium.saml.SAMLException;
import com.tridium.saml.authnScheme.BSAMLAuthenticationScheme;
import com.tridium.saml.rp.AuthnRequest;
import com.tridium.saml.utils.SAMLConstants;
import com.tridium.saml.utils.SAMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.baja.authn.BSSOAuthenticationScheme;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.crypto.ICryptoManager;
import javax.baja.util.Lexicon;
import javax.baja.web.servlets.UnauthenticatedServlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * SAMLRPServlet (SAML Relying Party Servlet) handles SAML login requests by redirecting
 * the user to the IdP with a signed AuthnRequest.
 */
public class SAMLRPServlet extends UnauthenticatedServlet {
  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    // Only SAMLException is handled here; IOException and the RuntimeException thrown by
    // encodeRequestXML propagate to the container.
    try {
      processLoginRequest(request, response);
    } catch (SAMLException e) {
      SAMLUtils.log(Level.WARNING, e.getGenericErrorMessage(), e);
      // The failure cause and a readable message are stored in the session before the redirect to
      // /login?auth=fail.
      request.getSession().setAttribute("loginFailureCause", LoginFailureCause.SSO_FAILURE);
      request.getSession().setAttribute("loginFailureInfo",
          String.format("SAML login failed (%s)", e.getGenericErrorMessage()));
      response.sendRedirect("/login?auth=fail");
    }
  }


  private void processLoginRequest(HttpServletRequest request, HttpServletResponse response)
      throws IOException, SAMLException {
    // Passing true creates a session if none exists, so the attribute lookups below always have a
    // session to read.
    HttpSession session = request.getSession(true);
    SAMLAuthenticationInfo authenticationInfo = (SAMLAuthenticationInfo) session.getAttribute("saml.authnInfo");
    // A stored SAMLAuthenticationInfo means this session already completed a SAML login, so the
    // IdP round trip is skipped.
    if (authenticationInfo != null) {
      response.sendRedirect("/ord");
      return;
    }
    BSSOAuthenticationScheme ssoScheme =
        (BSSOAuthenticationScheme) session.getAttribute("ssoScheme");

    // A missing scheme, or one that is not a SAML scheme, ends in the noSSOScheme exception in the
    // else branch.
    if ((ssoScheme != null) && (ssoScheme instanceof BSAMLAuthenticationScheme)) {
      BSAMLAuthenticationScheme samlScheme = (BSAMLAuthenticationScheme) ssoScheme;

      // Host URL, port and login path are joined as host:portpath with no separator between port
      // and path.
      String samlURL = String.format(
          "%s:%s%s", samlScheme.getIdpHostURL(),
              samlScheme.getIdpHostPort(),
              samlScheme.getIdpLoginPath());

      if (SAMLUtils.isLoggable(Level.FINEST)) {
        SAMLUtils.log(Level.FINEST, "generated IdP URL = " + samlURL);
      }

      try {
        // The URL is built only to validate it; a malformed value becomes a configuration error
        // that names the URL.
        new URL(samlURL);
      } catch (MalformedURLException e) {
        throw new SAMLConfigurationException(Lexicon.make("saml").getText(
            "saml.exception.invalidURL", new Object[] {samlURL}), e);
      }

      /*
      generate the AuthnRequest object from the servlet request
       */
      AuthnRequest authnRequest =
          new AuthnRequest(request);

      String authnRequestXML = authnRequest.getRequest(samlURL);
      if (SAMLUtils.isLoggable(Level.FINEST)) {
        SAMLUtils.log(Level.FINEST, "authnRequestXML:\n" + authnRequestXML);
      }
      String encodedAuthnRequest = encodeRequestXML(authnRequestXML);
      // The signed text is exactly "SAMLRequest=...&SigAlg=..." in this order, with already
      // URL-encoded values; the Signature parameter is appended afterwards and is not itself
      // signed.
      String authnRequestQuery = "SAMLRequest=" + encodedAuthnRequest;

      // shouldSignRequest returns true, so this branch runs on every request.
      if (shouldSignRequest()) {
        authnRequestQuery +=
            "&SigAlg=" + URLEncoder.encode(SAMLConstants.SIGNATURE_RSA_SHA1,
                "UTF-8");
        byte[] authnRequestQuerySignature = signEntity(authnRequestQuery, samlScheme);
        String encodedSignature = URLEncoder.encode(Base64.getEncoder().encodeToString(authnRequestQuerySignature),
            "UTF-8");
        authnRequestQuery += "&Signature=" + encodedSignature;
      }

      String fullURL = String.format("%s?%s", samlURL, authnRequestQuery);
      response.sendRedirect(fullURL);
    } else {
      throw new SAMLException(
          Lexicon.make("saml").get("saml.exception.noSSOScheme"));
    }
  }

  /**
   * Helper method that deflates, base64 encodes and URL encodes the AuthnRequest XML.
   *
   * @return A String containing the encoded authorization request
   */
  private String encodeRequestXML(String authnRequestXML) {
    final Base64.Encoder base64Encoder = Base64.getEncoder();
    try {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      // Passing true for nowrap gives raw DEFLATE without the zlib header, matching the
      // Inflater(true) in SAMLConsumerServlet.
      Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
      DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(byteArrayOutputStream, deflater);
      deflaterOutputStream.write(authnRequestXML.getBytes());
      // Closing the deflater stream finishes compression; reading the buffer before this would
      // miss the final compressed bytes.
      deflaterOutputStream.close();
      byteArrayOutputStream.close();
      String deflatedRequest = new String(base64Encoder.encode(byteArrayOutputStream.toByteArray())).trim();
      // URL encoding is needed because base64 output can contain '+', '/' and '=', which are
      // reserved in a query string.
      return URLEncoder.encode(deflatedRequest, "UTF-8");
    } catch (IOException e) {
      // Should never happen
      throw new RuntimeException(e);
    }
  }

  private byte[] signEntity(String entity, BSAMLAuthenticationScheme samlScheme)
      throws SAMLException {
    PrivateKey privateKey;
    try {
      ICryptoManager cryptoManager = CertManagerFactory.getInstance();
      // The private key is looked up by the alias returned by getSamlServerCert, with a null
      // password; any lookup error becomes the serverCert exception.
      privateKey = (PrivateKey) cryptoManager.getKeyStore().getKey(
          samlScheme.getSamlServerCert(), null);
    } catch (Exception e) {
      Lexicon lex = Lexicon.make("saml");
      throw new SAMLException(lex.get("saml.exception.serverCert"), e);
    }
    try {
      // SHA1withRSA must match the SIGNATURE_RSA_SHA1 algorithm announced in the SigAlg parameter.
      Signature signature = Signature.getInstance("SHA1withRSA");
      signature.initSign(privateKey);
      signature.update(entity.getBytes());
      return signature.sign();
    } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
      Lexicon lex = Lexicon.make("saml");
      throw new SAMLException(lex.get("saml.exception.signAuthnRequest"), e);
    }
  }

  private boolean shouldSignRequest() {
    return true;
  }

  private static final long serialVersionUID = 3639828667959424008L;
  /**
   * Same key as the "saml.authnInfo" session attribute read in processLoginRequest and written by
   * SAMLConsumerServlet.
   */
  public static final String SAML_AUTHN_INFO_ATTR = "saml.authnInfo";
}
