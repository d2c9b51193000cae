package com.tridium.nre.security.policy;

import java.security.Permission;
import java.util.Objects;
import java.util.Set;

/**
 * Base of permissions that may imply permissions of other classes. A java.security.Permissions
 * collection only asks permissions of the checked permission's own class, so the policy asks a
 * granted NiagaraPermission directly whenever the checked permission is an instance of one of
 * its supported classes.
 */
public abstract class NiagaraPermission
  extends Permission
{
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Construct with a name and an actions string; a null actions string is kept as "".
   */
  protected NiagaraPermission(String name, String actions)
  {
    // A null actions string becomes "", so equals and hashCode never meet a null.
    super(name);
    this.actions = (actions == null) ? "" : actions;
  }

////////////////////////////////////////////////////////////////
// NiagaraPermission
////////////////////////////////////////////////////////////////

  /**
   * The permission classes whose instances this permission may imply.
   */
  public abstract Set<Class<? extends Permission>> getSupportedClasses();

////////////////////////////////////////////////////////////////
// Permission
////////////////////////////////////////////////////////////////

  /**
   * The actions given at construction.
   */
  @Override
  public String getActions()
  {
    return actions;
  }

  /**
   * Equal to a permission of the same class with the same name and actions.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (obj == this)
      return true;
    // This compares exact classes rather than using instanceof. Two permission classes with the
    // same name and actions are therefore never equal, and equals stays symmetric across
    // subclasses.
    if (obj == null || obj.getClass() != getClass())
      return false;
    NiagaraPermission other = (NiagaraPermission)obj;
    return getName().equals(other.getName()) && actions.equals(other.actions);
  }

  @Override
  public int hashCode()
  {
    // The class name is hashed because equals requires the same class.
    return Objects.hash(getClass().getName(), getName(), actions);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final long serialVersionUID = -2915336384427265540L;

  private final String actions;
}
