package javax.baja.util;

import javax.baja.security.PermissionException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInterface;
import javax.baja.sys.BStation;
import javax.baja.sys.Context;
import javax.baja.sys.IllegalChildException;
import javax.baja.sys.IllegalParentException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;

/**
 * BIRestrictedComponent is a component which may only be placed in a
 * restricted position: a service container directly under the station,
 * any other restricted component directly in a service container, and
 * never two of the same type under one parent.
 */
public interface BIRestrictedComponent
  extends BInterface
{

  /**
   * Check that this component may be placed under the parent; by
   * default the position rules of
   * {@link #checkParentForRestrictedComponent(BComponent, BComponent)}.
   *
   * @throws RuntimeException if it may not.
   */
  default void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    // The default ignores the context and checks this object as the child, so every implementer
    // must be a BComponent or the cast fails.
    checkParentForRestrictedComponent(parent, (BComponent)this);
  }

////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////

  /**
   * Check that the context's user, if any, is a super user.
   *
   * @throws PermissionException if the user is not a super user.
   */
  static void checkContextForSuperUser(BComponent comp, Context cx)
  {
    // A null context or a context without a user passes; only a known user lacking super user
    // rights is refused.
    BUser user = (cx == null) ? null : cx.getUser();
    if (user != null && !user.getPermissions().isSuperUser())
      throw new PermissionException("Super user required for " + comp.getType());
  }

  /**
   * Check the position rules for the restricted component under the parent.
   *
   * @throws IllegalParentException if the parent is not the required kind.
   * @throws IllegalChildException if the parent already holds another
   *   component of the same type.
   */
  static void checkParentForRestrictedComponent(BComponent parent, BComponent comp)
  {
    // A null parent passes both rules.
    if (parent == null) return;
    boolean container = comp instanceof BServiceContainer;
    // A service container must sit directly under the station; any other restricted component must
    // sit directly under a service container.
    if (container ? !(parent instanceof BStation) : !(parent instanceof BServiceContainer))
      throw new IllegalParentException("baja", "restrictedComponent.illegalParent",
        new Object[] { comp.getType(), parent.getType() });

    for (BComponent kid : parent.getChildComponents())
    {
      // The component itself is skipped, so the check can run again once it is already a child
      // without reporting itself as a duplicate.
      if (kid != comp && kid.getType() == comp.getType())
        throw new IllegalChildException("baja", "restrictedComponent.duplicate",
          new Object[] { comp.getType() });
    }
  }

  Type TYPE = Sys.loadType(BIRestrictedComponent.class);
}
