package javax.baja.collection;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

/**
 * FilteredIterator passes on only those elements of another
 * iterator which the predicate accepts, in their original order.
 */
public class FilteredIterator<T>
  implements Iterator<T>
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Create an iterator over the elements of the source that the
   * predicate accepts.
   */
  public FilteredIterator(Predicate<? super T> predicate, Iterator<T> source)
  {
    this.predicate = predicate;
    this.source = source;
  }

////////////////////////////////////////////////////////////////
// Iterator
////////////////////////////////////////////////////////////////

  /**
   * Is there another accepted element?
   */
  @Override
  public boolean hasNext()
  {
    // A found element waits in pending, so repeated hasNext calls consume nothing more from the
    // source. A separate flag lets accepted null elements pass through.
    while (!hasPending && source.hasNext())
    {
      T candidate = source.next();
      // The predicate runs once for each source element, and only inside hasNext.
      if (predicate.test(candidate))
      {
        pending = candidate;
        hasPending = true;
      }
    }
    return hasPending;
  }

  /**
   * Get the next accepted element.
   *
   * @throws NoSuchElementException if there is none
   */
  @Override
  public T next()
  {
    if (!hasNext()) throw new NoSuchElementException();
    T result = pending;
    // Clearing the reference keeps the iterator from holding on to a returned element.
    pending = null;
    hasPending = false;
    return result;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final Predicate<? super T> predicate;
  private final Iterator<T> source;
  private T pending;
  private boolean hasPending;
}
