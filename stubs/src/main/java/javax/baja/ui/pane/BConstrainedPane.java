/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the size
 * limits around a widget of its widget toolkit. The widget is its child "content".
 */
package javax.baja.ui.pane;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BConstrainedPane keeps one widget within size limits.
 */
public class BConstrainedPane
  extends BWidget
{
  /**
   * Used by the type system only.
   */
  public BConstrainedPane()
  {
  }

  /**
   * Limits around the widget.
   */
  public BConstrainedPane(BWidget content)
  {
    add("content", content);
  }

  /**
   * The widget inside.
   */
  public BWidget getContent()
  {
    return (BWidget)get("content");
  }

  /**
   * Set the least width.
   */
  public void setMinWidth(double minWidth)
  {
    this.minWidth = minWidth;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConstrainedPane.class);

  private double minWidth;
}
