package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.io.File;
import java.io.FilePermission;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The RuntimeExecPermissionGroup is used to control the ability to execute external files / programs.
 */
public class RuntimeExecPermissionGroup
  extends BasePermissionGroup
{
  ///////////////////////////////////////////////////////////
  // Constructors and Initializers
  ///////////////////////////////////////////////////////////

  public RuntimeExecPermissionGroup()
  {
    // The dummy has an empty permission set because it has no files parameter.
    super(RiskLevel.SEVERE, EnumSet.noneOf(Flags.class), RISK_KEY);
    permissions = new HashSet<>();
  }

  public RuntimeExecPermissionGroup(String name, EnumSet<Flags> flags, Map<String,String> params)
  {
    // Rated SEVERE for every file list.
    super(RiskLevel.SEVERE, flags, name, params, RISK_KEY);

    // Copied so copy() can rebuild the same file list later.
    savedParameters = new HashMap<>(params);

    permissions = new HashSet<>();

    // A missing "files" parameter makes fileString null and the split throws.
    String fileString = params.get(FILES_XML);
    // Files are split on the platform path separator, e.g. "a.sh:b.sh" on Unix gives two execute
    // permissions.
    String[] files = fileString.split(File.pathSeparator);
    // Only the "execute" action is granted, once per listed path.
    Arrays.asList(files).forEach(f -> permissions.add(new FilePermission(f, "execute")));
  }

  ///////////////////////////////////////////////////////////
  // BasePermissionGroup Implementations
  ///////////////////////////////////////////////////////////

  /**
   * Generate a copy of the group with the appropriate module requestingModuleName.
   *
   * @return the new permission group.
   */
  protected NiagaraPermissionGroup copy() { return new RuntimeExecPermissionGroup(requestingModuleName+":"+purposeKey, getFlags(), savedParameters); }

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
  public Set<Permission> getImpliedPermissions() { return permissions; }

  ///////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////

  public static final String TYPE = "RUNTIME_EXECUTION";

  private Map<String, String> savedParameters;

  private static final String FILES_XML = "files";

  private static final String FILES_KEY = "permissions.runtimeExec.files";

  private static final String RISK_KEY = "permissions.runtimeExec.riskDescription";

  private final Set<Permission> permissions;

  /**
   * A single "files" entry, shared by all instances.
   */
  private static final List<ParameterInfo> parameterInfoList = new ArrayList<>();
  static
  {
    parameterInfoList.add(new ParameterInfo(FILES_XML, FILES_KEY, "Files"));
  }

  protected static final RuntimeExecPermissionGroup DUMMY = new RuntimeExecPermissionGroup();
}
