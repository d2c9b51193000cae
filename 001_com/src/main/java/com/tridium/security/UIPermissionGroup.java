package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.Permission;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The UIPermissionGroup is used to control a set of AWT user interface permissions.
 */
public final class UIPermissionGroup
  extends BasePermissionGroup
{
  ///////////////////////////////////////////////////////////
  // Constructors and Initializers
  ///////////////////////////////////////////////////////////

  private UIPermissionGroup()
  {
    // Gives the dummy an empty set; the static field is set back to null right after DUMMY is
    // built.
    super(RiskLevel.MILD, EnumSet.noneOf(Flags.class), RISK_KEY);
    permissions = new HashSet<>();
  }

  protected UIPermissionGroup(String name, EnumSet<Flags> flags)
  {
    super(RiskLevel.MILD, flags, name, null, RISK_KEY);

    // The set is static and filled only once, by the first named group; later groups share it.
    if (permissions == null)
    {
      try
      {
        // Set before loading the class, so if loading fails the set stays empty and the load is
        // not retried.
        permissions = new HashSet<>();

        // AWTPermission is loaded reflectively
        Class permClass = Class.forName("java.awt.AWTPermission");
        Constructor permConstructor = permClass.getConstructor(String.class);

        permissions.add((Permission) permConstructor.newInstance("accessClipboard"));
        permissions.add((Permission) permConstructor.newInstance("accessSystemTray"));
        permissions.add((Permission) permConstructor.newInstance("fullScreenExclusive"));
        permissions.add((Permission) permConstructor.newInstance("setWindowAlwaysOnTop"));
        permissions.add((Permission) permConstructor.newInstance("showWindowWithoutWarningBanner"));
      }
      catch (ClassNotFoundException | IllegalAccessException | InstantiationException |
        InvocationTargetException | NoSuchMethodException e)
      {
        // On failure the group is kept, its permissions are left incomplete, and only a warning is
        // logged.
        Logger log = Logger.getLogger("security.niagaraPolicy");
        log.warning("Could not instantiate UIPermissionGroup: " + e.getLocalizedMessage());
        log.log(Level.FINE, e, () -> "Error was");
      }
    }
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
    return new UIPermissionGroup(requestingModuleName+":"+purposeKey, getFlags());
  }

  /**
   * This method should return an XML-safe 'type' string. This string should not have to be translated.
   *
   * @return the type string
   */
  public String getType() { return TYPE; }

  /**
   * This group has no parameters.
   *
   * @return null
   */
  public List<ParameterInfo> getParameterInfo()
  {
    return null;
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
    // Returns the shared static set, not one per instance.
    return permissions;
  }

  ///////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////

  public static final String TYPE = "UI";

  private static final String RISK_KEY = "permissions.ui.riskDescription";

  /**
   * This must come before the permissions field, whose null value then replaces the set the dummy
   * created.
   */
  protected static final UIPermissionGroup DUMMY = new UIPermissionGroup();

  // reset after DUMMY is built so the first real group fills the set
  private static Set<Permission> permissions = null;
}
