package javax.baja.collection;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.baja.sys.BValue;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;

/**
 * SlotCursorIterator adapts a SlotCursor to the java.util iteration
 * and stream types. The cursor is closed once it is exhausted.
 */
public final class SlotCursorIterator
{
  private SlotCursorIterator()
  {
  }

////////////////////////////////////////////////////////////////
// Adapters
////////////////////////////////////////////////////////////////

  /**
   * Get an iterator over the values of the slots walked by the cursor.
   */
  public static Iterator<BValue> iterator(final SlotCursor<? extends Slot> cursor)
  {
    return adapt(cursor, SlotCursor::get);
  }

  /**
   * Get a stream of the slots walked by the cursor that are instances
   * of the given class. Closing the stream closes the cursor.
   */
  public static <S extends Slot> Stream<S> stream(final SlotCursor<? extends Slot> cursor, final Class<S> cls)
  {
    Iterator<Slot> slots = adapt(cursor, SlotCursor::slot);
    Spliterator<? extends Slot> split = Spliterators.spliteratorUnknownSize(slots, Spliterator.ORDERED | Spliterator.NONNULL);
    // onClose covers a stream closed before it is exhausted. One that runs to the end was already
    // closed by adapt, so close may be called twice.
    return StreamSupport.stream(split, false)
      .filter(cls::isInstance)
      .map(cls::cast)
      .onClose(cursor::close);
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  /**
   * An iterator that advances the cursor, answers what the getter reads
   * at each position, and closes the cursor once it is exhausted.
   */
  private static <T> Iterator<T> adapt(final SlotCursor<? extends Slot> cursor,
                                       final Function<SlotCursor<? extends Slot>, T> getter)
  {
    return new Iterator<T>()
    {
      @Override
      public boolean hasNext()
      {
        // fetched records that the cursor was already advanced for the waiting slot, so repeated
        // hasNext calls skip nothing.
        if (!fetched)
        {
          more = cursor.next();
          fetched = true;
          // The cursor is closed only when it runs out; an iterator abandoned early leaves it
          // open.
          if (!more) cursor.close();
        }
        return more;
      }

      @Override
      public T next()
      {
        if (!hasNext()) throw new NoSuchElementException();
        fetched = false;
        // The getter reads the cursor's current position, so it must run before the cursor moves
        // again.
        return getter.apply(cursor);
      }

      private boolean fetched;
      private boolean more;
    };
  }
}
