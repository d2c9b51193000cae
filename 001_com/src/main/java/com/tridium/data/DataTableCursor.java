package com.tridium.data;

import javax.baja.collection.AbstractTableCursor;
import javax.baja.collection.Row;
import javax.baja.sys.CursorException;

/**
 * DataTableCursor walks the rows of a BDataTable. It keeps one row
 * object of its own, moved to each row in turn; use safeCopy() to keep
 * a row beyond the next step.
 */
public class DataTableCursor
  extends AbstractTableCursor<BDataRow>
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Construct a cursor over the rows of the table.
   */
  public DataTableCursor(BDataTable table)
  {
    super(table);
    this.table = table;
  }

////////////////////////////////////////////////////////////////
// Cursor
////////////////////////////////////////////////////////////////

  @Override
  protected boolean advanceCursor()
  {
    // The index stops at size(), so advancing past the end keeps returning false and never grows
    // further. It starts at -1, so the first advance lands on row 0.
    if (index < table.size()) index++;
    return index < table.size();
  }

  /**
   * Get the current row.
   */
  @Override
  public Row<BDataRow> row()
  {
    if (index < 0 || index >= table.size())
      throw new CursorException("no current row");
    // One row object serves every step. A row returned earlier moves with the cursor.
    if (row == null)
      row = new BDataRow(table, index);
    else
      row.setRow(index);
    return row;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final BDataTable table;
  private BDataRow row;
  private int index = -1;
}
