package javax.baja.category;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * An object assigned to categories by a category mask.
 */
@NiagaraType
public interface BICategorizable
  extends BInterface
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * The Type
   */
  Type TYPE = Sys.loadType(BICategorizable.class);

////////////////////////////////////////////////////////////////
// BICategorizable
////////////////////////////////////////////////////////////////

  /**
   * The object's own category mask; {@link BCategoryMask#NULL} when it has none.
   */
  BCategoryMask getCategoryMask();

  /**
   * The category mask that applies to the object: its own, or else the one it inherits.
   */
  BCategoryMask getAppliedCategoryMask();
}
