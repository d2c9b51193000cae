package javax.baja.util;

/**
  * CoalesceQueue is a Queue which combines new objects which
  * have the same coalesce key as objects currently in the queue.
  *
  */
public class CoalesceQueue extends Queue
{

  public CoalesceQueue(int maxQueue){
    super(maxQueue);
    // The table size is kept between 16 and 101 slots. For example, maxQueue 30 gives 16, 300
    // gives 100, and the default Integer.MAX_VALUE gives 101.
    int tableSize = Math.max(16, Math.min(maxQueue/3, 101));
    table = new HashEntry[tableSize];
    // With 16 slots and a load factor of 0.75, the threshold is 12.
    threshold = (int)(table.length*loadFactor);
  }

  public CoalesceQueue(){
    this(Integer.MAX_VALUE);
  }

//////////////////////////////////////////////////////
// queue management
//////////////////////////////////////////////////////

  /**
   * Find an entry in the queue with the same
   * coalescing key as the specified item.
   * 
   * @see javax.baja.util.ICoalesceable
   */
  public synchronized Object find(Object item)
  {
    if (item instanceof ICoalesceable)
    {
      HashEntry entry = get((ICoalesceable)item);
      if (entry != null) return entry.value;
    }
    return null;
  }

  public synchronized Object dequeue()
  {
    Entry next = head;
    if (next == null) return null;

    // dequeue it
    super.dequeue();

    // make sure it is not in hash table, it should normally
    // be there, but not if it is a item that couldn't coalesce
    if (next.value instanceof ICoalesceable)
      remove((ICoalesceable)next.value);

    return next.value;
  }

  public synchronized boolean enqueue(Object item) throws QueueFullException
  {
    // attempt to coalesce - if we can then we're outta here!
    if (item instanceof ICoalesceable)
    {
      ICoalesceable c = (ICoalesceable)item;
      HashEntry entry = get(c);
      if (entry != null)
      {
        ICoalesceable old = (ICoalesceable)entry.value;
        // The coalesced result must keep the same coalesce key. Otherwise remove() fails to find
        // it at dequeue time.
        entry.value = old.coalesce(c);
        // The merged item keeps its existing queue position, and the queue length does not grow.
        return false;
      }
    }

    // otherwise append to the Queue
    return super.enqueue(item);
  }

  Entry newEntry(Object item)
  {
    // Coalesceable items are registered in the hash table when their entry is created, which is
    // what lets get() find them later.
    if (item instanceof ICoalesceable)
      return put((ICoalesceable)item);
    else
      return new Entry(item);
  }

  public synchronized void clear()
  {
    super.clear();
    hashSize = 0;
    // The current length is kept, so the threshold stays valid.
    table = new HashEntry[table.length];
  }

//////////////////////////////////////////////////////
// hashing
//////////////////////////////////////////////////////

  HashEntry get(ICoalesceable c)
  {
    Object key = c.getCoalesceKey();
    int hash = key.hashCode();

    HashEntry[] tab = table;
    // Masking the sign bit keeps the index non-negative even when the hash is negative.
    int index = (hash & 0x7FFFFFFF) % tab.length;
    for (HashEntry e = tab[index]; e != null; e = (HashEntry)e.hashNext)
    {
      if (e.hash == hash)
      {
        // we know key.equals() won't blow up since we do the same
        // thing on insertion into the table
        if (((ICoalesceable)e.value).getCoalesceKey().equals(key))
          return e;
      }
    }
    return null;
  }

  void rehash()
  {
    // save off old table
    HashEntry oldTable[] = table;
    int oldLen = oldTable.length;

    // allocate new table
    HashEntry newTable[] = new HashEntry[oldLen*2+1];
    threshold = (int)(newTable.length * loadFactor);
    table = newTable;

    // hash old elements using new table
    for (int n=oldLen; --n>=0; )
    {
      HashEntry oldEntry = oldTable[n];
      while(oldEntry != null)
      {
        HashEntry next = oldEntry;
        oldEntry = (HashEntry)oldEntry.hashNext;

        int index = (next.hash & 0x7FFFFFFF) % newTable.length;
        next.hashNext = newTable[index];
        newTable[index] = next;
      }
    }
  }

  HashEntry put(ICoalesceable value)
  {
    // watch for needing a rehash
    if (hashSize >= threshold)
    {
      rehash();
      // The rehash raises the threshold above hashSize, so this recursion happens at most once.
      return put(value);
    }

    // compute hash of coalescing key
    Object key = value.getCoalesceKey();
    int hash = key.hashCode();

    // slot in table this entry should be added
    int index = (hash & 0x7FFFFFFF) % table.length;

    // bump current list down and insert new one
    HashEntry newEntry = new HashEntry(value);
    newEntry.hash      = hash;
    newEntry.hashNext  = table[index];
    table[index] = newEntry;

    // inc size
    ++hashSize;

    return newEntry;
  }

  /**
   * Remove an entry from the hash.
   */
  Object remove(ICoalesceable value)
  {
    Object key = value.getCoalesceKey();
    int hash = key.hashCode();

    HashEntry[] tab = table;
    int index = (hash & 0x7FFFFFFF) % tab.length;
    HashEntry last = null;
    for (HashEntry e = tab[index]; e != null; e = (HashEntry)e.hashNext)
    {
      if (e.hash == hash)
      {
        // key.equals can't blow up since we do the same
        // thing when inserting entries into the table
        if (((ICoalesceable)e.value).getCoalesceKey().equals(key))
        {
          // remove from table
          if (last != null)
            last.hashNext = e.hashNext;
          else
            tab[index] = e.hashNext;

          // dec size
          --hashSize;

          return e.value;
        }
      }
      last = e;
    }

    // Reaching this point means the queue and the hash table disagree.
    throw new IllegalStateException();
  }

//////////////////////////////////////////////////////
// HashEntry
//////////////////////////////////////////////////////

  // entries keep their queue order and are also chained
  // in a hash table for fast coalesce lookups

  static class HashEntry
    extends Entry
  {
    HashEntry(Object value)
    {
      super(value);
    }
    int hash;
    HashEntry hashNext;
  }
  HashEntry[] table;
  int hashSize;
  int threshold;
  float loadFactor = 0.75f;


}
