/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the grid
 * layout of its widget toolkit. Its widgets are its children in the order added; the layout
 * settings are kept.
 */
package javax.baja.ui.pane;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;

/**
 * BGridPane lays out its widgets in rows of a given number of columns.
 */
public class BGridPane
  extends BWidget
{
  /**
   * Used by the type system only.
   */
  public BGridPane()
  {
    this(1);
  }

  /**
   * A grid of the given number of columns.
   */
  public BGridPane(int columns)
  {
    this.columns = columns;
  }

  /**
   * The number of columns.
   */
  public int getColumnCount()
  {
    return columns;
  }

  /**
   * Set how the grid lines up in its cell.
   */
  public void setHalign(BHalign halign)
  {
    this.halign = halign;
  }

  /**
   * Set how the widgets line up in their columns.
   */
  public void setColumnAlign(BHalign columnAlign)
  {
    this.columnAlign = columnAlign;
  }

  /**
   * Set the column that takes the spare width.
   */
  public void setStretchColumn(int column)
  {
    stretchColumn = column;
  }

  /**
   * Set the gap between rows.
   */
  public void setRowGap(double gap)
  {
    rowGap = gap;
  }

  /**
   * Set the gap between columns.
   */
  public void setColumnGap(double gap)
  {
    columnGap = gap;
  }

  /**
   * Give every column the same width, or not.
   */
  public void setUniformColumnWidth(boolean uniform)
  {
    uniformColumnWidth = uniform;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGridPane.class);

  private final int columns;
  private BHalign halign = BHalign.left;
  private BHalign columnAlign = BHalign.left;
  private int stretchColumn = -1;
  private double rowGap;
  private double columnGap;
  private boolean uniformColumnWidth;
}
