/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the edge
 * layout of its widget toolkit. Its widgets are its children "top" and "center".
 */
package javax.baja.ui.pane;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BEdgePane lays out a widget at the top and one in the center.
 */
public class BEdgePane
  extends BWidget
{
  /**
   * Set the widget at the top.
   */
  public void setTop(BWidget top)
  {
    set("top", top);
  }

  /**
   * Set the widget in the center.
   */
  public void setCenter(BWidget center)
  {
    set("center", center);
  }

  private void set(String edge, BWidget w)
  {
    if (get(edge) != null) remove(edge);
    add(edge, w);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEdgePane.class);
}
