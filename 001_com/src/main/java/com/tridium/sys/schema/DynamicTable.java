package com.tridium.sys.schema;

import javax.baja.sys.Property;

/**
 * DynamicTable is a table for either dynamic properties or dynamic actions.
 *
 */
final class DynamicTable
{ 

 /*-----------------------------------------------------------
  *  Constructor
  *-----------------------------------------------------------*/

  DynamicTable(int baseIndex)
  {
    this.baseIndex = baseIndex;
  }

 /*-----------------------------------------------------------
  *  Access
  *-----------------------------------------------------------*/

  /**
   * Get the size of the table.
   */
  final int size() { return count; }

  /**
   * Get the slot by name.  If this table has no slot by that name,
   * then return null.
   */
  final NProperty get(String name)
  {
    // Binary search on the alphabetical array with exclusive bounds; it returns null when count is
    // zero.
    NProperty[] alpha = this.alpha;
    int lo = -1;
    int hi = count;
    while (hi-lo > 1)
    {
      int mid = (hi+lo)/2;
      int cmp = name.compareTo(alpha[mid].name);
      if (cmp < 0) hi = mid;
      else if (cmp > 0) lo = mid;
      else return alpha[mid];
    }
    
    return null;
  }

 /*-----------------------------------------------------------
  *  Update
  *-----------------------------------------------------------*/

  /**
   * Add to the table.
   */
  final void put(NProperty slot)
  {
    // grow if necessary
    if (slots.length <= count)
      ensureCapacity(Math.max(8, count*2));

    // if we already have a slot with the specified
    // name, then remove it!
    NProperty dup = insert(slot);
    // A replaced name is removed from the index-ordered array, so the new slot is appended at the
    // end instead of taking the old position.
    if (dup != null)
    {
      // Slot indexes are absolute, so the base index is subtracted to get the position in the
      // table.
      int indexToRemove = dup.index-baseIndex;
      System.arraycopy(slots, indexToRemove+1, slots, indexToRemove, count-indexToRemove-1);
      count--;
    }

    // add a new dynamic slot
    slots[count] = slot;
    count++;
    // Every index is renumbered after each change, which keeps index minus base index equal to the
    // array position.
    updateIndices();
  }

  /**
   * Insert the slot into the alphabetical slot list.
   * Scan through the loaded slots in the database to locate the correct
   * spot and insert the specified item there.
   * @param newEntry the new item to be inserted into the slots array
   * @return the dup entry if found
   */
  private NProperty insert(NProperty newEntry)
  {
    // get table references
    NProperty[] alpha = this.alpha;
    String name = newEntry.name;

    // handle special case when count is zero
    if (count == 0)
    {
      // Safe only because put grows the arrays first; the minimum capacity is 8.
      alpha[0] = newEntry;
      return null;
    }

    // handle special case when count is one
    if (count == 1)
    {
      int d = name.compareTo(alpha[0].name);
      if (d == 0)
      {
        NProperty dup = alpha[0];
        alpha[0] = newEntry;
        return dup;
      }

      if (d < 0) { alpha[1] = alpha[0]; alpha[0] = newEntry; }
      else       { alpha[1] = newEntry; }
      return null;
    }

    // search for special cases at top and bottom
    // index is the insetion point for the new slot
    int lo = 0;
    int hi = count-1;
    int index = (hi-lo)/2;
    while (lo <= hi)
    {
      int d = name.compareTo(alpha[index].name);
      if (d == 0)
      {
        NProperty dup = alpha[index];
        alpha[index] = newEntry;
        return dup;
      }

      // The range ends are checked first so that an insertion before lo or after hi can stop
      // early.
      if (d < 0)
      {
        d = name.compareTo(alpha[lo].name);
        if (d == 0)
        {
          NProperty dup = alpha[lo];
          alpha[lo] = newEntry;
          return dup;
        }
        if (d < 0) { index = lo; break; }
        hi = index - 1;
      }
      else
      {
        d = name.compareTo(alpha[hi].name);
        if (d == 0)
        {
          NProperty dup = alpha[hi];
          alpha[hi] = newEntry;
          return dup;
        }
        if (d > 0) { index = hi+1; break; }
        lo = index + 1;
      }

      index = lo + (hi-lo)/2;
    }

    // make room for the new slot
    System.arraycopy(alpha, index, alpha, index+1, count-index);

    // put new slot at index
    alpha[index] = newEntry;

    return null;
  }

  /**
   * Remove a property slot
   */
  final void remove(NProperty item)
  {
    // remove from alphabetical sort
    remove(item.name);

    // remove it from the main slot array
    int indexToRemove = item.index-baseIndex;
    // remove(String) must run first, while count still covers the entry, since both shifts use the
    // old count.
    System.arraycopy(slots, indexToRemove+1, slots, indexToRemove, count-indexToRemove-1);
    slots[count-1] = null; // remove the last dup pointer to return removed dynamic slot for gc
    count--;
    updateIndices();
  }

  /**
   * Reorder the current slots to match the tags argument
   * @param tags ordered sequence of properties
   */
  final void reorder(Property[] tags)
  {
    // change the main array to point to props in the new order
    System.arraycopy(tags, 0, slots, 0, count);
    updateIndices();
  }

  /**
   * Given the name of a slot to remove from the alphabetical
   * sorted slot list (main list is already updated).
   */
  private void remove(String name)
  {
    NProperty[] alpha = this.alpha;
    int lo = -1;
    int hi = count;
    while (hi-lo > 1)
    {
      int mid = (hi+lo)/2;
      int cmp = name.compareTo(alpha[mid].name);
      if      (cmp < 0) hi = mid;
      else if (cmp > 0) lo = mid;
      else
      {
        System.arraycopy(alpha, mid+1, alpha, mid, this.count-mid-1);
        alpha[this.count - 1] = null; // Don't retain a reference to the deleted slot.
        return;
      }
    }

    // An unknown name means the two arrays no longer match.
    throw new IllegalStateException(name);
  }

 /*-----------------------------------------------------------
  *  Utils
  *-----------------------------------------------------------*/

  /**
   * Fill the specified table with all the slots handled
   * by this table.
   */
  final void copyInto(Object[] dest, int pos)
  {
    System.arraycopy(this.slots, 0, dest, pos, count);
  }

  /**
   * Ensure internal buffers are sized to at least the
   * specified capacity to minimize reallocation when adding
   * subsequent properties/actions.
   */
  final void ensureCapacity(int capacity)
  {
    // Both arrays always have the same capacity, so checking alpha covers slots too.
    if (this.alpha.length < capacity)
    {
      NProperty[] r = new NProperty[capacity];
      System.arraycopy(this.slots, 0, r, 0, this.count);
      this.slots = r;
      r = new NProperty[capacity];
      System.arraycopy(this.alpha, 0, r, 0, this.count);
      this.alpha = r;
    }
  }

  /**
   * Clear all slots out of this array faster than removing one by one.
   */
  final void clear()
  {
    // The shared empty array forces the next put to allocate new arrays instead of writing into
    // EMPTY.
    slots = EMPTY;
    alpha = EMPTY;
    count = 0;
  }

  //////////////////////////////////////////////////////////////
  // Utils
  //////////////////////////////////////////////////////////////

  /**
   * Returns true if both dynamic tables are equivalent.  I.e. the slot
   * flags are the same.
   */
  final boolean equivalent(DynamicTable that)
  {
    if (that == null) return false;
    if (this.count != that.count) return false;
    for (int i=0; i<count; ++i)
    {
      // Comparison is in name order, so the two tables may hold their slots in different index
      // orders.
      if (!this.alpha[i].equivalent(that.alpha[i]))
        return false;
    }
    return true;
  }

  /**
   * Update the slot indices after one of the slots in the array is removed
   */
  private void updateIndices()
  {
    for (int i=0; i<count; i++) slots[i].index = i + baseIndex;
  }

 /*-----------------------------------------------------------
  *  Attributes
  *-----------------------------------------------------------*/

  NProperty[] slots = EMPTY;   // slots in a table ordered by index
  NProperty[] alpha = EMPTY;   // slots in a alphabetical order

  final int baseIndex;        // non-dynamic slot count
  int        count     = 0;    // number of slots in the table

 /*-----------------------------------------------------------
  * Class Data
  *-----------------------------------------------------------*/

  static final   NProperty[] EMPTY = new NProperty[0];    // empty constant array of NPropertys
}
