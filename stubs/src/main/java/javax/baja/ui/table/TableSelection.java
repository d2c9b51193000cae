/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the row
 * selection of a table of its widget toolkit. It keeps the selected rows.
 */
package javax.baja.ui.table;

import java.util.Arrays;

/**
 * TableSelection is the set of selected rows of a table.
 */
public class TableSelection
{
  /**
   * The first selected row, or -1 if none is selected.
   */
  public int getRow()
  {
    return rows.length > 0 ? rows[0] : -1;
  }

  /**
   * The selected rows, in order.
   */
  public int[] getRows()
  {
    return rows.clone();
  }

  /**
   * Select the given rows (none to clear), as the user does.
   */
  public void select(int... rows)
  {
    int[] r = rows.clone();
    Arrays.sort(r);
    this.rows = r;
  }

  private int[] rows = new int[0];
}
