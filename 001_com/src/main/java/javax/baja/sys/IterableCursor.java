package javax.baja.sys;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * IterableCursor is a cursor that can also be walked with a for-each
 * loop; the iterator advances this cursor itself.
 */
public interface IterableCursor<T>
  extends Cursor<T>, Iterable<T>
{
  /**
   * Get an iterator that advances this cursor and answers its values.
   */
  @Override
  default Iterator<T> iterator()
  {
    // The iterator shares this cursor's position, so two iterators advance the same cursor.
    return new Iterator<T>()
    {
      public boolean hasNext()
      {
        // fetched makes repeated hasNext calls advance the cursor only once.
        if (!fetched)
        {
          more = IterableCursor.this.next();
          fetched = true;
        }
        return more;
      }

      public T next()
      {
        if (!hasNext()) throw new NoSuchElementException();
        // Clearing fetched makes the next hasNext advance again.
        fetched = false;
        return IterableCursor.this.get();
      }

      boolean fetched;
      boolean more;
    };
  }
}
