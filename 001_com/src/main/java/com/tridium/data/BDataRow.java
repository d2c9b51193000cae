package com.tridium.data;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.Row;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDataRow is a row of a BDataTable: a view on one row offset of the
 * table's column buffers. The row object of the row is the row itself.
 */
@NiagaraType
public final class BDataRow
  extends BObject
  implements Row<BDataRow>
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Construct a row of the table at the given row offset.
   */
  public BDataRow(BDataTable table, int rowOffset)
  {
    this.table = table;
    this.rowOffset = rowOffset;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Move this row to another row offset of its table.
   */
  public void setRow(int rowOffset)
  {
    // Every holder of this object sees the move. Take a safeCopy() first to keep the old row.
    this.rowOffset = rowOffset;
  }

////////////////////////////////////////////////////////////////
// Row
////////////////////////////////////////////////////////////////

  /**
   * Get the table of this row.
   */
  @Override
  public BITable<BDataRow> getTable()
  {
    return table;
  }

  /**
   * The row object of a data row is the row itself.
   */
  @Override
  public BDataRow rowObject()
  {
    return this;
  }

  /**
   * Get the value of the cell in the given column, a column of this
   * row's table or one with the same name.
   */
  @Override
  public BIObject cell(Column column)
  {
    // The offset is not checked here; an offset past the table's rows is left to the column's get.
    return toDataColumn(column).get(rowOffset);
  }

  /**
   * Get a row fixed at this row's current offset.
   */
  @Override
  public BDataRow safeCopy()
  {
    // The copy shares the table but has its own offset, so a later setRow on this row does not
    // move it.
    return new BDataRow(table, rowOffset);
  }

  private BDataTable.DataColumn toDataColumn(Column column)
  {
    // A column of another table is matched by name. A column of this table with that name must be
    // a DataColumn, or the cast throws.
    if (column instanceof BDataTable.DataColumn) return (BDataTable.DataColumn)column;
    Column own = table.getColumns().get(column.getName());
    if (own == null) throw new IllegalArgumentException("No such column: " + column.getName());
    return (BDataTable.DataColumn)own;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataRow.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final BDataTable table;
  private int rowOffset;
}
