/*
 * Turns a BACKUPS permission group declaration into Java permissions at SEVERE risk. The
 * constructor reads the comma-separated actions parameter: "restore" grants RESTORE_BACKUP, and
 * read, write and delete become FilePermissions on the backups folder under the Niagara user home
 * and on everything below it. Tokens that match none of these are ignored. copy rebuilds a group
 * from the stored module name, purpose key, flags and parameters.
 */
package com.tridium.security;

import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.nre.security.policy.ParsingException;

import java.io.File;
import java.io.FilePermission;
import java.security.Permission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.StringTokenizer;

import javax.baja.sys.Sys;

public class BackupsPermissionGroup extends BasePermissionGroup
{
  /**
   * Carries no module, purpose or parameters and an empty permission set.
   */
  protected static final BackupsPermissionGroup DUMMY = new BackupsPermissionGroup();

  public static final String TYPE = "BACKUPS";

  private static final String ACTIONS_XML = "actions";
  private static final String ACTIONS_KEY = "permissions.backups.actions";
  private static final String RISK_KEY    = "permissions.backups.riskDescription";
  /**
   * Static and shared by every instance; it describes the single actions parameter that the base
   * getParameters shows.
   */
  private static final List<ParameterInfo> parameterInfoList = new ArrayList<>();

  static
  {
    parameterInfoList.add(new ParameterInfo(ACTIONS_XML, ACTIONS_KEY, "Actions"));
  }

  private final Set<Permission> permissions;

  private BackupsPermissionGroup()
  {
    super(RiskLevel.SEVERE, EnumSet.noneOf(Flags.class), RISK_KEY);
    permissions = new HashSet<>();
  }

  protected BackupsPermissionGroup(String key, EnumSet<Flags> flags, Map<String, String> parameters)
    throws ParsingException
  {
    super(RiskLevel.SEVERE, flags, key, parameters, RISK_KEY);

    // A missing actions parameter fails construction with ParsingException instead of granting
    // nothing.
    String actions = parameters.get(ACTIONS_XML);
    if (actions == null)
    {
      throw new ParsingException("Missing parameter <" + ACTIONS_XML + "> " +
        "for <" + TYPE + "> permission group");
    }
    StringTokenizer tok = new StringTokenizer(actions, ",");

    boolean backupsRestore = false;
    HashSet<String> filePermActions = new HashSet<>();
    while (tok.hasMoreTokens())
    {
      String t = tok.nextToken();
      // Trimming and lowercasing let " Read" match "read"; any other token falls through the
      // switch without effect.
      t = t.trim().toLowerCase();
      switch (t)
      {
        case "restore":
        {
          backupsRestore = true;
          break;
        }
        case "read":
        case "write":
        case "delete":
        {
          filePermActions.add(t);
          break;
        }
      }
    }

    permissions = new HashSet<>();
    if (backupsRestore)
    {
      // grant restore
      permissions.add(new NiagaraBasicPermission("RESTORE_BACKUP"));
    }
    if (filePermActions.size() > 0)
    {
      // grant file actions (read/write/delete)
      StringJoiner sjActionsNoDelete = new StringJoiner(", ");
      StringJoiner sjActionsAll = new StringJoiner(", ");
      for (String t : filePermActions)
      {
        if (!"delete".equals(t)) sjActionsNoDelete.add(t); // the backups folder itself never gets the delete action
        sjActionsAll.add(t);
      }
      // When delete is the only file action, the folder itself gets no FilePermission and only the
      // subtree entry is added.
      if (sjActionsNoDelete.length() > 0)
        permissions.add(new FilePermission(Sys.getNiagaraUserHome() + File.separator + "backups", sjActionsNoDelete.toString())); // folder
      if (sjActionsAll.length() > 0)
        permissions.add(new FilePermission(Sys.getNiagaraUserHome() + File.separator + "backups" + File.separator + "-", sjActionsAll.toString())); // files/subdirectories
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
      // The key is rebuilt as module:purpose so the base constructor can split it back at the
      // first colon.
      return new BackupsPermissionGroup(requestingModuleName + ":" + purposeKey, getFlags(), parameters);
    }
    catch (ParsingException e)
    {
      // A parse failure while copying yields null instead of an exception.
      return null;
    }
  }

  @Override
  public List<ParameterInfo> getParameterInfo()
  {
    return parameterInfoList;
  }
}
