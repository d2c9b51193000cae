package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.nre.security.policy.ParsingException;

import java.security.Permission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PropertyPermission;
import java.util.Set;

/**
 * SystemPropertyPermissionGroup is used to control the ability to read
 * or write properties in the System.
 *
 * The {@link PropertyPermission}s created here match the names and actions
 * listed. PropertyPermissions hold property names that can be treated in a
 * pseudo-regex fashion. e.g., ("user.*" will match any System properties
 * with names starting with 'user.')
 */
public final class SystemPropertyPermissionGroup
  extends BasePermissionGroup
{
  ///////////////////////////////////////////////////////////
  // Constructors and Initializers
  ///////////////////////////////////////////////////////////

  private SystemPropertyPermissionGroup()
  {
    // The dummy has no properties, so its permission set stays empty.
    super(RiskLevel.MILD, EnumSet.noneOf(Flags.class), RISK_KEY);
    permissions = new HashSet<>();
  }

  protected SystemPropertyPermissionGroup(String name, EnumSet<Flags> flags, Map<String,String> params)
    throws ParsingException
  {
    super(RiskLevel.MILD, flags, name, params, RISK_KEY);

    // Both parameters are required; a missing one throws ParsingException instead of producing an
    // empty group.
    String names = params.get(PROPS_XML);
    if (names == null)
      throw new ParsingException("Missing parameter <" + PROPS_XML +
                                 "> for <" + TYPE + "> permission group");
    // Names are comma-separated and trimmed below, e.g. "user.*, java.home" gives two permissions.
    String[] propertyNames = names.split(",");

    String actions = params.get(ACTIONS_XML);
    if (actions == null)
      throw new ParsingException("Missing parameter <" + ACTIONS_XML +
                                 "> for <" + TYPE + "> permission group");

    permissions = new HashSet<>();
    // Every name gets the same actions string, for example "read" or "read,write".
    for (String pn : propertyNames)
      permissions.add(new PropertyPermission(pn.trim(), actions));
  }

  ///////////////////////////////////////////////////////////
  // BasePermissionGroup Implementations
  ///////////////////////////////////////////////////////////

  /**
   * Generate a copy of the group with the appropriate module requestingModuleName.
   *
   * @return the new permission group.
   */
  protected NiagaraPermissionGroup copy()
  {
    try
    {
      // The same parameters passed the constructor checks once already, so this should not throw;
      // if it does, copy() returns null.
      return new SystemPropertyPermissionGroup(requestingModuleName+":"+purposeKey, getFlags(), parameters);
    }
    catch (ParsingException pe)
    {
      return null;
    }
  }

  /**
   * This method should return an XML-safe 'type' string. This string should not have to be translated.
   *
   * @return the type string
   */
  public String getType() { return TYPE; }

  /**
   * A {@link List} exposing this group's parameters. Parameters are rendered in the order they appear
   * in the list this method returns.
   *
   * @return a {@link List} exposing this group's parameters.
   */
  public List<ParameterInfo> getParameterInfo()
  {
    return parameterInfoList;
  }

  /**
   * This method returns a Set containing all permissions covered by this group.
   * It should include all of the permissions instances that we expect to check
   * against the group's Policy.
   *
   * @return the Set of permissions.
   */
  public Set<Permission> getImpliedPermissions()
  {
    return permissions;
  }

  ///////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////

  public static final String TYPE = "SYSTEM_PROPERTIES";

  private static final String PROPS_XML = "properties";
  private static final String ACTIONS_XML = "actions";

  private static final String PROPS_KEY = "permissions.systemProperty.properties";
  private static final String ACTIONS_KEY = "permissions.systemProperty.actions";
  private static final String RISK_KEY = "permissions.systemProperty.riskDescription";


  /**
   * Rendered in list order: properties, then actions.
   */
  private static final List<ParameterInfo> parameterInfoList = new ArrayList<>();
  private final Set<Permission> permissions;

  static
  {
    parameterInfoList.add(new ParameterInfo(PROPS_XML, PROPS_KEY, "Properties"));
    parameterInfoList.add(new ParameterInfo(ACTIONS_XML, ACTIONS_KEY, "Actions"));
  }

  /**
   * Declared after the static block, so the parameter list is filled before DUMMY is built.
   */
  protected static final SystemPropertyPermissionGroup DUMMY = new SystemPropertyPermissionGroup();

}
