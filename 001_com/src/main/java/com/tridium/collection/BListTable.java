/*
 * A random-access table over a list of objects, with one row per element and no columns. Rows are
 * built on demand from the list, and the cursor walks the indexes from the start, reporting the
 * context given at construction.
 */
package com.tridium.collection;

import java.util.List;

import javax.baja.collection.AbstractRow;
import javax.baja.collection.AbstractTableCursor;
import javax.baja.collection.BIRandomAccessTable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.Row;
import javax.baja.collection.TableCursor;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This table wraps over a list of BIObjects.  It has no columns; each
 * row is one object of the list.
 *
 */
public class BListTable<T extends BIObject> 
  extends BObject 
  implements BIRandomAccessTable<T>
{
  public static final Type TYPE = Sys.loadType(BListTable.class);
  public Type getType() { return TYPE; }

  private final List<T> rowObjects;
  private final Context cursorContext;

  public BListTable(List<T> rowObjects)
  {
    // Context.NULL is the cursor context when none is given.
    this(rowObjects, Context.NULL);
  }

  public BListTable(List<T> rowObjects, Context cursorContext)
  {
    this.rowObjects = rowObjects;
    this.cursorContext = cursorContext;
  }

  public Row<T> get(final int idx)
  {
    return new AbstractRow<T>(this, rowObjects.get(idx))
    {
      public BIObject cell(Column column)
      {
        // Because the table has no columns, asking a row for any cell throws.
        throw new IllegalStateException("list table has no columns");
      }

      public Row<T> safeCopy()
      {
        return this;
      }
    };
  }

  public int size()
  {
    return rowObjects.size();
  }

  public TableCursor<T> cursor()
  {
    return new AbstractTableCursor<T>(this)
    {
      // Starts before the first row, so the first advance moves to index 0. Example: with 2
      // elements, advances give 0 and 1 (true), then 2 (false); further calls stay at 2 and keep
      // returning false.
      int i = -1;

      protected boolean advanceCursor()
      {
        if (i < BListTable.this.size()) i++;

        return i < BListTable.this.size();
      }

      public Row<T> row()
      {
        // Builds a fresh row for the current index through get on each call.
        return BListTable.this.get(i);
      }

      public Context getContext()
      {
        return BListTable.this.cursorContext;
      }

    };
  }

  private final static ColumnList EMPTY = new EmptyColumnList();

  public final ColumnList getColumns()
  {
    return EMPTY;
  }

  public BFacets getTableFacets()
  {
    return BFacets.NULL;
  }

}
