package com.tridium.sys.schema;

import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.CursorException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Topic;

/**
 * Cursor over the frozen and dynamic slots of a complex.
 */
final class SlotsCursor
  implements SlotCursor<Slot>
{
  SlotsCursor(BComplex object, NSlot[] frozen, DynamicTable dynamic)
  {
    this.object = object;
    this.frozen = frozen;
    this.dynamic = dynamic;
    // The count is fixed here, so dynamic slots added after construction are not visited. Frozen
    // slots come first, then dynamic ones.
    this.count = ((dynamic == null) ? frozen.length : frozen.length + dynamic.count);
  }

////////////////////////////////////////////////////////////////
// SlotCursor
////////////////////////////////////////////////////////////////

  /**
   * Return target.
   */
  public BObject target() { return object; }

  /**
   * Return always null.
   */
  public Context getContext() { return null; }

  /**
   * Position cursor at next slot.  Return true if we
   * are pointed to another position.
   */
  public boolean next()
  {
    // The index advances even after close(), but a closed cursor always reports false.
    return ++index < count && !closed;
  }

  /**
   * Position cursor at next object.
   * Return true if we are pointed to another object.
   */
  public boolean nextObject()
  {
    while (next())
    {
      try
      {
        Slot slot = slot();
        if (!slot.isProperty()) continue;
        // 7 is the object type access
        if (slot.asProperty().getTypeAccess() != 7) 
          continue;

        return true;
      } 
      catch(RuntimeException e)
      {
        // A slot that throws while being read is logged and skipped, and iteration continues with
        // the next slot.
        e.printStackTrace();
      }
    }
    return false;
  }

  /**
   * Position cursor at next object which is also a component.
   * Return true if we are pointed to another component.
   */
  public boolean nextComponent()
  {
    while (nextObject())
    {
      // nextObject has already left only object-typed properties, so get() returns a value here.
      if (object.get(slot().asProperty()).isComponent())
        return true;
    }
    return false;
  }

  /**
   * Position cursor at next property which has a value
   * of the specified type (using instanceof semantics).
   * Return true if we are pointed to another object.
   */
  public boolean next(Class<?> type)
  {
    while (next())
    {
      try
      {
        Slot slot = slot();
        if (!slot.isProperty()) continue;
        Property prop = slot.asProperty();
        if (prop.getTypeAccess() != 7) continue;
        if (type.isInstance(object.get(prop)))
          return true;
      } 
      catch(RuntimeException e)
      {
        e.printStackTrace();
      }
    }
    return false;
  }

  /**
   * Get the slot for current position.
   */
  public Slot slot()
  {
    // This check comes before the index, so a closed cursor throws even at a valid position.
    if (closed) throw new CursorException("cursor was closed");
    // Indices past the frozen slots map into the dynamic table: with 3 frozen slots, index 4 is
    // dynamic.slots[1].
    if (index < frozen.length)
      return frozen[index];
    else
      return dynamic.slots[index-frozen.length];
  }

  /**
   * Get the property for current position.
   */
  public Property property()
  {
    Slot slot = slot();
    if (slot.isProperty()) return slot.asProperty();
    throw new CursorException("not a property");
  }

  /** Get the property type access: Property.OBJECT, BYTE, etc */
  public int getTypeAccess()
  {
    return slot().asProperty().getTypeAccess();
  }

  /**
   * Get the object property for current position.
   */
  public BValue get()
  {
    return object.get(property());
  }

  /**
   * Get the primitive data payload for boolean properties.
   */
  public boolean getBoolean() { return object.getBoolean(slot().asProperty()); }

  /**
   * Get the primitive data payload for integer properties
   * including byte, short, int, and enum.
   */
  public int getInt() { return object.getInt(slot().asProperty()); }

  /**
   * Get the primitive data payload for long properties.
   */
  public long getLong() { return object.getLong(slot().asProperty()); }

  /**
   * Get the primitive data payload for float properties.
   */
  public float getFloat() { return object.getFloat(slot().asProperty()); }

  /**
   * Get the primitive data payload for double properties.
   */
  public double getDouble() { return object.getDouble(slot().asProperty()); }

  /**
   * Get the primitive data payload for String properties.
   */
  public String getString() { return object.getString(slot().asProperty()); }

  /**
   * Get the action for current position.
   */
  public Action action()
  {
    Slot slot = slot();
    if (slot.isAction()) return slot.asAction();
    throw new CursorException("not an action");
  }

  /**
   * Get the topic for current position.
   */
  public Topic topic()
  {
    Slot slot = slot();
    if (slot.isTopic()) return slot.asTopic();
    throw new CursorException("not a topic");
  }

  /**
   * Close this cursor - afterwards next() returns false and
   * accessing the current slot throws an exception.
   */
  public void close() { closed = true; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BComplex object;
  private NSlot[] frozen;      // frozen slots
  private DynamicTable dynamic;  // dynamic slots
  private int count;
  /**
   * -1 means before the first slot. next() must be called before slot(), otherwise frozen[-1]
   * throws ArrayIndexOutOfBoundsException.
   */
  private int index = -1;
  /**
   * Volatile so that a close() from another thread is seen by next() and slot().
   */
  private volatile boolean closed;

}
