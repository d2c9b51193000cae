package com.tridium.nre.security.policy;

import java.security.Permission;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A named group of Java permissions that a module requests in its manifest, with the purpose
 * the module gives for it, its parameters, and the risk of granting it. Each group type is
 * registered once, by type name, through {@link #initPermissionGroupMap(Map)}.
 */
public abstract class NiagaraPermissionGroup
{
////////////////////////////////////////////////////////////////
// Types
////////////////////////////////////////////////////////////////

  /**
   * How much harm a grant of the group can do.
   */
  public enum RiskLevel
  {
    MILD,
    MODERATE,
    SEVERE
  }

  /**
   * Flags of a group request.
   */
  public enum Flags
  {
    /** The module cannot work without the group (a req-permission rather than opt-permission). */
    REQUIRED
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Construct with the group's risk level and the flags of its request; the flags are copied.
   */
  protected NiagaraPermissionGroup(RiskLevel riskLevel, EnumSet<Flags> flags)
  {
    this.riskLevel = riskLevel;
    // The flags are copied, so later changes to the caller's set do not reach the group. A null
    // set throws; an empty one is allowed because this is the EnumSet overload.
    this.flags = EnumSet.copyOf(flags);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * The risk of granting this group.
   */
  public RiskLevel getRiskLevel()
  {
    return riskLevel;
  }

  /**
   * A copy of the flags of this group's request.
   */
  public EnumSet<Flags> getFlags()
  {
    // A copy is returned, so callers cannot change this group's flags.
    return EnumSet.copyOf(flags);
  }

  /**
   * Must the module requesting this group be signed? False unless a group type says so.
   */
  public boolean requiresSignature()
  {
    return false;
  }

////////////////////////////////////////////////////////////////
// Description
////////////////////////////////////////////////////////////////

  /**
   * The group's type name as used in the manifest, e.g. "LOGGING".
   */
  public abstract String getType();

  /**
   * The localized purpose the requesting module gives for the group.
   */
  public abstract String getPurpose();

  /**
   * The group's parameters as display text.
   */
  public abstract String getParameters();

  /**
   * The localized name of the risk level.
   */
  public abstract String getLocalizedRiskLevel();

  /**
   * The localized description of the risk of granting the group.
   */
  public abstract String getRiskDescription();

  /**
   * All the Java permissions a grant of this group gives.
   */
  public abstract Set<Permission> getImpliedPermissions();

  /**
   * A new group of the same type, request and parameters.
   */
  protected abstract NiagaraPermissionGroup copy();

////////////////////////////////////////////////////////////////
// Registry
////////////////////////////////////////////////////////////////

  /**
   * The registered group of the given type name (matched exactly), or null if none is.
   */
  public static NiagaraPermissionGroup getPermissionGroupForType(String type)
  {
    // Before any registration the map is empty, so every type gives null.
    return permissionGroupMap.get(type);
  }

  /**
   * Register the group types: the map's keys are type names and its values one group of each
   * type. Replaces any earlier registration.
   */
  protected static void initPermissionGroupMap(Map<String, NiagaraPermissionGroup> map)
  {
    // The map is copied before it is wrapped, so later changes to the caller's map are not seen.
    // The volatile field publishes the whole new map at once: readers see either the old
    // registration or the new one, never a mix.
    permissionGroupMap = Collections.unmodifiableMap(new HashMap<>(map));
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static volatile Map<String, NiagaraPermissionGroup> permissionGroupMap = Collections.emptyMap();

  private final RiskLevel riskLevel;
  private final EnumSet<Flags> flags;
}
