/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * table model of its widget toolkit. It answers the rows and columns of the table it is shown in.
 */
package javax.baja.ui.table;

import javax.baja.gx.BImage;

/**
 * TableModel gives the rows and columns of a table.
 */
public abstract class TableModel
{
  /**
   * The number of rows.
   */
  public abstract int getRowCount();

  /**
   * The number of columns.
   */
  public abstract int getColumnCount();

  /**
   * The heading of the column.
   */
  public abstract String getColumnName(int col);

  /**
   * The value in the cell.
   */
  public abstract Object getValueAt(int row, int col);

  /**
   * The icon of the row, or null.
   */
  public BImage getRowIcon(int row)
  {
    return null;
  }

  /**
   * Whether the table can be sorted by the column.
   */
  public boolean isColumnSortable(int col)
  {
    return false;
  }

  /**
   * Sort the rows by the column; a model that is not sortable keeps its order.
   */
  public void sortByColumn(int col, boolean ascending)
  {
    if (isColumnSortable(col))
      throw new UnsupportedOperationException(getClass().getName() + " does not sort");
  }

  /**
   * The values of the column, one a row.
   */
  public Object[] getColumnValues(int col)
  {
    Object[] values = new Object[getRowCount()];
    for (int i = 0; i < values.length; ++i) values[i] = getValueAt(i, col);
    return values;
  }

  /**
   * The table the model is shown in, or null.
   */
  public BTable getTable()
  {
    return table;
  }

  /**
   * The selection of the table the model is shown in.
   */
  public TableSelection getSelection()
  {
    return table.getSelection();
  }

  /**
   * Tell the table that the rows (and, if structural, the columns) changed: a table that draws
   * nothing has nothing to redraw.
   */
  public void updateTable(boolean structural)
  {
  }

  void setTable(BTable table)
  {
    this.table = table;
  }

  private BTable table;
}
