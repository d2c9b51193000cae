/*
 * Gives a SlotCursor over no slots: every advance method reports false at once, so a normal
 * while-next loop ends before touching any element. Only the target and context passed to the
 * constructor can be read back. All per-slot accessors throw CursorException because there is
 * never a current slot, and close does nothing since no resources are held.
 */
package com.tridium.util;

import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.CursorException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Topic;

/**
 * EmptySlotCursor is an empty, "do nothing" SlotCursor implementation. It
 * is typically used for targets that don't support the notion
 * of slots as a convenience.
 *
 */
public final class EmptySlotCursor implements SlotCursor<Slot> {

  /**
   * Both arguments are stored as given with no null check; target() and getContext() simply hand
   * them back.
   */
  public EmptySlotCursor(BObject target, Context cx)
  {
    this.target = target;
    this.cx     = cx;
  }

////////////////////////////////////////////////////////////////
// Cursor
////////////////////////////////////////////////////////////////

  public final Context getContext() { return cx; }

  /**
   * Always false, so the cursor starts and stays past its end; the masked, component and object
   * variants below behave the same way.
   */
  public final boolean next() { return false; }

  public final boolean next(Class<?> mask) { return false; }

  public final boolean nextComponent() { return false; }

  public final boolean nextObject() { return false; }

  public final BObject target() { return target; }

  /**
   * No element is ever current, so reading one is an error rather than a null result.
   */
  public final BValue get()
  {
    throw new CursorException("Empty Slot Cursor");
  }

  /**
   * Nothing to release, so calling it any number of times has no effect, and target() and
   * getContext() still work afterwards.
   */
  public final void close() {}

////////////////////////////////////////////////////////////////
// SlotCursor
////////////////////////////////////////////////////////////////

  public final Slot slot()
  {
    throw new CursorException("Empty Slot Cursor");
  }

  public final Property property()
  {
    throw new CursorException("Empty Slot Cursor");
  }

  public final Action action()
  {
    throw new CursorException("Empty Slot Cursor");
  }

  public final Topic topic()
  {
    throw new CursorException("Empty Slot Cursor");
  }

  public final int getTypeAccess()
  {
    throw new CursorException("Empty Slot Cursor");
  }

  public final boolean getBoolean()
  {
    throw new CursorException("Empty Slot Cursor");
  }

  public final int getInt()
  {
    throw new CursorException("Empty Slot Cursor");
  }

  public final long getLong()
  {
    throw new CursorException("Empty Slot Cursor");
  }

  public final float getFloat()
  {
    throw new CursorException("Empty Slot Cursor");
  }

  public final double getDouble()
  {
    throw new CursorException("Empty Slot Cursor");
  }

  public final String getString()
  {
    throw new CursorException("Empty Slot Cursor");
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final BObject target;
  private final Context cx;

}
