/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * table model of its widget toolkit that shows some columns of another model.
 */
package javax.baja.ui.table;

/**
 * DynamicTableModel shows the given columns of a root model, in the given order.
 */
public class DynamicTableModel
  extends TableModel
{
  /**
   * The columns of the root model to show.
   */
  public DynamicTableModel(TableModel root, int[] columns)
  {
    this.root = root;
    this.columns = columns.clone();
  }

  /**
   * The model whose columns are shown.
   */
  public TableModel getRootModel()
  {
    return root;
  }

  public int getRowCount() { return root.getRowCount(); }

  public int getColumnCount() { return columns.length; }

  public String getColumnName(int col) { return root.getColumnName(columns[col]); }

  public Object getValueAt(int row, int col) { return root.getValueAt(row, columns[col]); }

  @Override
  public boolean isColumnSortable(int col) { return root.isColumnSortable(columns[col]); }

  @Override
  public void sortByColumn(int col, boolean ascending) { root.sortByColumn(columns[col], ascending); }

  @Override
  void setTable(BTable table)
  {
    super.setTable(table);
    root.setTable(table);
  }

  private final TableModel root;
  private final int[] columns;
}
