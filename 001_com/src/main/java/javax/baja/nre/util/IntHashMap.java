package javax.baja.nre.util;

import java.util.NoSuchElementException;

/**
 * IntHashMap is a hash map whose keys are primitive ints, so lookups
 * need no boxing. Values are objects, and get answers null for a key
 * that is not mapped. It is not synchronized.
 */
public class IntHashMap
{
  /**
   * Make an empty map.
   */
  public IntHashMap()
  {
    // The capacity is always a power of two: it starts at 16 and only ever doubles, which the mask
    // in indexOf needs.
    table = new Entry[INITIAL_CAPACITY];
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the number of keys mapped.
   */
  public int size()
  {
    return size;
  }

  /**
   * Return true if no key is mapped.
   */
  public boolean isEmpty()
  {
    return size == 0;
  }

  /**
   * Return true if the key is mapped, even to null.
   */
  public boolean containsKey(int key)
  {
    // Uses find rather than get so that a key mapped to null still counts.
    return find(key) != null;
  }

  /**
   * Get the value mapped to key, or null if the key is not mapped.
   */
  public Object get(int key)
  {
    Entry e = find(key);
    return (e == null) ? null : e.value;
  }

  /**
   * Map key to value and return the value it replaced, or null if
   * the key was not mapped.
   */
  public Object put(int key, Object value)
  {
    // An existing key is replaced in place, so a replacement never grows the table.
    Entry e = find(key);
    if (e != null)
    {
      Object old = e.value;
      e.value = value;
      return old;
    }

    // The table grows before an insert once it is 3/4 full: 16 buckets hold 12 keys, and the 13th
    // doubles the table to 32.
    if (size >= table.length * 3 / 4) rehash(table.length * 2);
    int i = indexOf(key, table.length);
    // The new entry goes at the head of its chain.
    table[i] = new Entry(key, value, table[i]);
    ++size;
    return null;
  }

  /**
   * Remove the mapping of key and return its value, or null if the
   * key was not mapped.
   */
  public Object remove(int key)
  {
    int i = indexOf(key, table.length);
    Entry prev = null;
    for (Entry e = table[i]; e != null; prev = e, e = e.next)
    {
      if (e.key == key)
      {
        if (prev == null) table[i] = e.next; else prev.next = e.next;
        --size;
        return e.value;
      }
    }
    return null;
  }

  /**
   * Get an iterator over the mappings, in no particular order. The
   * map must not be changed while the iterator is in use.
   */
  public Iterator iterator()
  {
    return new Iterator();
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  /**
   * Two maps are equal when they map the same keys to equal values.
   */
  public boolean equals(Object obj)
  {
    if (obj == this) return true;
    if (!(obj instanceof IntHashMap)) return false;
    IntHashMap that = (IntHashMap)obj;
    // Equal sizes, plus every key of this map found in that one, mean both maps have the same key
    // set.
    if (that.size != size) return false;
    for (Entry bucket : table)
    {
      for (Entry e = bucket; e != null; e = e.next)
      {
        Entry o = that.find(e.key);
        if (o == null) return false;
        if (e.value == null ? o.value != null : !e.value.equals(o.value)) return false;
      }
    }
    return true;
  }

  /**
   * The hash is the sum over the mappings of key xor value hash, so
   * equal maps have equal hashes.
   */
  public int hashCode()
  {
    int h = 0;
    for (Entry bucket : table)
      for (Entry e = bucket; e != null; e = e.next)
        h += e.key ^ (e.value == null ? 0 : e.value.hashCode());
    return h;
  }

////////////////////////////////////////////////////////////////
// Iterator
////////////////////////////////////////////////////////////////

  /**
   * Iterator walks the mappings of an IntHashMap. Call next to move
   * to the next mapping, then key for its key.
   */
  public class Iterator
  {
    Iterator()
    {
      // Finds the first mapping up front so hasNext is right before the first call to next.
      advance();
    }

    /**
     * Return true if next has a mapping to move to.
     */
    public boolean hasNext()
    {
      return pending != null;
    }

    /**
     * Move to the next mapping and return its value.
     *
     * @throws NoSuchElementException if there are no more mappings.
     */
    public Object next()
    {
      if (pending == null) throw new NoSuchElementException();
      // current is kept apart from pending so that key() answers for the value just returned.
      current = pending;
      advance();
      return current.value;
    }

    /**
     * Get the key of the mapping moved to by the last call to next.
     *
     * @throws IllegalStateException if next has not been called.
     */
    public int key()
    {
      if (current == null) throw new IllegalStateException();
      return current.key;
    }

    private void advance()
    {
      if (pending != null && pending.next != null)
      {
        pending = pending.next;
        return;
      }
      pending = null;
      // bucket is the index of the next bucket to scan; empty buckets are skipped.
      while (bucket < table.length && pending == null)
        pending = table[bucket++];
    }

    private int bucket;
    private Entry pending;
    private Entry current;
  }

////////////////////////////////////////////////////////////////
// Table
////////////////////////////////////////////////////////////////

  private Entry find(int key)
  {
    for (Entry e = table[indexOf(key, table.length)]; e != null; e = e.next)
      if (e.key == key) return e;
    return null;
  }

  private void rehash(int capacity)
  {
    Entry[] old = table;
    table = new Entry[capacity];
    for (Entry bucket : old)
    {
      Entry e = bucket;
      while (e != null)
      {
        Entry next = e.next;
        // The index is taken against the new capacity because the mask has changed; entries are
        // relinked rather than copied, which invalidates any iterator in use.
        int i = indexOf(e.key, capacity);
        e.next = table[i];
        table[i] = e;
        e = next;
      }
    }
  }

  /**
   * Spread the key's bits so that keys differing only in high bits,
   * such as flag masks, still fall in different buckets.
   */
  private static int indexOf(int key, int capacity)
  {
    int h = key * 0x9E3779B9;
    // The multiply mixes the bits, and the xor folds the high half into the low bits the mask
    // keeps. Masking alone would put 0x10000 and 0x20000 both in bucket 0 of 16.
    return (h ^ (h >>> 16)) & (capacity - 1);
  }

  private static class Entry
  {
    Entry(int key, Object value, Entry next)
    {
      this.key = key;
      this.value = value;
      this.next = next;
    }

    /**
     * key is final: an entry never changes key, only moves between chains on rehash.
     */
    final int key;
    Object value;
    Entry next;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final int INITIAL_CAPACITY = 16;

  private Entry[] table;
  private int size;
}
