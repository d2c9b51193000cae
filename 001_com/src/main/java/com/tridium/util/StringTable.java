package com.tridium.util;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

import com.tridium.nre.util.ArrayIterator;

/**
 * An efficient table for storing Strings (and objects).
 * <b>StringTable</b> extends Dictionary using a String as the key
 */
public class StringTable extends Dictionary<String, Object>
{
  /**
   * Shared zero-length array for tables with no storage; clear() resets to it and put() grows away
   * from it before writing.
   */
  static final String[]   EMPTY  ={};

  /**
   * The first count slots of keys stay sorted ascending by String.compareTo, and values[i] always
   * belongs to keys[i]. Slots at count and beyond are unused.
   */
  String[]  keys   = EMPTY;
  Object[]  values = EMPTY;
  int       count  = 0;

  public StringTable() { }

  public StringTable(int initialCapacity) { 
	  keys = new String[initialCapacity];
	  values = new Object[initialCapacity];
  }

  public StringTable(String[] keys, Object[] values)  
  {
    init(keys, values);
  }

  /** This is an expensive call. Should only be called once */
  public synchronized void init(String[] keys, Object[] values) {
    // Lengths must match so that each key keeps its value. Duplicate keys in the input are not
    // merged.
    if (keys.length != values.length)
      throw new IllegalArgumentException();

    count            = keys.length;
    this.keys          = new String[count];
    this.values      = new Object[count];

    // The caller's arrays are copied before sorting, so the sort leaves them untouched.
    System.arraycopy(keys, 0, this.keys, 0, count);
    System.arraycopy(values, 0, this.values, 0, count);

    // shell sort the keys, moving the values along with them
    String tmpKey;
    Object tmpElement;
    int n = count;
    // The gaps halve each pass, for example 2 then 1 for five entries. The final gap-1 pass is a
    // plain insertion sort, which leaves the keys fully ordered.
    for (int gap=n/2; gap>=1; gap/=2)  
    {
      for (int i=gap; i<n; i++)
      {
        // The key and its value are lifted out together and shifted together, so the pairs stay
        // aligned.
        tmpKey = this.keys[i];
        tmpElement = this.values[i];
        int j;
        for (j = i; j>=gap && tmpKey.compareTo(this.keys[j-gap]) < 0; j-=gap)  
        {
          this.keys[j]     = this.keys[j-gap];
          this.values[j] = this.values[j-gap];
        }
        this.keys[j]     = tmpKey;
        this.values[j] = tmpElement;

      }
    }
  }

  public synchronized Object get(String key)
  {
    String[] keys = this.keys;
    // use a binary search for quick retreival
    int i = -1;
    // i and j are exclusive bounds. The search ends when no index lies between them, for example
    // count 4 gives i=-1, j=4 and a first probe at k=1.
    int j = count;

    int k;
    while (j-i> 1)	
    {
      k = (i + j)/2;

      int cmp = key.compareTo(keys[k]);
      if (cmp < 0)	j  = k;  // go lower half
      else if (cmp > 0)	i  = k;  // go upper half
      else return values[k]; // found it, return the value
    }
    // Null is returned both for an absent key and for a key mapped to null.
    return null;
  }

  public synchronized Object put(String key, Object obj)
  {
    // make room if necessary (double the capacity each time)
    if (keys.length >= count) {
      // Capacity starts at 8 and then doubles with count, for example a count of 8 grows storage
      // to 16.
      ensureCapacity(Math.max(8, count*2));
    }

    String[] keys = this.keys;
    // check if array is empty - if so then just add element & return
    if (count == 0)
    {
      // Empty and one-entry tables are handled directly, so the search below always has at least
      // two keys.
      keys[0]     = key;
      values[0] = obj;
      count++;
      return null;
    }
    // check if array has only one element & compare
    else if (count == 1)
    {
      int compVal = key.compareTo(keys[0]);
      if (compVal == 0) { //ah its found then; just changed the values
        Object old = values[0];
        values[0] = obj;
        return old;
      }
      else if (compVal < 0)
      {
        keys[1] = keys[0];
        values[1] = values[0];
        keys[0] = key;
        values[0] = obj;
        count++;
      }
      else
      {
        keys[1]     = key;
        values[1] = obj;
        count++;         
      }
      return null;
    }

    // binary search
    int compVal;
    int i = 0;// lower half
    int j = count - 1; //upper half
    // Here i and j are inclusive bounds, and k starts at their midpoint.
    int k = i + (j - i)/2;

    while (i <= j)
    {	
      compVal = key.compareTo(keys[k]);
      if (compVal == 0)
      {
        Object old = values[k];
        values[k] = obj;
        return old;
      }
      // set k to the highest (or lowest) value that is set
      else if (compVal < 0)
      {
        // if key is less than the lowest then stop
        int retval = key.compareTo(keys[i]);
        // The key is also compared with the lower bound, so it can be matched or placed without
        // probing further.
        if (retval == 0) { //found but because it is on boundary
          Object old = values[i];
          values[i] = obj;
          return old;
        }
        else if (retval < 0) {
          // The key sorts below keys[i], so i is its insertion point.
          k=i;//this is the inflexion pt so stop
          break;
        }
        j = k - 1;
      }
      else
      {
        //if its greater than upp put at end
        int retval = key.compareTo(keys[j]);
        // The key is also compared with the upper bound, for the same reason.
        if (retval == 0) { //found but because it is on boundary
          Object old = values[j];
          values[j] = obj;
          return old;
        }
        else if (retval > 0) {
          // The key sorts above keys[j], so it goes right after j.
          k=j+1;//this is the inflexion pt so stop
          break;
        }
        i = k + 1;
      }
      k = i + (j - i)/2;// keep looking
    }
    // now make room for the object at spot k

    // move last last - k places up
    System.arraycopy(keys, k, keys, k+1, count - k ); // move last last - k places up
    // Entries from k upward were shifted one slot up first. The capacity growth at the top of put
    // leaves room for this.
    keys[k]     = key;
    System.arraycopy(values, k, values, k+1, count - k ); // move last last - k places up
    values[k] = obj;

    count++;
    return null;
  }

  public synchronized Object remove(String key)
  {
    // use a binary search for quick retreival
    int i = -1;
    int j = count;
    int k;
    while (j-i> 1)
    {
      // This uses the same exclusive-bound search as get.
      k = (i + j)/2;

      int cmp = key.compareTo(keys[k]);
      if (cmp < 0)      j  = k; // go lower half
      else if (cmp > 0) i  = k; // go upper half
      else  // found it!
      {
        Object obj = values[k];
        // move later keys and values down by one
        System.arraycopy(keys,k+1,keys,k,count-k-1);
        System.arraycopy(values,k+1,values,k,count-k-1);
        // The vacated last slot is cleared so the table no longer references the removed pair.
        keys[count-1]      = null;
        values[count-1]  = null;
        count--;
        return obj;
      }
    }
    return null;
  }

  public synchronized String[] keyArray()
  {
    // A copy is returned, so callers cannot disturb the sorted internal order.
    String[] copy = new String[count];
    System.arraycopy(keys, 0, copy, 0, count);
    return copy;
  }

  public synchronized Object[] elementArray()
  {
    Object[] copy = new Object[count];
    System.arraycopy(values, 0, copy, 0, count);
    return copy;
  }
  
  public synchronized Object[] elementArray(Object[] copy)
  {
    // The copy array must hold at least count entries, otherwise System.arraycopy throws.
    System.arraycopy(values, 0, copy, 0, count);
    return copy;
  }  
  

  public synchronized void copyElementsInto(Object[] buf, int offset)
  {
    // buf must have room for count entries starting at offset.
    System.arraycopy(values, 0, buf, offset, count);
  }

  public synchronized boolean isEmpty() 
  { 
    return count == 0;        
  }

  public synchronized int size()
  {
    return count;
  }

  /** Grow the table and values array if need be */
  public synchronized void ensureCapacity(int newSize) {

    if (keys.length < newSize) {
      String[] newKeys   = new String[newSize];
      Object[] newValues = new Object[newSize];

      // Only the count live entries are copied; the rest of the new arrays stays null.
      System.arraycopy(keys,   0, newKeys,   0, count);
      System.arraycopy(values, 0, newValues, 0, count);

      keys     = newKeys;
      values = newValues;
    } 
  }

  /** Resets the array and a new array is created instead of GC */
  public synchronized void clear()
  {
    // The arrays are dropped instead of nulled slot by slot, so the next put allocates fresh
    // storage of 8.
    keys     = EMPTY;
    values = EMPTY;
    count  = 0;
  }

  public Iterator<String> keyIterator()
  {
    // This is not synchronized. It takes the current array and size, and a later grow or clear
    // replaces the table's arrays.
    return new ArrayIterator(keys, 0, size());
  }

  public Iterator<Object> valueIterator()
  {
    return new ArrayIterator(values, 0, size());
  }

  public Enumeration<String> keys()
  {
    // Both enumerators read count and the arrays live on every call. A put or remove made during
    // enumeration shifts what they return.
    return new EnumeratorKeys();
  }

  public Enumeration<Object> elements()
  {
    return new EnumeratorValues();
  }

  public Object get(Object key)
  {
    // A key that is not a String throws ClassCastException.
    return get((String)key);
  }

  public Object remove(Object key)
  {
    return remove((String)key);
  }

  public synchronized void dump()
  {
    Enumeration names = keys();
    while(names.hasMoreElements())
    {
      String name = (String)names.nextElement();
      // Each key is looked up again with get, which is one binary search per line.
      System.out.println("  "+name+" = "+get(name)); 
    }
  }
  
  public static void main(String args[]) {
	  StringTable st = new StringTable();
	  st.put("value", "200");
	  st.put("hee", "2000");

	  ArrayIterator iter = (ArrayIterator) st.keyIterator();
	  System.out.println("Size --> " + st.size());
	  while (iter.hasNext()) {
	      System.out.println("\t Next element -> " + (String)iter.next());
	  }
	  System.out.println("---------");
	  while (iter.hasPrevious()) {
	      System.out.println("\t Next element -> " + (String)iter.previous());
	  }
	  while (iter.hasNext()) {
	      System.out.println("\t Next element -> " + (String)iter.next());
	  }	  
  }  
  
  // Inner class implements the Enumeration interface.
  class EnumeratorValues implements Enumeration<Object>
  {
      private int index = 0;

      // Constructor
      public EnumeratorValues() 
      {
      }

      public boolean hasMoreElements() 
      {
          return index < count;
      }
      
      public Object nextElement()
      {
          if (index >= count)
              throw new NoSuchElementException("StringTable");
          return values[index++];
      }
  }
  
  // Inner class implements the Enumeration interface.
  class EnumeratorKeys implements Enumeration<String>
  {
      private int index = 0;
      
      // Constructor
      public EnumeratorKeys() 
      {
      }
      
      public boolean hasMoreElements() 
      {
          return index < count;
      }
      
      public String nextElement()
      {
          if (index >= count)
              throw new NoSuchElementException("StringTable");
          return keys[index++];
      }
  }
}
