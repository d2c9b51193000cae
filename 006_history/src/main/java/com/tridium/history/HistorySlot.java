package com.tridium.history;

import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * A slot of a history's config shown as a slot of the history: it answers the
 * history's type as its declaring type and the config's slot for the rest.
 */
class HistorySlot
  implements Slot
{
  HistorySlot(Type declaringType, Slot slot)
  {
    this.declaringType = declaringType;
    this.slot = slot;
  }

  public String getName() { return slot.getName(); }
  /**
   * The one answer not taken from the config's slot.
   */
  public Type getDeclaringType() { return declaringType; }
  public String getDefaultDisplayName(Context cx) { return slot.getDefaultDisplayName(cx); }
  public int getDefaultFlags() { return slot.getDefaultFlags(); }
  public BFacets getFacets() { return slot.getFacets(); }
  public boolean isFrozen() { return slot.isFrozen(); }
  public boolean isDynamic() { return slot.isDynamic(); }
  /**
   * Decided by the wrapped slot's class rather than by asking it.
   */
  public boolean isProperty() { return slot instanceof Property; }
  public boolean isAction() { return slot.isAction(); }
  public boolean isTopic() { return slot.isTopic(); }
  public Topic asTopic() { return slot.asTopic(); }

  public boolean equals(Object o)
  {
    // Equality and hash ignore the declaring type: wrappers of the same config slot are equal
    // under any history type. A wrapper never equals the bare slot.
    return o instanceof HistorySlot && ((HistorySlot)o).slot.equals(slot);
  }

  public int hashCode() { return slot.hashCode(); }

  public String toString() { return slot.toString(); }

  /** The config's own slot. */
  final Slot slot;
  private final Type declaringType;
}
