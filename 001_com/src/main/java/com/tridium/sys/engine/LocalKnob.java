/*
 * Provides a knob backed directly by a BLink, reading every source and target getter through the
 * link, so answers follow the link's current state. Each instance takes its id from a class-wide
 * counter that starts at zero.
 */
package com.tridium.sys.engine;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.Slot;

/**
 * LocalKnob represents an active BLink handle between two local components.
 */
public final class LocalKnob
  extends NKnob
{

  public LocalKnob(BLink link)
  {
    super(idCounter++);
    this.link = link;
  }

  public final boolean isLocal() { return true; }

  public final boolean isProxy() { return false; }

  /**
   * Copies no state from the old knob; it only prints the current stack trace.
   */
  public void copyFrom(NKnob old) { Thread.dumpStack(); }

  public BLink getLink() { return link; }

  /**
   * Resolves the target component through the link, so this requires the link's target component
   * to be non-null.
   */
  public BOrd getTargetOrd() { return link.getTargetComponent().getOrdInSpace(); }

  public BComponent getTargetComponent() { return link.getTargetComponent(); }

  public String getTargetSlotName() { return link.getTargetSlotName(); }

  public Slot getTargetSlot() { return link.getTargetSlot(); }

  public BOrd getSourceOrd() { return link.getSourceOrd(); }

  public BComponent getSourceComponent() { return link.getSourceComponent(); }

  public String getSourceSlotName() { return link.getSourceSlotName(); }

  public Slot getSourceSlot() { return link.getSourceSlot(); }

  public final BLink link;
  private static int idCounter;

}
