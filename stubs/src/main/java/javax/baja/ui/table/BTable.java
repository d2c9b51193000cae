/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * table of its widget toolkit. It keeps its model and selection.
 */
package javax.baja.ui.table;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BTable shows the rows of a table model.
 */
public class BTable
  extends BWidget
{
  /**
   * Used by the type system only.
   */
  public BTable()
  {
  }

  /**
   * A table of the model.
   */
  public BTable(TableModel model)
  {
    this.model = model;
    model.setTable(this);
  }

  /**
   * The model.
   */
  public TableModel getModel()
  {
    return model;
  }

  /**
   * The selected rows.
   */
  public TableSelection getSelection()
  {
    return selection;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTable.class);

  private TableModel model;
  private final TableSelection selection = new TableSelection();
}
