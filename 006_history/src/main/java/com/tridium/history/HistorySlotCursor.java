/*
 * Walks the slots of a history's config through a wrapped cursor, but presents them as slots of
 * the history. The wrapped cursor does all moving and supplies the values and context. target()
 * answers the history. slot() and property() pass the config's current slot, with the history's
 * type, to HistoryProperty.
 */
package com.tridium.history;

import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Topic;

/**
 * A cursor over the slots of a history's config that shows them as slots of
 * the history.
 */
class HistorySlotCursor<T extends Slot>
  implements SlotCursor<T>
{
  HistorySlotCursor(BHistory history, SlotCursor<T> cursor)
  {
    this.history = history;
    this.cursor = cursor;
  }

  /**
   * Answers the history, not the config that the wrapped cursor walks.
   */
  public BObject target() { return history; }
  public boolean next() { return cursor.next(); }
  public boolean nextObject() { return cursor.nextObject(); }
  public boolean nextComponent() { return cursor.nextComponent(); }
  public boolean next(Class<?> cls) { return cursor.next(cls); }

  /**
   * Builds a new wrapper from the wrapped cursor's current slot on each call, and casts it to the
   * cursor's slot kind T.
   */
  @SuppressWarnings("unchecked")
  public T slot() { return (T)HistoryProperty.makeSlot(history.getType(), cursor.slot()); }

  public Property property() { return HistoryProperty.makeProperty(history.getType(), cursor.property()); }
  public Action action() { return cursor.action(); }
  public Topic topic() { return cursor.topic(); }
  public int getTypeAccess() { return cursor.getTypeAccess(); }
  public BValue get() { return cursor.get(); }
  public boolean getBoolean() { return cursor.getBoolean(); }
  public int getInt() { return cursor.getInt(); }
  public long getLong() { return cursor.getLong(); }
  public float getFloat() { return cursor.getFloat(); }
  public double getDouble() { return cursor.getDouble(); }
  public String getString() { return cursor.getString(); }
  public Context getContext() { return cursor.getContext(); }
  public void close() { cursor.close(); }

  /**
   * Its type goes to HistoryProperty with each slot and property handed out.
   */
  private final BHistory history;
  private final SlotCursor<T> cursor;
}
