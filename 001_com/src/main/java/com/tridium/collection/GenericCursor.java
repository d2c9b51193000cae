/*
 * Walks the comps array of a BGenericTable by index, building a new row over the current component
 * on each call to row().
 */
package com.tridium.collection;

import javax.baja.collection.AbstractTableCursor;
import javax.baja.collection.Row;
import javax.baja.sys.BComponent;

/**
 * This class implements a table cursor over an object array of BComponents.
 *
 */
class GenericCursor<T extends BComponent>
  extends AbstractTableCursor<T>
{
  
  GenericCursor(BGenericTable<T> table)
  {
    super(table);
    comps = table.comps;
  }

  /////////////////////////////////////////////////////////////////
  // AbstractCursor 
  /////////////////////////////////////////////////////////////////  

  public boolean advanceCursor()
  {
    // Once idx reaches the array length, advancing stops and keeps returning false. Example: for 2
    // components idx goes -1, 0, 1, 2, and the third advance returns false.
    if (idx == comps.length)      
      return false;
    ++idx;
    return idx < comps.length;
  }  
  
  @SuppressWarnings("unchecked")
  public Row<T> row()
  {
    return new BGenericTable.GenericRow<>(getTable(), (T)comps[idx]);
  }

  private final BComponent[] comps;
  private int idx = -1;
}
