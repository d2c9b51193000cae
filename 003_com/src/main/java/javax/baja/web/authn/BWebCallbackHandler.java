/*
 * Abstract callback handler that adds nothing to its HTTP callback parent beyond registering its
 * own Niagara type.
 */
package javax.baja.web.authn;

import com.tridium.web.authn.BHttpCallbackHandler;

import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  BWebCallbackHandler provides callback functionality.
 */
@NiagaraSlots
public abstract class BWebCallbackHandler
  extends BHttpCallbackHandler
{
  @Override
  public Type getType() { return TYPE; }
  /**
   * Loaded once when the class initializes; getType returns this value unless a subclass overrides
   * it.
   */
  public static final Type TYPE = Sys.loadType(BWebCallbackHandler.class);
}
