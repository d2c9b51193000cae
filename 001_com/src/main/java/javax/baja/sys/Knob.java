package javax.baja.sys;

import javax.baja.naming.BOrd;

/**
 * Knob is the source end of a link: a target slot that feeds from a
 * slot of this component. A local knob has the link itself; a proxy
 * knob stands for a link whose target lives elsewhere.
 */
public interface Knob
{

////////////////////////////////////////////////////////////////
// Link
////////////////////////////////////////////////////////////////

  /**
   * Get the link, or null if the target is not local.
   */
  BLink getLink();

  /**
   * Return true if the link is started locally.
   */
  boolean isLocal();

////////////////////////////////////////////////////////////////
// Source
////////////////////////////////////////////////////////////////

  /**
   * Get the source component.
   */
  BComponent getSourceComponent();

  /**
   * Get the source slot.
   */
  Slot getSourceSlot();

  /**
   * Get the name of the source slot.
   */
  default String getSourceSlotName() { return getSourceSlot().getName(); }

////////////////////////////////////////////////////////////////
// Target
////////////////////////////////////////////////////////////////

  /**
   * Get the target component, or null if it is not local.
   */
  BComponent getTargetComponent();

  /**
   * Get the target slot, or null if it is not local.
   */
  Slot getTargetSlot();

  /**
   * Get the ord of the target component in its space.
   */
  default BOrd getTargetOrd() { return getTargetComponent().getOrdInSpace(); }

  /**
   * Get the name of the target slot.
   */
  default String getTargetSlotName() { return getTargetSlot().getName(); }
}
