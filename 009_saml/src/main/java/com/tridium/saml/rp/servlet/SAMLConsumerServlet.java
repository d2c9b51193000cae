package com.tridium.saml.rp.servlet;

import com.tridium.authn.LoginFailureCause;
import com.tridium.saml.SAMLConfigurationException;
import com.tridium.saml.SAMLException;
import com.tridium.saml.SAMLResponseException;
import com.tridium.saml.attributes.BSAMLAttributeMapping;
import com.tridium.saml.attributes.BSAMLUserProperty;
import com.tridium.saml.attributes.BSAMLUserPropertyType;
import com.tridium.saml.authnScheme.BSAMLAuthenticationScheme;
import com.tridium.saml.rp.Response;
import com.tridium.saml.utils.SAMLUtils;
import com.tridium.util.EscUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.baja.authn.BSSOAuthenticationScheme;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserPrototype;
import javax.baja.user.BUserPrototypes;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;
import javax.baja.web.servlets.UnauthenticatedServlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SAMLConsumerServlet handles the SAML responses coming back from the IdP (identity provider).
 */
public class SAMLConsumerServlet extends UnauthenticatedServlet {
  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    try {
      String rawSAMLResponse = getSAMLResponseFromParameter(request);
      if (SAMLUtils.isLoggable(Level.FINEST)) {
        SAMLUtils.log(Level.FINEST, "rawSAMLResponse:\n" + rawSAMLResponse);
      }
      String samlXMLResponse = processRawSAMLResponse(rawSAMLResponse, false, false);
      if (SAMLUtils.isLoggable(Level.FINEST)) {
        SAMLUtils.log(Level.FINEST, "samlXMLResponse:\n" + samlXMLResponse);
      }
      processSAMLResponse(request, samlXMLResponse);
      response.sendRedirect("/j_security_check");
    } catch (SAMLException e) {
      SAMLUtils.log(Level.WARNING, e.getMessage(), e);
      request.getSession().setAttribute("loginFailureCause", LoginFailureCause.SSO_FAILURE);
      request.getSession().setAttribute("loginFailureInfo",
          String.format("SAML login failed (%s)", e.getGenericErrorMessage()));
      response.sendRedirect("/login?auth=fail");
    } catch (Exception e) {
      SAMLUtils.log(Level.WARNING, e.getMessage(), e);
      request.getSession().setAttribute("loginFailureCause", LoginFailureCause.SSO_FAILURE);
      response.sendRedirect("/login?auth=fail");
    }
  }

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    try {
      String rawSAMLResponse = getSAMLResponseFromQuery(request);
      String samlXMLResponse = processRawSAMLResponse(rawSAMLResponse, true, true);
      processSAMLResponse(request, samlXMLResponse);
      response.sendRedirect("/j_security_check");
    } catch (SAMLException e) {
      SAMLUtils.log(Level.WARNING, e.getMessage(), e);
      request.getSession().setAttribute("loginFailureCause", LoginFailureCause.SSO_FAILURE);
      request.getSession().setAttribute("loginFailureInfo",
          String.format("SAML login failed (%s)", e.getGenericErrorMessage()));
      response.sendRedirect("/login?auth=fail");
    } catch (Exception e) {
      SAMLUtils.log(Level.WARNING, e.getMessage(), e);
      request.getSession().setAttribute("loginFailureCause", LoginFailureCause.SSO_FAILURE);
      response.sendRedirect("/login?auth=fail");
    }

  }

  /**
   * Helper method that gets the SAMLResponse query parameter from the query string
   *
   * @param request the HTTP servlet request
   * @return A string containing the SAMLResponse query parameter
   * @throws SAMLException if the SAMLResponse is not found
   */
  private String getSAMLResponseFromQuery(HttpServletRequest request)
      throws SAMLException {
    String query = request.getQueryString();
    if (query == null) {
      throw new SAMLResponseException(
          Lexicon.make("saml").get("saml.exception.noResponseInQuery"));
    }
    String[] queries = query.split("&");
    for (String queryItem : queries) {
      String[] queryPieces = queryItem.split("=");
      if (SAML_RESPONSE_NAME.equals(queryPieces[0])) {
        return queryPieces[1];
      }
    }
    throw new SAMLResponseException(
        Lexicon.make("saml").get("saml.exception.noResponseInQuery"));
  }

  /**
   * helper method for getting the base64 encoded SAMLResponse as a String from the request parameter
   *
   * @param request the servlet request
   * @return A String containing the base64 encoded response
   * @throws SAMLResponseException if the SAMLResponse parameter is not found in the request
   */
  private String getSAMLResponseFromParameter(HttpServletRequest request)
      throws SAMLException {
    String parameter = request.getParameter(SAML_RESPONSE_NAME);
    if (parameter == null) {
      throw new SAMLResponseException(
          Lexicon.make("saml").get("saml.exception.noResponseInParam"));
    }
    return parameter;
  }

  /**
   * helper to decode and optionally URL decode and inflate the base64 encoded (DEFLATE + UTF8) SAML Response.
   *
   * @return a String containing the authorization response returned by the IdP
   * @throws SAMLException if the base64 string cannot be decoded or inflated
   */
  private String processRawSAMLResponse(
      final String rawResponse, final boolean inflate, final boolean urlDecode) throws SAMLException {
    try {
      String urlDecodedResponse = urlDecode ? URLDecoder.decode(rawResponse, "UTF-8") : rawResponse;
      urlDecodedResponse = urlDecodedResponse.replaceAll("\\r|\\n", "");
      Base64.Decoder decoder = Base64.getDecoder();
      byte[] decodedBytes = decoder.decode(urlDecodedResponse);
      if (inflate) {
        Inflater inflater = new Inflater(true);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decodedBytes);
        InflaterInputStream inflaterInputStream = new InflaterInputStream(byteArrayInputStream, inflater);
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inflaterInputStream);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int numBytesRead;
        while ((numBytesRead = bufferedInputStream.read(buffer, 0, 1024)) != -1) {
          byteArrayOutputStream.write(buffer, 0, numBytesRead);
          if (byteArrayOutputStream.size() > MAX_INFLATED_RESPONSE_SIZE) {
            throw new IOException("Inflated SAMLResponse exceeds " + MAX_INFLATED_RESPONSE_SIZE + " bytes");
          }
        }
        decodedBytes = byteArrayOutputStream.toByteArray();
      }
      return new String(decodedBytes, "UTF-8");
    } catch (IOException e) {
      Lexicon lex = Lexicon.make("saml");
      throw new SAMLException(lex.get("saml.exception.decodeResponse"), e);
    }
  }

  /**
   * Helper method that does most of the work to authenticate the user returned by the IdP.
   *
   * @param request         the HTTP servlet request
   * @param samlXMLResponse the decoded SAML Response String
   * @throws SAMLException If there is no SAML scheme in the session, if the response is not valid
   *                       or if the user cannot be prepared.
   */
  private void processSAMLResponse(HttpServletRequest request, String samlXMLResponse)
      throws SAMLException, IllegalStateException {
    BSSOAuthenticationScheme ssoScheme =
        (BSSOAuthenticationScheme) request.getSession().getAttribute("ssoScheme");

    if ((ssoScheme != null) && (ssoScheme instanceof BSAMLAuthenticationScheme)) {
      Response samlResponse =
          new Response((BSAMLAuthenticationScheme) ssoScheme, samlXMLResponse, request.getRequestURL().toString());
      samlResponse.checkValidity(null);
      String username = prepareUser((BSAMLAuthenticationScheme) ssoScheme, samlResponse);
      SAMLAuthenticationInfo authenticationInfo = new SAMLAuthenticationInfo(username);
      AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
        request.getSession().setAttribute("saml.authnInfo", authenticationInfo);
        return null;
      });
    } else {
      throw new SAMLException(
          Lexicon.make("saml").get("saml.exception.noSSOScheme"));
    }
  }

  /**
   * This method connects the SAML data with the user service. It maps the SAML attributes to
   * Niagara user properties, then creates or updates the user from the selected user prototype.
   *
   * @return the username of the prepared user
   */
  private String prepareUser(BSAMLAuthenticationScheme samlScheme, Response samlResponse)
      throws SAMLException {
    Map<String, List<String>> rawUserAttributes = samlResponse.getUserAttributes();
    Map<String, BValue> userAttributes = prepareAttributes(rawUserAttributes, samlScheme);
    String username = userAttributes.getOrDefault("username", BString.make(samlResponse.getNameId())).toString();

    // Attempt to retrieve an existing user based on the username
    BUserService userService = (BUserService) Sys.getService(BUserService.TYPE);
    BUser user = userService.getUser(username);
    boolean addUser = false;
    if (user == null) {
      user = new BUser();
      addUser = true;
    }
    user.setAuthenticator(samlScheme.getDefaultAuthenticator());

    // Get the prototype from the attributes.
    BUserPrototypes userPrototypes = userService.getUserPrototypes();
    BString prototypeName = (BString) userAttributes.get("prototypeName");
    BValue proto = userPrototypes.get(SlotPath.escape(prototypeName.getString()));
    if (!(proto instanceof BUserPrototype)) {
      throw new SAMLConfigurationException(
          Lexicon.make("saml").get("saml.exception.badPrototype"));
    }
    BUserPrototype prototype = (BUserPrototype) proto;
    prototype.updateUserFromPrototype(user, userAttributes,
        !prototypeName.getString().equals(user.getPrototypeName()));
    user.setFlags(BUser.authenticationSchemeName,
        user.getFlags(BUser.authenticationSchemeName) | Flags.READONLY);
    user.setFlags(BUser.prototypeName,
        user.getFlags(BUser.prototypeName) | Flags.READONLY);
    if (addUser) {
      userService.add(EscUtil.slot.escape(username), user);
    }
    return username;
  }

  private Map<String, BValue> prepareAttributes(Map<String, List<String>> rawUserAttributes, BSAMLAuthenticationScheme samlScheme) {
    Map<String, BValue> userAttributes = new HashMap<>();
    Set<Integer> propertyTypes = new HashSet<>(types);
    Set<BSAMLAttributeMapping> mappings = samlScheme.getAttributeMappings();

    for (BSAMLAttributeMapping mapping : mappings) {
      BSAMLUserProperty userProperty = mapping.getUserProperty();
      BSAMLUserPropertyType mappingType = userProperty.getUserPropertyType();
      int mappingTypeOrdinal = mappingType.getOrdinal();
      if (!types.contains(mappingTypeOrdinal)) {
        SAMLUtils.log.log(
            Level.FINE,
            Lexicon.make("saml").getText(
                "saml.exception.duplicateAttribute", new String[] {mappingType.getTag(), mapping.getSAMLAttributeName()}));
        continue;
      }

      List<String> attributeValues = rawUserAttributes.get(mapping.getSAMLAttributeName());
      if (attributeValues != null) {
        try {
          userAttributes.put(mappingType.getTag(), userProperty.makeBValueFromAttribute(attributeValues));
          SAMLUtils.log(Level.FINER, () -> String.format("Processed Niagara attribute <%s> with value <%s>",
              mappingType.getTag(), userAttributes.get(mappingType.getTag())));
          propertyTypes.remove(mappingTypeOrdinal);
        } catch (SAMLException e) {
          SAMLUtils.log(Level.FINE, Lexicon.make("saml").getText(
              "saml.exception.cannotParseAttribute", new String[] {mapping.getSAMLAttributeName()}), e);
        }
      }
    }
    for (int typeOrdinal : propertyTypes) {
      BSAMLUserPropertyType propertyType = BSAMLUserPropertyType.make(typeOrdinal);
      List<String> attributeValues = rawUserAttributes.get(propertyType.getTag());
      if (attributeValues != null) {
        try {
          BSAMLUserProperty property = BSAMLUserPropertyType.generateSAMLUserProperty(propertyType);
          userAttributes.put(propertyType.getTag(), property.makeBValueFromAttribute(attributeValues));
          SAMLUtils.log(Level.FINER, () -> String.format("Processed Niagara attribute <%s> with value <%s>",
              propertyType.getTag(), userAttributes.get(propertyType.getTag())));
        } catch (SAMLException e) {
          SAMLUtils.log(Level.FINE, Lexicon.make("saml").getText(
              "saml.exception.cannotParseAttribute", new String[] {propertyType.getTag()}), e);
        }
      }
    }

    // Add the prototype name attribute
    if (userAttributes.get("prototypeName") == null) {
      userAttributes.put("prototypeName", BString.make(
          BUserService.getService().getUserPrototypes().getAlternateDefaultPrototype()));
    }

    userAttributes.put("authenticationSchemeName", BString.make(samlScheme.getName()));
    return userAttributes;
  }

  /**
   * the name of the SAMLResponse parameter as specified
   * in the Saml:bindings: HTTP Redirect / POST specifications
   */
  private static final String SAML_RESPONSE_NAME = "SAMLResponse";

  /**
   * the largest a deflated SAMLResponse of the HTTP Redirect binding may inflate to
   */
  private static final int MAX_INFLATED_RESPONSE_SIZE = 1024 * 1024;

  private static final long serialVersionUID = 6507261819415400352L;

  private static final Set<Integer> types = Collections.unmodifiableSet(Arrays.stream(
      BSAMLUserPropertyType.DEFAULT.getRange().getOrdinals()).boxed().collect(Collectors.toSet()));
}
