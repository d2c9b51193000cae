package com.tridium.util;

import java.util.NoSuchElementException;

import javax.baja.sys.Context;
import javax.baja.sys.IterableCursor;

/**
 * EmptyCursor is an IterableCursor which navigates over an empty
  * set of elements. next() always returns false, and get() always 
  * throws NoSuchElementException.
 *
 */
public class EmptyCursor<T>
implements IterableCursor<T>
{
  /**
   * The context is only stored and returned; the cursor never yields an element.
   */
  public EmptyCursor(Context cx) {
    context = cx;
  }

  public T get()
  {
    throw new NoSuchElementException();
  }

  /**
   * Get the context of this cursor.
   */
  public Context getContext() { return context; }

  public boolean next() { return false; }

  public void close() {} // no op

  ///////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////
  private final Context context;
}
