package javax.baja.security;

import javax.baja.category.BCategoryMask;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * An object guarded by permissions: the permissions a user has on it follow from its applied
 * category mask.
 */
@NiagaraType
public interface BIProtected
  extends BInterface
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * The Type
   */
  Type TYPE = Sys.loadType(BIProtected.class);

////////////////////////////////////////////////////////////////
// BIProtected
////////////////////////////////////////////////////////////////

  /**
   * The permissions the context's user has on this object.
   */
  BPermissions getPermissions(Context cx);

  /**
   * The category mask that applies to this object, inherited where it has none of its own.
   */
  BCategoryMask getAppliedCategoryMask();

  /**
   * Whether the target (this object, or a slot of it) may be read.
   */
  boolean canRead(OrdTarget target);

  /**
   * Whether the target (this object, or a slot of it) may be written.
   */
  boolean canWrite(OrdTarget target);

  /**
   * Whether the target (this object, or an action of it) may be invoked.
   */
  boolean canInvoke(OrdTarget target);
}
