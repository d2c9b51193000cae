/*
 * Turns a GET_ENVIRONMENT_VARIABLES group declaration into RuntimePermissions at MILD risk. The
 * constructor reads the comma-separated variables parameter and adds one "getenv." permission per
 * name, each trimmed. A missing parameter fails construction with ParsingException. DUMMY has an
 * empty permission set, and copy re-parses the stored parameters to build an equivalent group.
 */
package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.nre.security.policy.ParsingException;

import java.security.Permission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

///////////////////////////////////////////////////////////////////////////////
// Implements RuntimePermission with "getenv.[name]" property from String "name"
///////////////////////////////////////////////////////////////////////////////

public final class EnvironmentVariablePermissionGroup extends BasePermissionGroup
{
  protected static final EnvironmentVariablePermissionGroup DUMMY = new EnvironmentVariablePermissionGroup();

  public static final String TYPE = "GET_ENVIRONMENT_VARIABLES";
  private static final String VAR_NAME_XML = "variables";
  private static final String VAR_NAME_KEY = "permissions.environmentVariables.variables";
  private static final String RISK_KEY = "permissions.environmentVariables.riskDescription";
  /**
   * Shared static description of the one variables parameter, used when the base class formats
   * parameters for display.
   */
  private static final List<ParameterInfo> parameterInfoList = new ArrayList<>();

  static
  {
    parameterInfoList.add(new ParameterInfo(VAR_NAME_XML, VAR_NAME_KEY, "Variables"));
  }

  private final Set<Permission> permissions;

  private EnvironmentVariablePermissionGroup()
  {
    super(RiskLevel.MILD, EnumSet.noneOf(Flags.class), RISK_KEY);
    permissions = new HashSet<>();
  }

  protected EnvironmentVariablePermissionGroup(String key, EnumSet<Flags> flags, Map<String, String> parameters)
    throws ParsingException
  {
    super(RiskLevel.MILD, flags, key, parameters, RISK_KEY);

    // The variables parameter is required; without it the constructor throws before any permission
    // is built.
    String varNames = parameters.get(VAR_NAME_XML);

    if (varNames == null)
    {
      throw new ParsingException("Missing parameter <"+ VAR_NAME_XML + "> " +
        "for <" + TYPE + "> permission group");
    }

    // Parse out the variable names from the list
    String[] varNameArr = varNames.split(",");

    permissions = new HashSet<>();
    for (String var : varNameArr)
    {
      // For example, "PATH, HOME" yields getenv.PATH and getenv.HOME, since surrounding spaces are
      // trimmed.
      permissions.add(new RuntimePermission("getenv." + var.trim()));
    }
  }

  @Override
  public String getType()
  {
    return TYPE;
  }

  @Override
  public Set<Permission> getImpliedPermissions()
  {
    return permissions;
  }

  protected NiagaraPermissionGroup copy()
  {
    try
    {
      return new EnvironmentVariablePermissionGroup(requestingModuleName + ":" + purposeKey, getFlags(), parameters);
    }
    catch (ParsingException e)
    {
      // Returns null rather than propagating a parse failure during copying.
      return null;
    }
  }

  @Override
  public List<ParameterInfo> getParameterInfo()
  {
    return parameterInfoList;
  }
}
