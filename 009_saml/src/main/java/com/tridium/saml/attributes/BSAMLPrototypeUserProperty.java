/*
 * Turns SAML attribute values into the name of a user prototype held by the user service. The info
 * child carries the cnOnly flag; when it is set, each value is parsed as an LDAP distinguished
 * name and only its CN parts are kept. The first prototype, in the order the service lists them,
 * whose unescaped name appears among the values and which is not itself a BUser is returned as a
 * BString; otherwise the alternate default prototype name is returned. The property type is fixed,
 * so its setter ignores the argument.
 */
package com.tridium.saml.attributes;

import com.tridium.saml.SAMLConfigurationException;
import com.tridium.saml.SAMLException;
import com.tridium.saml.utils.SAMLUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;

import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserPrototypes;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * This is a SAML User Property for specifying a user's prototype and information about the SAML attribute.
 */
@NiagaraType
/*
 The prototype information for this attribute
 */
@NiagaraProperty(
  name = "info",
  type = "saml:SAMLPrototypeInfo",
  defaultValue = "new BSAMLPrototypeInfo()"
)
public class BSAMLPrototypeUserProperty extends BSAMLUserProperty {
  /*
 ----------------------------------------------------------------
Property "info"
----------------------------------------------------------------
*/

  /**
   * Slot for the {@code info} property.
   * The prototype information for this attribute
   *
   * @see #getInfo
   * @see #setInfo
   */
  public static final Property info = newProperty(0, new BSAMLPrototypeInfo(), null);

  /**
   * Get the {@code info} property.
   * The prototype information for this attribute
   *
   * @see #info
   */
  public BSAMLPrototypeInfo getInfo() {
    return (BSAMLPrototypeInfo) get(info);
  }

  /**
   * Set the {@code info} property.
   * The prototype information for this attribute
   *
   * @see #info
   */
  public void setInfo(BSAMLPrototypeInfo v) {
    set(info, v, null);
  }

  //endregion Property "info"

  //region Type

  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BSAMLPrototypeUserProperty.class);

  //endregion Type
  //region Interface Support Implementation
  @Override
  public BSAMLUserPropertyType getUserPropertyType() {
    // Always the prototype type; because the setter below does nothing, this value cannot change.
    return BSAMLUserPropertyType.prototypeName;
  }

  @Override
  public void setUserPropertyType(BSAMLUserPropertyType v) {
  }

  @Override
  public Optional<BISAMLUserPropertyInfo> getAttributeInfo() {
    return Optional.of(getInfo());
  }

  @Override
  public void setAttributeInfo(BISAMLUserPropertyInfo info) {
    // Only prototype info is accepted; anything else, including null, fails here.
    if (!(info instanceof BSAMLPrototypeInfo)) {
      throw new IllegalArgumentException("Argument 'info' must be of type BSAMLPrototypeInfo");
    }

    // Copies just the cnOnly flag into the existing info child instead of replacing the component.
    getInfo().setCnOnly(((BSAMLPrototypeInfo) info).getCnOnly());
  }

  @Override
  public BValue makeBValueFromAttribute(List<String> attributeValues) throws SAMLException {
    BUserService userService = BUserService.getService();
    // Without a user service there is no prototype list to match, so this is reported as a
    // configuration error rather than falling back to the default.
    if (userService == null) {
      throw new SAMLConfigurationException(Lexicon.make("saml").getText("saml.prototype.userServiceRequired"));
    }

    BUserPrototypes userPrototypes = userService.getUserPrototypes();
    BComponent[] prototypes = userPrototypes.getPrototypes();

    // For example, "CN=Operators,OU=Groups,DC=example,DC=com" becomes "Operators", while a value
    // that is not a valid DN is kept as is.
    if (getInfo().getCnOnly()) {
      List<String> parsedAttributeValues = new ArrayList<>();
      for (String attributeValue : attributeValues) {
        parsedAttributeValues.addAll(retrieveCNsFromValue(attributeValue));
      }
      // The parameter is reassigned so that both logging and matching below use the parsed names.
      attributeValues = parsedAttributeValues;
    }

    // The guard avoids building each lexicon message when FINEST is off.
    if (SAMLUtils.log.isLoggable(Level.FINEST)) {
      for (String prototypeValue : attributeValues) {
        SAMLUtils.log(
          Level.FINEST,
          Lexicon
            .make("saml")
            .getText("saml.prototype.foundPrototypeValue", new Object[]{prototypeValue})
        );
      }
    }

    for (BComponent prototype : prototypes) {
      // Prototype names are slot names, so they are unescaped before the exact, case-sensitive
      // comparison with the plain attribute text.
      String prototypeName = SlotPath.unescape(prototype.getName());
      if (attributeValues.contains(prototypeName)) {
        // A matching prototype that is a BUser is skipped and logged at FINE, and the search goes
        // on with the next prototype.
        if (!prototype.getType().is(BUser.TYPE)) {
          return BString.make(prototypeName);
        }

        SAMLUtils.log(
          Level.FINE,
          Lexicon
            .make("saml")
            .getText(
              "saml.prototype.needsUserPrototype",
              new String[]{prototypeName}
            )
        );
      }
    }

    // Reached when no value matches, when every match was skipped, or when the value list is
    // empty.
    return BString.make(userPrototypes.getAlternateDefaultPrototype());
  }

  //endregion Interface Support Implementation
  //region Utilities
  private Set<String> retrieveCNsFromValue(String attributeValue) {
    try {
      LdapName dn = new LdapName(attributeValue);
      Set<String> prototypeValues = new HashSet<>();
      for (Rdn rdn : dn.getRdns()) {
        if (rdn.getType().equalsIgnoreCase("CN")) {
          prototypeValues.add((String) rdn.getValue());
        }
      }
      return prototypeValues;
    } catch (InvalidNameException e) {
      // The value is not a DN, so the whole text is kept and a plain name like "Operators" can
      // still match.
      SAMLUtils.log(Level.FINE, Lexicon.make("saml").get("saml.prototype.notADN"));
      return Collections.singleton(attributeValue);
    }
  }

  //endregion Utilities
}
