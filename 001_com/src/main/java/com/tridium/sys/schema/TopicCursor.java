/*
 * Iterates the topics of one complex object: first every frozen NTopic in array order, then only
 * those dynamic slots that are topics. A single index runs across both ranges. Below frozen.length
 * it points into the frozen array, and at or above it the difference is the offset into the
 * dynamic table's slots. next moves the index and slot reads the slot it stopped on, so slot
 * belongs after a next that returned true. Property, action and filtered-iteration methods all
 * throw CursorException.
 */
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

////////////////////////////////////////////////////////////////
// TopicCursor
////////////////////////////////////////////////////////////////

final class TopicCursor
  implements SlotCursor<Topic>
{

  TopicCursor(BComplex object, NTopic[] frozen, DynamicTable dynamic)
  {
    this.object = object;
    this.frozen  = frozen;
    this.dynamic = dynamic;
  }

  @Override
  public void close()
  {
    closed = true;
  }

  @Override
  public BObject target()
  {
    return object;
  }

  @Override
  public Context getContext()
  {
    return null;
  }

  @Override
  public boolean next()
  {
    // close only sets this flag, which is volatile so that a close made on another thread is seen
    // here.
    if (closed) return false;

    index++;
    if (index < frozen.length) return true;
    if (dynamic == null) return false;

    // Non-topic dynamic slots are skipped here. For example, with two frozen topics and dynamic
    // slots [property, topic], the third call moves index from 2 past the property to 3 and
    // returns true, and slot() then returns dynamic slot 1.
    while(index-frozen.length < dynamic.count)
    {
      Slot s = dynamic.slots[index-frozen.length];
      if (s.isTopic()) return true;
      index++;
    }

    return false;
  }

  @Override
  public boolean nextObject()
  {
    throw new CursorException("Only for iterating through properties");
  }

  @Override
  public boolean nextComponent()
  {
    throw new CursorException("Only for iterating through properties");
  }

  @Override
  public boolean next(Class<?> slotClass)
  {
    throw new CursorException("Only for iterating through properties");
  }

  @Override
  public Topic slot()
  {
    if (closed) throw new CursorException("cursor was closed");
    if (index < frozen.length) return frozen[index];
    if (index-frozen.length < dynamic.count) return (Topic)dynamic.slots[index-frozen.length];
    throw new CursorException("No more elements");
  }

  @Override
  public Topic topic()
  {
    return slot().asTopic();
  }

  @Override
  public Property property()
  {
    throw new CursorException("not property");
  }

  @Override
  public int getTypeAccess()
  {
    throw new CursorException("not property");
  }

  @Override
  public BValue get()
  {
    throw new CursorException("not property");
  }

  @Override
  public boolean getBoolean()
  {
    throw new CursorException("not property");
  }

  @Override
  public int getInt()
  {
    throw new CursorException("not property");
  }

  @Override
  public long getLong()
  {
    throw new CursorException("not property");
  }

  @Override
  public float getFloat()
  {
    throw new CursorException("not property");
  }

  @Override
  public double getDouble()
  {
    throw new CursorException("not property");
  }

  @Override
  public String getString()
  {
    throw new CursorException("not property");
  }

  @Override
  public Action action()
  {
    throw new CursorException("not action");
  }

/////////////////////////////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////////////////////////////

  private volatile boolean closed;

  private BComplex object;  // owner object
  private NTopic[] frozen;
  private DynamicTable dynamic;

  /**
   * Starts before the first element so that the first next lands on index 0.
   */
  private int index = -1;

}
