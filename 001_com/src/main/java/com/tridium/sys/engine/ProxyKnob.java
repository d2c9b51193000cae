/*
 * Holds a knob whose source is a local component and slot, while the target is known only by ord
 * and slot name. For that reason getLink, getTargetComponent and getTargetSlot all return null.
 * The caller supplies the id. copyFrom takes the target ord and slot name from an earlier
 * ProxyKnob and keeps this knob's own source.
 */
package com.tridium.sys.engine;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.Slot;

public final class ProxyKnob
  extends NKnob
{

  /**
   * Construct with assigned id.
   * 
   * @param id The knob identifier.
   * @param source The source object
   * @param sourceSlot The source slot
   * @param targetOrd The target ordinal
   * @param targetSlot The target slot
   */
  public ProxyKnob(int id, BComponent source, Slot sourceSlot, BOrd targetOrd, String targetSlot)
  {
    super(id);
    this.source       = source;
    this.sourceSlot   = sourceSlot;
    this.targetOrd    = targetOrd;
    this.targetSlot   = targetSlot;
  }

  @Override
  public final boolean isLocal() { return false; }

  public final boolean isProxy() { return true; }

  public BLink getLink() { return null; }

  public BOrd getTargetOrd() { return targetOrd; }

  public BComponent getTargetComponent() { return null; }

  public String getTargetSlotName() { return targetSlot; }

  public Slot getTargetSlot() { return null; }

  /**
   * Requires a non-null source component, since it calls getOrdInSpace on it.
   */
  public BOrd getSourceOrd() { return source.getOrdInSpace(); }

  public BComponent getSourceComponent() { return source; }

  public String getSourceSlotName() { return sourceSlot.getName(); }

  public Slot getSourceSlot() { return sourceSlot; }

  public void copyFrom(NKnob old)
  {
    try
    {
      // If old is not a ProxyKnob, the cast fails, the exception is printed, and this knob keeps
      // its current target.
      ProxyKnob pk = (ProxyKnob)old;
      this.targetOrd = pk.targetOrd;
      this.targetSlot = pk.targetSlot;
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  BComponent source;
  Slot       sourceSlot;

  BOrd       targetOrd;
  String     targetSlot;
}
