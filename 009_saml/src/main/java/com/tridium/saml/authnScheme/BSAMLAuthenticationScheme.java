package com.tridium.saml.authnScheme;

import com.tridium.authn.NiagaraLoginConfiguration;
import com.tridium.saml.attributes.BSAMLAttributeMapper;
import com.tridium.saml.attributes.BSAMLAttributeMapping;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.baja.authn.BSSOAuthenticationScheme;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BAbstractAuthenticator;
import javax.baja.security.BBlankAuthenticator;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * This is the authentication scheme for SAML 2.0 Federation SSO.
 */
@NiagaraType
@NiagaraProperties({
  // These annotations drive the generated slot definitions below; defaults and facets must be kept
  // in step with newProperty calls.
  @NiagaraProperty(
      name = "idpHostURL",
      type = "String",
      defaultValue = "https://idp.domain.com",
      facets = {
          @Facet(
              name = "BFacets.FIELD_EDITOR",
              value = "BString.make(\"workbench:HTTPHostnameFE\")"
          )
      }
  ),
  @NiagaraProperty(
      name = "idpHostPort",
      type = "int",
      defaultValue = "443",
      facets = {
          @Facet(
              name = "BFacets.MIN",
              value = "1"
          ),
          @Facet(
              name = "BFacets.MAX",
              value = "65535"
          ),
          @Facet(
              name = "BFacets.RADIX",
              value = "10"
          )
      }
  ),
  @NiagaraProperty(
      name = "idpLoginPath",
      type = "String",
      defaultValue = "/path/to/login"
  ),
  @NiagaraProperty(
      name = "idpCert",
      type = "String",
      defaultValue = "",
      facets = {
          @Facet(
              name = "BFacets.FIELD_EDITOR",
              value = "BString.make(\"workbench:UserTrustCertificateAliasFE\")"
          )
      }
  ),
  @NiagaraProperty(
      name = "samlServerCert",
      type = "String",
      defaultValue = "",
      facets = {
          @Facet(
              name = "BFacets.FIELD_EDITOR",
              value = "BString.make(\"workbench:CertificateAliasFE\")"
          )
      }
  )
})
public final class BSAMLAuthenticationScheme extends BSSOAuthenticationScheme {
  //region Properties
  /*
 The URL for the Identity Provider's host.
 */
  public static final Property idpHostURL = newProperty(0, "https://idp.domain.com", BFacets.make("fieldEditor", BString.make("workbench:HTTPHostnameFE")));

  //region Property "idpHostURL"

  /**
   * Get the {@code idpHostURL} property.
   * The URL for the Identity Provider's host.
   *
   * @see #idpHostURL
   */
  public String getIdpHostURL()
  {
    return getString(idpHostURL);
  }

  /**
   * Set the {@code idpHostURL} property.
   * The URL for the Identity Provider's host.
   *
   * @see #idpHostURL
   */
  public void setIdpHostURL(String v)
  {
    setString(idpHostURL, v, null);
  }

  //endregion Property "idpHostURL"
  /*
 The host port for the Identity Provider.
 */
  public static final Property idpHostPort = newProperty(0, 443, BFacets.make(BFacets.make(BFacets.make("min", 1), BFacets.make("max", 65535)), BFacets.make("radix", 10)));

  //region Property "idpHostPort"

  /**
   * Get the {@code idpHostPort} property.
   * The host port for the Identity Provider.
   *
   * @see #idpHostPort
   */
  public int getIdpHostPort()
  {
    return getInt(idpHostPort);
  }

  /**
   * Set the {@code idpHostPort} property.
   * The host port for the Identity Provider.
   *
   * @see #idpHostPort
   */
  public void setIdpHostPort(int v)
  {
    setInt(idpHostPort, v, null);
  }

  //endregion Property "idpHostPort"
  /*
 The path on the Identity Provider to receive the AuthenticationRequest.
 */
  public static final Property idpLoginPath = newProperty(0, "/path/to/login", null);

  //region Property "idpLoginPath"

  /**
   * Get the {@code idpLoginPath} property.
   * The path on the Identity Provider to receive the AuthenticationRequest.
   *
   * @see #idpLoginPath
   */
  public String getIdpLoginPath()
  {
    return getString(idpLoginPath);
  }

  /**
   * Set the {@code idpLoginPath} property.
   * The path on the Identity Provider to receive the AuthenticationRequest.
   *
   * @see #idpLoginPath
   */
  public void setIdpLoginPath(String v)
  {
    setString(idpLoginPath, v, null);
  }

  //endregion Property "idpLoginPath"
  /*
 The certificate used by the Identity Provider for signing the SAML response.
 */
  public static final Property idpCert = newProperty(0, "", BFacets.make("fieldEditor", BString.make("workbench:UserTrustCertificateAliasFE")));

  //region Property "idpCert"

  /**
   * Get the {@code idpCert} property.
   * The certificate used by the Identity Provider for signing the SAML response.
   *
   * @see #idpCert
   */
  public String getIdpCert()
  {
    return getString(idpCert);
  }

  /**
   * Set the {@code idpCert} property.
   * The certificate used by the Identity Provider for signing the SAML response.
   *
   * @see #idpCert
   */
  public void setIdpCert(String v)
  {
    setString(idpCert, v, null);
  }

  //endregion Property "idpCert"
  /*
 The certificate used by the JACE SAML Service Provider for decrypting the SAML response (if it has been encrypted). This certificate must also be registered with the Identity Provider.
 */
  public static final Property samlServerCert = newProperty(0, "", BFacets.make("fieldEditor", BString.make("workbench:CertificateAliasFE")));

  /**
   * Get the {@code samlServerCert} property.
   * The certificate used by the JACE SAML Service Provider for decrypting the SAML response (if it has been encrypted). This certificate must also be registered with the Identity Provider.
   *
   * @see #samlServerCert
   */
  public String getSamlServerCert()
  {
    return getString(samlServerCert);
  }

  /**
   * Set the {@code samlServerCert} property.
   * The certificate used by the JACE SAML Service Provider for decrypting the SAML response (if it has been encrypted). This certificate must also be registered with the Identity Provider.
   *
   * @see #samlServerCert
   */
  public void setSamlServerCert(String v)
  {
    setString(samlServerCert, v, null);
  }

  //endregion Property "samlServerCert"
  //endregion Properties
  //region Type

  public Type getType()
  {
    return TYPE;
  }

  /**
   * The type information for BSAMLAuthenticationScheme.
   */
  public static final Type TYPE = Sys.loadType(BSAMLAuthenticationScheme.class);

  //endregion Type
  //region Scheme Interface
  /**
   * The tag name for the SAML authentication scheme.
   */
  public static final String SCHEME_NAME = "n4saml";

  public String getSchemeName() {
    return SCHEME_NAME;
  }

  // The configuration is built lazily once and then reused; the check is unsynchronized, so
  // concurrent first calls may each build one.
  @Override
  public Configuration getLoginConfiguration() {
    if (configuration == null) {
      // The single SAMLLoginModule entry is REQUIRED, so its failure fails the whole login; it
      // receives an empty options map.
      configuration = new NiagaraLoginConfiguration(
          SAMLLoginModule.class.getName(), AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap<String, String>());
    }
    return configuration;
  }

  @Override
  public BAbstractAuthenticator getDefaultAuthenticator() {
    // No password or other credential is kept locally, since identity comes from the SAML
    // assertion.
    return new BBlankAuthenticator();
  }

  @Override
  public boolean supportsRemoteUsers() {
    return true;
  }

  //endregion Scheme Interface
  //region Abstract Method Implementations
  @Override
  public String getLoginRedirectURL()
  {
    // Relative path served by the SAML relying party servlet; the callback handler redirects to
    // the matching relative "saml/samlrp/".
    return "/saml/samlrp";
  }
  //endregion Abstract Method Implementations
  //region Configuration

  public Set<BSAMLAttributeMapping> getAttributeMappings() {
    // Only mappings under direct BSAMLAttributeMapper children are collected; being a set, the
    // same mapping object appears once.
    BSAMLAttributeMapper[] mappers = getChildren(BSAMLAttributeMapper.class);

    Set<BSAMLAttributeMapping> mappings = new HashSet<>();
    for (BSAMLAttributeMapper mapper : mappers) {
      Collections.addAll(mappings, mapper.getChildren(BSAMLAttributeMapping.class));
    }

    return mappings;
  }

  //endregion Configuration
  //region Class Variables
  /**
   * The LoginConfiguration associated with this Scheme.
   */
  private Configuration configuration = null;
  //endregion Class Variables
}
