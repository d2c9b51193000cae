package javax.baja.tag;

import java.util.Optional;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A tag group endpoint that provides a data policy.
 *
 * @see DataPolicy#getDataPolicy(Entity)
 */
@NiagaraType
public interface BIDataPolicy
  extends BInterface
{
////////////////////////////////////////////////////////////////
// BIDataPolicy
////////////////////////////////////////////////////////////////

  /**
   * The data policy of this endpoint, or empty when it has none.
   */
  Optional<DataPolicy> getDataPolicy();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * The Type
   */
  Type TYPE = Sys.loadType(BIDataPolicy.class);
}
