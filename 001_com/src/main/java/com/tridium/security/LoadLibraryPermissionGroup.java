/*
 * Turns a LOAD_LIBRARIES group declaration into RuntimePermissions at SEVERE risk. The constructor
 * splits the libraries parameter on commas and adds one trimmed "loadLibrary." permission per
 * name. A missing parameter throws ParsingException. DUMMY holds no permissions, and copy rebuilds
 * the group by re-parsing the stored parameters.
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
// Implements RuntimePermission with "loadLibrary.[name]" property from String "name"
///////////////////////////////////////////////////////////////////////////////

public final class LoadLibraryPermissionGroup extends BasePermissionGroup
{
  protected static final LoadLibraryPermissionGroup DUMMY = new LoadLibraryPermissionGroup();

  public static final String TYPE = "LOAD_LIBRARIES";
  private static final String LIBRARIES_XML = "libraries";
  private static final String LIBRARIES_KEY = "permissions.loadLibrary.libraries";
  private static final String RISK_KEY      = "permissions.loadLibrary.riskDescription";
  /**
   * Static list naming the single libraries parameter for the base class's display of parameter
   * values.
   */
  private static final List<ParameterInfo> parameterInfoList = new ArrayList<>();

  static
  {
    parameterInfoList.add(new ParameterInfo(LIBRARIES_XML, LIBRARIES_KEY, "Libraries"));
  }

  private final Set<Permission> permissions;

  private LoadLibraryPermissionGroup()
  {
    super(RiskLevel.SEVERE, EnumSet.noneOf(Flags.class), RISK_KEY);
    permissions = new HashSet<>();
  }

  protected LoadLibraryPermissionGroup(String key, EnumSet<Flags> flags, Map<String, String> parameters)
    throws ParsingException
  {
    super(RiskLevel.SEVERE, flags, key, parameters, RISK_KEY);

    // Required parameter; its absence stops construction before the permission set exists.
    String libNames = parameters.get(LIBRARIES_XML);

    if (libNames == null)
    {
      throw new ParsingException("Missing parameter <"+ LIBRARIES_XML + "> " +
        "for <" + TYPE + "> permission group");
    }

    // Parse out the library names from the list
    String[] libNameArr = libNames.split(",");

    permissions = new HashSet<>();
    for (String lib : libNameArr)
    {
      // For example, "foo, bar" produces loadLibrary.foo and loadLibrary.bar after trimming.
      permissions.add(new RuntimePermission("loadLibrary." + lib.trim()));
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
      return new LoadLibraryPermissionGroup(requestingModuleName + ":" + purposeKey, getFlags(), parameters);
    }
    catch (ParsingException e)
    {
      // A parse failure while copying is reported as null.
      return null;
    }
  }

  @Override
  public List<ParameterInfo> getParameterInfo()
  {
    return parameterInfoList;
  }
}
