/*
 * Abstract base for JAAS callback handlers that are also Baja structs and agents; it registers
 * only its Type and leaves handle to subclasses.
 */
package com.tridium.authn;

import javax.baja.agent.BIAgent;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.security.auth.callback.CallbackHandler;

@NiagaraSlots
public abstract class BCallbackHandler extends BStruct implements CallbackHandler, BIAgent
{
  public static final Type TYPE = Sys.loadType(BCallbackHandler.class);

  @Override
  public Type getType() { return TYPE; }
}
