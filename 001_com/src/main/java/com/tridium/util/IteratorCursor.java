package com.tridium.util;

import java.util.Iterator;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.CursorException;
import javax.baja.sys.IterableCursor;

/**
 * Convenience class to make an IterableCursor out of any Iterator.
 */
public class IteratorCursor<T extends BObject>
  implements IterableCursor<T>
{
  public IteratorCursor(BObject target, Iterator<T> values)
  {
    this(target, values, null);
  }

  public IteratorCursor(BObject target, Iterator<T> values, Context context)
  {
    this.target = target;
    this.values = values;
    this.context = context;
  }

  /**
   * Close this cursor.
   */
  public void close()
  {
    closed = true;
  }

  /**
   * Return the context of this cursor.
   */
  public Context getContext()
  {
    return context;
  }

  /**
   * Return the target of this cursor.
   */
  public BObject target()
  {
    return target;
  }

  /**
   * Advance this cursor once.  Return true if it
   * now points at a value.
   */
  public boolean next()
  {
    // Once closed, next() returns false even if the iterator has more values; hasNext() is still
    // called first.
    if (values.hasNext() && !closed)
    {
      current = values.next();
      return true;
    }
    current = null;
    return false;
  }

  public boolean nextObject()
  {
    while (next())
    {
      // Skips simple boxed values, returning true only for other object types.
      if (!(current instanceof BBoolean) &&
          !(current instanceof BInteger) &&
          !(current instanceof BFloat) &&
          !(current instanceof BString))
        return true;
    }
    return false;
  }

  /**
   * Get the value the cursor currently points at.
   */
  public final T get()
  {
    // After close() get() throws; after next() returned false it returns whatever getValue(null)
    // yields.
    if (closed)
      throw new CursorException("cursor was closed");
    return (T)getValue(current);
  }

  /**
   * Subclasses may override this to map each raw value before get() casts it to T.
   */
  protected BObject getValue(BObject val) { return val; }
  
  private final BObject    target;
  private final Iterator<T> values;
  private BObject          current;
  private final Context        context;
  /**
   * Volatile so close() from another thread is seen by the next call to next() or get().
   */
  private volatile boolean closed;
}
