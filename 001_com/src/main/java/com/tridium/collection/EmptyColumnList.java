/*
 * A column list of size zero: lookup by name returns null, indexOf returns -1, list returns the
 * shared empty array, and lookup by any index throws.
 */
package com.tridium.collection;

import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;

/**
 * Implementation of column list with no columns.
 *
 */
public class EmptyColumnList implements ColumnList
{
  
  public int size()
  {
    return 0;
  }
  
  public Column get(int index)
  {
    throw new IndexOutOfBoundsException("index = " + index);
  }
  
  public Column get(String name)
  {
    return null;
  }
  
  public int indexOf(String name)
  {
    return -1;
  }

  public Column[] list()
  {
    return Column.NO_COLUMNS;
  }
  
}
