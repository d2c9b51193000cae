package com.tridium.sys.engine;

import javax.baja.sys.Knob;

/**
 * NKnob is the engine's base for a link from a source slot to a target component/slot.
 */
public abstract class NKnob
  implements Knob
{

  /**
   * Constructor with assigned id.
   * 
   * @param id The knob identifier
   */
  NKnob(int id)
  {
    // The id is what SlotKnobs.get matches on.
    this.id = id;
  }

////////////////////////////////////////////////////////////////
//Local & Proxy
////////////////////////////////////////////////////////////////

  /**
   * Return if this is locally started.  If Remote then it
   * it has a local proxy running livelinks on its behalf.
   */
  public abstract boolean isLocal();

  /**
   * Return if this is a local proxy representing a
   * remote component.  If this is a proxy then
   * the source is remote and the target is resolved
   * from the local address space of the engine.
   */
  public abstract boolean isProxy();

  /**
   * Copy state from old proxy during rejoin.
   */
  public abstract void copyFrom(NKnob old);

////////////////////////////////////////////////////////////////
//Debug
////////////////////////////////////////////////////////////////

  /**
   * Return source slot, target ord and target slot; the ord
   * shows as ??? if it cannot be obtained.
   */
  public String toString()
  {
    // Falls back to ??? so that debug output never fails on an ord that cannot be resolved.
    String targetOrd = "???";
    try { targetOrd = String.valueOf(getTargetOrd()); } catch(Exception e) {}

    StringBuffer s = new StringBuffer();
    s.append(getSourceSlotName()).append("->").
      append(targetOrd).append('.').append(getTargetSlotName());
    return s.toString();
  }

  // field
  public final int id;
}
