package com.tridium.util;

import javax.baja.nre.util.TextUtil;

/**
 * Implements a simple sorted array of strings (keys) and mapped
 * object (value) pairs which provides a case insensitive string
 * table.
 *
 */
public class CaseInsensitiveStringTable extends StringTable
{
  /**
   * Constructor.
   */
  public CaseInsensitiveStringTable() {
    // keys and values are left as set by StringTable; only origKeys needs a starting value here so
    // that it never is null.
    origKeys = EMPTY;
  }

  /**
   * Create a CaseInsensitiveStringTable with a specific starting capacity.
   */
  public CaseInsensitiveStringTable(int capacity) {
    // All three arrays share one length, so slot i in each always describes the same entry.
    keys     = new String[capacity];
    origKeys = new String[capacity];
    values   = new Object[capacity];
  }

  /**
   * Constructor.
   */
  public CaseInsensitiveStringTable(String[] keys, Object[] values) {
    init(keys, values);
  }

  /**
   * String table initializer.
   */
  public synchronized void init(String[] keys, Object[] values)
  {
    // Keys and values pair up by index, so unequal lengths cannot be mapped and are rejected.
    if (keys.length != values.length) throw new IllegalArgumentException();
    count        = keys.length;
    this.keys    = new String[count];
    this.origKeys = new String[count];
    this.values  = new Object[count];

    System.arraycopy(keys,   0, this.keys,    0, count);
    // origKeys keeps the caller's spelling while keys gets lower cased below; both move together
    // during the sort.
    System.arraycopy(keys,   0, this.origKeys, 0, count);
    System.arraycopy(values, 0, this.values,  0, count);

    // Convert keys to lower case
    for (int i = 0; i < count; i++)
      this.keys[i] = TextUtil.toLowerCase(this.keys[i]);

    // sort keys - use Shell sort algorithm
    int inc = (count/2);
    // Shell sort with gaps halving from count/2 down to 1; the last pass with gap 1 is an
    // insertion sort, which leaves keys fully ordered for binary search.
    while (inc >= 1) {
      for (int i = inc; i < count; i++) {
        String k = this.keys[i];
        String n = this.origKeys[i];
        Object v = this.values[i];
        int j = i;
        // The comparison uses only the lower cased key, so keys differing only in case end up next
        // to each other.
        while ((j >= inc) && (k.compareTo(this.keys[j-inc]) < 0)) {
          this.keys[j]     = this.keys[j-inc];
          this.origKeys[j] = this.origKeys[j-inc];
          this.values[j]   = this.values[j-inc];
          j -= inc;
        }
        this.keys[j]     = k;
        this.origKeys[j] = n;
        this.values[j]   = v;
      }
      // sort next level
      inc = inc/2;
    }
  }

  ///////////////////////////////////////////////////////////////
  // Lookup
  ///////////////////////////////////////////////////////////////

  /**
   * Lookup value mapped to key.
   */
  public synchronized Object get(String key) {
    // The lookup key is folded the same way as stored keys, so "Foo" and "FOO" find the same
    // entry.
    key = TextUtil.toLowerCase(key);
    String[] keys = this.keys;
    int left  = -1;
    int right = count;
    // left and right are exclusive bounds; the loop stops once no index lies strictly between
    // them, which also covers an empty table.
    while (right - left > 1) {
      int i = (left+right)/2;
      int c = key.compareTo(keys[i]);
      if (c < 0) right = i;
      else if (c > 0) left = i;
      else return values[i];
    }
    return null;
  }

  ///////////////////////////////////////////////////////////////
  // Updating
  ///////////////////////////////////////////////////////////////

  /**
   * Add a key/value pair to table.  If the key already
   * exists then the current value mapped to key is replaced,
   * and existing value is returned.  Otherwise null is returned.
   */
  public synchronized Object put(String key, Object val)
  {
    // The caller's spelling is kept so keyArray can return keys as given.
    String okey = key;
    key = TextUtil.toLowerCase(key);

    // This test is true whenever the arrays are at least count long, so growth to max(8, count*2)
    // is asked for on most puts; ensureCapacity returns at once when already big enough.
    if(keys.length >= count)
    {
      ensureCapacity(Math.max(8, count * 2));
    }
    String[] keys = this.keys;

    // if initially empty, short cut
    if (count == 0) {
      // On an empty table slot 0 normally holds null, so null is returned.
      Object oldVal = values[0];
      keys[0] = key;
      origKeys[0] = okey;
      values[0] = val;
      count++;
      return oldVal;
    }

    // if only one then short cut
    if (count == 1) {
      int c = key.compareTo(keys[0]);
      // A case-only match replaces the stored spelling in origKeys as well as the value.
      if (c == 0) {
        Object oldVal = values[0];
        origKeys[0] = okey;
        values[0] = val;
        return oldVal;
      }
      if (c < 0) {
        keys[1] = keys[0];
        origKeys[1] = origKeys[0];
        values[1] = values[0];
        keys[0] = key;
        origKeys[0] = okey;
        values[0] = val;
      }
      else {
        keys[1] = key;
        origKeys[1] = okey;
        values[1] = val;
      }
      count++;
      return null;
    }

    // binary search
    int left  = 0;
    int right = count-1;
    // Unlike get, this search keeps inclusive bounds and tests the edge keys each round, so a
    // break leaves i at the exact insertion slot.
    int i     = left + (right-left) / 2;

    while (left <= right)
    {
      // check if we match middle key
      int c = key.compareTo(keys[i]);
      if (c == 0) {
        // found duplicate, replace and return old val
        Object oldVal = values[i];
        origKeys[i] = okey;
        values[i] = val;
        return oldVal;
      }

      if (c < 0) {
        // check if we match left key right now
        c = key.compareTo(keys[left]);
        if (c == 0) {
          // found duplicate, replace and return old val
          Object oldVal = values[left];
          origKeys[left] = okey;
          values[left] = val;
          return oldVal;
        }
        if (c < 0) {
          // The key sorts below keys[left], so it goes in at left.
          i = left;
          break;
        }
        right = i-1;
      }
      else {
        // check if we match right key right now
        c = key.compareTo(keys[right]);
        if (c == 0) {
          // found duplicate, replace and return old val
          Object oldVal = values[right];
          origKeys[right] = okey;
          values[right] = val;
          return oldVal;
        }
        if (c > 0) {
          // The key sorts above keys[right], so it goes in just after it.
          i = right+1;
          break;
        }
        left = i+1;
      }
      i = left + (right-left) / 2;
    }

    // insert key and value at slot position i
    System.arraycopy(keys, i, keys, i + 1, count - i);
    keys[i] = key;
    System.arraycopy(origKeys, i, origKeys, i + 1, count - i);
    origKeys[i] = okey;
    System.arraycopy(values, i, values, i + 1, count - i);
    values[i] = val;
    count++;
    return null;
  }

  /**
   * Remove a value with the specified key from the table.
   * The old value is returned, or null if it did not exist.
   */
  public synchronized Object remove(String key)
  {
    key = TextUtil.toLowerCase(key);
    String[] keys = this.keys;
    int left  = -1;
    int right = count;
    while (right - left > 1) {
      int i = (left+right)/2;
      int c = key.compareTo(keys[i]);
      if (c < 0) right = i;
      else if (c > 0) left = i;
      else {
        Object val = values[i];
        // The tail moves one place left and the freed last slot is nulled so the removed value is
        // not kept reachable.
        System.arraycopy(this.keys, i + 1, this.keys, i, this.count - i - 1);
        System.arraycopy(origKeys, i + 1, origKeys, i, this.count - i - 1);
        System.arraycopy(values, i + 1, values, i, this.count - i - 1);
        this.keys[this.count - 1] = null;
        this.origKeys[this.count - 1] = null;
        values[this.count - 1] = null;
        count--;
        return val;
      }
    }
    return null;
  }

  ///////////////////////////////////////////////////////////////
  // Array
  ///////////////////////////////////////////////////////////////

  /**
   * Return an array of the keys as originally given.
   */
  public synchronized String[] keyArray() {
    String[] arr = new String[count];
    System.arraycopy(origKeys, 0, arr, 0, count);
    return arr;
  }

  /**
   * Returns the lower cased keys in sorted order, unlike keyArray which returns the caller's
   * spelling.
   */
  public synchronized String[] normalizedKeyArray() {
    String[] arr = new String[count];
    System.arraycopy(keys, 0, arr, 0, count);
    return arr;
  }

  /**
   * Ensure array capacity is at least specified minimum.
   */
  public synchronized void ensureCapacity(int cap)
  {
    // Only the first count entries are copied; slots past count are always null or unused.
    if(keys.length >= cap) return;
    String[] newKeys = new String[cap];
    String[] newOrigKeys = new String[cap];
    Object[] newVals = new Object[cap];
    System.arraycopy(keys, 0, newKeys, 0, count);
    System.arraycopy(origKeys, 0, newOrigKeys, 0, count);
    System.arraycopy(values, 0, newVals, 0, count);
    keys = newKeys;
    origKeys = newOrigKeys;
    values = newVals;
  }

  /**
   * Reset table to empty.
   */
  public synchronized void clear() {
    // The arrays are dropped for the shared EMPTY array instead of nulled, so the next put grows
    // from zero length.
    keys    = EMPTY;
    origKeys = EMPTY;
    values  = EMPTY;
    count   = 0;
  }

/**
 * For debugging purposes.
 */
  public synchronized void dump(){

      for ( int i = 0; i<count; i++ ){
          System.out.println("  " + keys[i]
                                 + " (" + origKeys[i]
                                 + ") = " + values[i]);
      }
  }
  // members
  String[] origKeys;
}
