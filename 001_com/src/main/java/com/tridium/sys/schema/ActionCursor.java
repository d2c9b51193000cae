/*
 * Walks a component's actions: first every entry of the frozen NAction array in order, then only
 * those dynamic-table slots whose isAction() is true. One index spans both ranges; values past
 * frozen.length address dynamic.slots at index minus frozen.length. Call next() and get true
 * before slot() or action(). The property, value and typed-get methods always throw, since this
 * cursor yields only actions.
 */
package com.tridium.sys.schema;

import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.CursorException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Topic;

/**
 * ActionCursor implements SlotCursor<Action>
 *
 */
final class ActionCursor
  implements SlotCursor<Action>
{

  ActionCursor(BComplex object, NAction[] frozen, DynamicTable dynamic)
  {
    this.object  = object;
    this.frozen  = frozen;
    this.dynamic = dynamic;
  }

  public void close() { closed = true; }

  public BObject target() { return object; }

  public Context getContext() { return null; }
  
  public boolean next()
  {
    if (closed) return false;
    // The index starts at -1, so the first call lands on frozen entry 0; frozen entries are
    // returned without any isAction() check.
    if (++index < frozen.length) return true;
    if (dynamic == null) return false;
    // Skips non-action dynamic slots and stops on the first action. Example: with two frozen
    // actions and dynamic slots [property, action], index 2 maps to slot 0 and is skipped, then
    // index 3 maps to slot 1 and is returned.
    while (index - frozen.length < dynamic.count)
    {
      if (dynamic.slots[index - frozen.length].isAction()) return true;
      index++;
    }
    return false;
  }
  
  public boolean nextObject() { throw new CursorException("Only for iterating through properties"); }

  public boolean nextComponent() { throw new CursorException("Only for iterating through properties"); }

  public boolean next(Class c) { throw new CursorException("Only for iterating through properties"); }
  
  public Action slot()
  {
    if (closed) throw new CursorException("cursor was closed");
    if (index < frozen.length) return frozen[index];
    if (index - frozen.length < dynamic.count) return (Action)dynamic.slots[index - frozen.length];
    throw new CursorException("No more elements");
  }
  
  public Action action() { return slot().asAction(); }

  public Property property() { throw new CursorException("not property"); }
  
  public int getTypeAccess() { throw new CursorException("not property"); }
  
  public BValue get() { throw new CursorException("not property"); }

  public boolean getBoolean() { throw new CursorException("not property"); }
  
  public int getInt() { throw new CursorException("not property"); }
  
  public long getLong() { throw new CursorException("not property"); }

  public float getFloat() { throw new CursorException("not property"); }
  
  public double getDouble() { throw new CursorException("not property"); }
  
  public String getString() { throw new CursorException("not property"); }

  public Topic topic() { throw new CursorException("not topic"); }
  
  private int index = -1;
  /**
   * Volatile, so a close() made on another thread is seen by later next() and slot() calls.
   */
  private volatile boolean closed;
  private final BComplex object;
  private final NAction[] frozen;
  private final DynamicTable dynamic;

}
