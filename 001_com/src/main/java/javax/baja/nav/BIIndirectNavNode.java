/*
 * Nav node that may point at another target ord; getTargetOrNavOrd returns that target when it is
 * set and otherwise falls back to the node's own nav ord.
 */
package javax.baja.nav;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public interface BIIndirectNavNode
  extends BINavNode
{
  Type TYPE = Sys.loadType(BIIndirectNavNode.class);

  BOrd getTargetOrd();

  default BOrd getTargetOrNavOrd()
  {
    BOrd target = getTargetOrd();
    return target != null ? target : getNavOrd();
  }
}
