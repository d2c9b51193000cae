package com.tridium.collection;

import javax.baja.collection.AbstractTableCursor;
import javax.baja.collection.BITable;
import javax.baja.collection.Row;
import javax.baja.sys.BIObject;
import javax.baja.sys.CursorException;

/**
 * EmptyTableCursor is a cursor over a table that has no rows.
 */
public class EmptyTableCursor<T extends BIObject>
  extends AbstractTableCursor<T>
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Construct a cursor over the given table.
   */
  public EmptyTableCursor(BITable<T> table)
  {
    super(table);
  }

////////////////////////////////////////////////////////////////
// Cursor
////////////////////////////////////////////////////////////////

  /**
   * There is never a next row.
   */
  @Override
  protected boolean advanceCursor()
  {
    // Returning false on the first advance leaves the cursor exhausted at once, so a caller that
    // iterates over it sees no rows.
    return false;
  }

  /**
   * There is never a current row.
   */
  @Override
  public Row<T> row()
  {
    // There is no row to give even before the first advance, so this throws instead of returning
    // null.
    throw new CursorException("empty table has no rows");
  }
}
