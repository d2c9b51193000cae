package com.tridium.history;

import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Type;

/**
 * A property of a history's config shown as a property of the history.
 */
class HistoryProperty
  extends HistorySlot
  implements Property
{
  HistoryProperty(Type declaringType, Property property)
  {
    super(declaringType, property);
  }

  /**
   * The slot of the config shown as a slot of a history of the given type.
   */
  static Slot makeSlot(Type declaringType, Slot slot)
  {
    // A property is wrapped as HistoryProperty so callers can still cast it to Property; any other
    // slot gets a plain HistorySlot.
    if (slot instanceof Property) return makeProperty(declaringType, (Property)slot);
    return new HistorySlot(declaringType, slot);
  }

  /**
   * The property of the config shown as a property of a history of the given type.
   */
  static Property makeProperty(Type declaringType, Property property)
  {
    return new HistoryProperty(declaringType, property);
  }

  /**
   * The constructor takes only a Property, so this cast always holds.
   */
  private Property property() { return (Property)slot; }

  /**
   * Value type, default and access come from the config's property; only the declaring type
   * differs.
   */
  public Type getType() { return property().getType(); }
  public Type getType(BObject base) { return property().getType(base); }
  public BValue getDefaultValue() { return property().getDefaultValue(); }
  public boolean isEquivalentToDefaultValue(BValue v) { return property().isEquivalentToDefaultValue(v); }
  public int getTypeAccess() { return property().getTypeAccess(); }
  public boolean isTypeFinal() { return property().isTypeFinal(); }
}
