/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * margin around a widget of its widget toolkit. The widget is its child "content".
 */
package javax.baja.ui.pane;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BBorderPane puts a margin around one widget.
 */
public class BBorderPane
  extends BWidget
{
  /**
   * Used by the type system only.
   */
  public BBorderPane()
  {
  }

  /**
   * The widget with the margins top, right, bottom and left.
   */
  public BBorderPane(BWidget content, double top, double right, double bottom, double left)
  {
    add("content", content);
    this.margins = new double[] { top, right, bottom, left };
  }

  /**
   * The widget inside.
   */
  public BWidget getContent()
  {
    return (BWidget)get("content");
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBorderPane.class);

  private double[] margins = new double[4];
}
