/*
 * Concatenates an array of iterators into one sequence. hasNext moves index past exhausted
 * iterators, and next delegates to the current one or throws NoSuchElementException once every
 * iterator is exhausted.
 */
package javax.baja.collection;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Map a sequence of Iterators to a Sequence;
 * i.e. the concatenation of those Iterators.
 */
public class CompoundIterator<T>
  implements Iterator<T>
{
  public CompoundIterator(Iterator<T>[] subs)
  {
    this.subs = subs;
    if (subs.length != 0) iterator = subs[0];
  }

  /**
   * With an empty array, index already equals subs.length, so the loop never touches the null
   * iterator and false is returned.
   */
  @Override
  public boolean hasNext()
  {
    while (index < subs.length && !iterator.hasNext()) if (++index < subs.length) iterator = subs[index];
    return index < subs.length;
  }

  @Override
  public T next()
  {
    if (hasNext()) return iterator.next();
    throw new NoSuchElementException();
  }
  
  private Iterator<T>[] subs;
  private Iterator<T> iterator;
  private int index;

}
