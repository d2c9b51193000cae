package javax.baja.tag;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * An entity that is also an object of the type system, so that an ord can be assigned to it.
 */
@NiagaraType
public interface BIEntity
  extends BInterface, Entity
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * The Type
   */
  Type TYPE = Sys.loadType(BIEntity.class);
}
