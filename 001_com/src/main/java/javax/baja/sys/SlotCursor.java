package javax.baja.sys;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * SlotCursor walks the slots of a target object; get() and the typed
 * getters read the value of the current property. A for-each loop
 * over the cursor answers the slots.
 */
public interface SlotCursor<T extends Slot>
  extends Cursor<BValue>, Iterable<T>
{

////////////////////////////////////////////////////////////////
// Navigation
////////////////////////////////////////////////////////////////

  /**
   * Get the object whose slots are walked.
   */
  BObject target();

  /**
   * Advance to the next property whose value is not a simple.
   */
  boolean nextObject();

  /**
   * Advance to the next property whose value is a component.
   */
  boolean nextComponent();

  /**
   * Advance to the next property whose value is an instance of the class.
   */
  boolean next(Class<?> cls);

////////////////////////////////////////////////////////////////
// Current slot
////////////////////////////////////////////////////////////////

  /**
   * Get the current slot.
   */
  T slot();

  /**
   * Get the current slot as a property.
   */
  Property property();

  /**
   * Get the current slot as an action.
   */
  Action action();

  /**
   * Get the current slot as a topic.
   */
  Topic topic();

  /**
   * Get the accessor kind of the current property.
   */
  int getTypeAccess();

////////////////////////////////////////////////////////////////
// Current value
////////////////////////////////////////////////////////////////

  /**
   * Get the value of the current property.
   */
  @Override
  BValue get();

  /**
   * Get the value of the current property as a boolean.
   */
  boolean getBoolean();

  /**
   * Get the value of the current property as a int.
   */
  int getInt();

  /**
   * Get the value of the current property as a long.
   */
  long getLong();

  /**
   * Get the value of the current property as a float.
   */
  float getFloat();

  /**
   * Get the value of the current property as a double.
   */
  double getDouble();

  /**
   * Get the value of the current property as a string.
   */
  String getString();

////////////////////////////////////////////////////////////////
// Iterable
////////////////////////////////////////////////////////////////

  /**
   * Get an iterator that advances this cursor and answers its slots.
   */
  @Override
  default Iterator<T> iterator()
  {
    return new Iterator<T>()
    {
      public boolean hasNext()
      {
        // Each call of hasNext advances the cursor at most once. Without this flag, calling
        // hasNext twice before next would skip a slot.
        if (!fetched)
        {
          more = SlotCursor.this.next();
          fetched = true;
        }
        return more;
      }

      public T next()
      {
        // A call to next without an earlier hasNext still advances the cursor through hasNext.
        if (!hasNext()) throw new NoSuchElementException();
        // Clearing the flag makes the following hasNext advance again. slot() is read before that,
        // so it is the slot just reached.
        fetched = false;
        return SlotCursor.this.slot();
      }

      // Both flags start false, so the first hasNext moves the cursor. The cursor itself is
      // shared, so two iterators, or direct next() calls, move the same position.
      boolean fetched;
      boolean more;
    };
  }
}
