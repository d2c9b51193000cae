package com.tridium.data;

import java.util.Hashtable;
import java.util.Vector;

import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;

/**
 * Columns are kept both in order and by name; a duplicate name adds a second entry to the order
 * while the name lookup returns only the last one added.
 */
public class DataColumnList
  implements ColumnList
{
  public void addColumn(Column col)
  {
    list.addElement(col);
    table.put(col.getName(), col);
  }

  /**
   * Get the number of columns.
   */
  public int size()
  {
    return list.size();
  }

  /**
   * Get the column at the specified index.
   */
  public Column get(int index)
  {
    return list.elementAt(index);
  }

  /**
   * Get the column by name.
   */
  public Column get(String name)
  {
    return table.get(name);
  }

  /**
   * Get the integer index for the specified column name.
   */
  public int indexOf(String name)
  {
    int nCols = list.size();
    for (var i=0; i<nCols; i++)
    {
      if (list.elementAt(i).getName().equals(name))
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Get an array containing all columns.
   */
  public Column[] list()
  {
    // toArray already fills cols when it is large enough, so copyInto writes the same elements
    // again.
    Column[] cols = new Column[list.size()];
    cols = list.toArray(cols);
    list.copyInto(cols);
    return cols;
  }

  private final Vector<Column> list = new Vector<>(5);
  private final Hashtable<String,Column> table = new Hashtable<>();

}
