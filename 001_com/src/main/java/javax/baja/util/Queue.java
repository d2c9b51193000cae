package javax.baja.util;

/**
 * Queue is a first in, first out list of objects with an optional
 * maximum size.  All methods are synchronized on the queue.
 */
public class Queue
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Create a queue that holds at most maxSize items.
   */
  public Queue(int maxSize)
  {
    this.maxSize = maxSize;
  }

  /**
   * Create a queue with no practical limit on its size.
   */
  public Queue()
  {
    this(Integer.MAX_VALUE);
  }

////////////////////////////////////////////////////////////////
// Queue
////////////////////////////////////////////////////////////////

  /**
   * Append an item to the end of the queue.
   *
   * @return true once the item has been appended as a new entry
   * @throws QueueFullException if the queue already holds maxSize items
   */
  public synchronized boolean enqueue(Object item)
    throws QueueFullException
  {
    // The limit is checked before an entry is made, so a full queue is left as it was. A maxSize
    // of 0 or less makes every enqueue throw.
    if (size >= maxSize)
      throw new QueueFullException("Queue full: " + maxSize);

    Entry entry = newEntry(item);
    // A null tail means the queue is empty, so the first entry becomes both head and tail.
    if (tail == null)
    {
      head = entry;
    }
    else
    {
      tail.next = entry;
    }
    tail = entry;
    ++size;
    return true;
  }

  /**
   * Remove and return the item at the front of the queue,
   * or return null if the queue is empty.
   */
  public synchronized Object dequeue()
  {
    Entry entry = head;
    if (entry == null) return null;

    head = entry.next;
    // When the last entry leaves, tail must be cleared too, or the next enqueue would link onto
    // the removed entry.
    if (head == null) tail = null;
    // The removed entry is unlinked so it no longer holds the rest of the chain.
    entry.next = null;
    --size;
    return entry.value;
  }

  /**
   * Return the item at the front of the queue without removing
   * it, or null if the queue is empty.
   */
  public synchronized Object peek()
  {
    // A queued null item looks the same here as an empty queue, as it does in dequeue.
    return (head == null) ? null : head.value;
  }

  /**
   * Remove every item from the queue.
   */
  public synchronized void clear()
  {
    head = null;
    tail = null;
    size = 0;
  }

  /**
   * Get the number of items in the queue.
   */
  public synchronized int size()
  {
    return size;
  }

  /**
   * Get the maximum number of items the queue may hold.
   */
  public int maxSize()
  {
    // maxSize is final, so this read needs no lock.
    return maxSize;
  }

  /**
   * Create the entry which holds an item in the queue.
   * Subclasses override this to use their own entries.
   */
  Entry newEntry(Object item)
  {
    return new Entry(item);
  }

////////////////////////////////////////////////////////////////
// Entry
////////////////////////////////////////////////////////////////

  /**
   * One link of the queue: an item and the entry behind it.
   */
  static class Entry
  {
    Entry(Object value)
    {
      this.value = value;
    }

    Object value;
    Entry next;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  Entry head;
  Entry tail;
  int size;
  final int maxSize;
}
