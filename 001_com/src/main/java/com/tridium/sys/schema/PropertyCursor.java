/*
 * Walks the properties of one BComplex: first its frozen properties in array order, then the
 * entries of its dynamic table, exposing the current property and its value. The index starts at
 * -1, so next must be called before any accessor. Each accessor maps the index into the frozen
 * array or, past it, into the dynamic slots, and throws CursorException beyond both. close sets a
 * flag that makes next return false and makes the checked accessors throw. The total count is
 * fixed at construction, so dynamic properties added later are not visited.
 */
package com.tridium.sys.schema;

import javax.baja.log.Log;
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

final class PropertyCursor
   implements SlotCursor<Property>
{
  
  PropertyCursor(BComplex target, NProperty[] frozen, DynamicTable dynamic)
  {
    this.object = target;
    this.frozen  = frozen;
    this.dynamic = dynamic;

    // A null dynamic table means only frozen properties are counted. For example, 5 frozen and 3
    // dynamic give count 8: indexes 0 to 4 are frozen and 5 to 7 are dynamic.
    this.count = dynamic == null ? frozen.length : frozen.length + dynamic.count;
  }

  public void close()
  {
    closed = true;
  }

  public final BObject target()
  {
    return object;
  }

  public final Context getContext()
  {
    return null;
  }

  public final boolean next()
  {
    index++;
    // The index advances even when the result is false, so a cursor past its end stays past it.
    return index < count && !closed;
  }

  /**
   * Returns true on the first property whose type access is 7, skipping the rest. A
   * RuntimeException while reading a property is logged only when tracing is on, and the loop
   * moves on to the next property.
   */
  public final boolean nextObject()
  {
    while (next())
    {
      try
      {
        Property property = property();
        // 7 is the type access of object-valued properties
        if (property.getTypeAccess() != 7) continue;
        return true;
      }
      catch(RuntimeException cause)
      {
        if (log.isTraceOn()) log.warning(cause.getMessage(), cause);
      }
    }
    return false;
  }

  public final boolean nextComponent()
  {
    while (next())
    {
      try
      {
        Property property = property();
        if (property.getTypeAccess() != 7) continue;
        // Reads the value so that only properties currently holding a component are returned.
        if (!object.get(property).isComponent()) continue;
        return true;
      }
      catch(RuntimeException cause)
      {
        if (log.isTraceOn()) log.warning(cause.getMessage(), cause);
      }
    }
    return false;
  }

  public final boolean next(Class<?> c)
  {
    while (next())
    {
      try
      {
        Property property = property();
        if (property.getTypeAccess() != 7) continue;
        // The class test runs on the current value; Class.isInstance returns false for null, so a
        // null value is skipped.
        if (!c.isInstance(object.get(property))) continue;
        return true;
      }
      catch(RuntimeException cause)
      {
        if (log.isTraceOn()) log.warning(cause.getMessage(), cause);
      }
    }
    return false;
  }

  public final Property slot()
  {
    checkClosed();
    if (index < frozen.length)
      return frozen[index];
    // Indexes past the frozen array are rebased into the dynamic slots; with 5 frozen, index 6
    // reads dynamic.slots[1].
    if (index - frozen.length < dynamic.count)
      return dynamic.slots[index - frozen.length];
    throw new CursorException("No more elements");
  }

  public final Property property()
  {
    checkClosed();
    if (index < frozen.length)
      return frozen[index];
    if (index - frozen.length < dynamic.count)
      return dynamic.slots[index - frozen.length];
    throw new CursorException("No more elements");
  }

  public final int getTypeAccess()
  {
    checkClosed();
    if (index < frozen.length)
      return frozen[index].typeAccess;
    if (index - frozen.length < dynamic.count)
      return dynamic.slots[index - frozen.length].typeAccess;
    throw new CursorException("No more elements");
  }

  public final BValue get()
  {
    checkClosed();
    if (index < frozen.length)
      return object.get(frozen[index]);
    if (index - frozen.length < dynamic.count)
      return object.get(dynamic.slots[index - frozen.length]);
    throw new CursorException("No more elements");
  }

  public final boolean getBoolean()
  {
    checkClosed();
    if (index < frozen.length)
      return object.getBoolean(frozen[index]);
    if (index - frozen.length < dynamic.count)
      return object.getBoolean(dynamic.slots[index - frozen.length]);
    throw new CursorException("No more elements");
  }

  public final int getInt()
  {
    checkClosed();
    if (index < frozen.length)
      return object.getInt(frozen[index]);
    if (index - frozen.length < dynamic.count)
      return object.getInt(dynamic.slots[index - frozen.length]);
    throw new CursorException("No more elements");
  }

  public final long getLong()
  {
    if (index < frozen.length)
      return object.getLong(frozen[index]);
    if (index - frozen.length < dynamic.count)
      return object.getLong(dynamic.slots[index - frozen.length]);
    throw new CursorException("No more elements");
  }

  public final float getFloat()
  {
    if (index < frozen.length)
      return object.getFloat(frozen[index]);
    if (index - frozen.length < dynamic.count)
      return object.getFloat(dynamic.slots[index - frozen.length]);
    throw new CursorException("No more elements");
  }

  public final double getDouble()
  {
    if (index < frozen.length)
      return object.getDouble(frozen[index]);
    if (index - frozen.length < dynamic.count)
      return object.getDouble(dynamic.slots[index - frozen.length]);
    throw new CursorException("No more elements");
  }

  public final String getString()
  {
    if (index < frozen.length)
      return object.getString(frozen[index]);
    if (index - frozen.length < dynamic.count)
      return object.getString(dynamic.slots[index - frozen.length]);
    throw new CursorException("No more elements");
  }

  /**
   * Returns the current slot as an Action only when it is one; any other slot gives
   * CursorException.
   */
  public final Action action()
  {
    Slot property = slot();
    if (property.isAction()) return property.asAction();
    throw new CursorException("not action");
  }

  public final Topic topic()
  {
    checkClosed();
    Slot property = slot();
    if (property.isTopic()) return property.asTopic();
    throw new CursorException("not topic");
  }

  private void checkClosed()
  {
    if (closed) throw new CursorException("cursor was closed");
  }

  private BComplex object;
  private NProperty[] frozen;
  private DynamicTable dynamic;

  private int count;
  private int index = -1;
  /**
   * Volatile, so a close from another thread is seen by next and by the checked accessors.
   */
  private volatile boolean closed;

  private final static Log log = Log.getLog("baja.PropertyCursor");
}
