/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * input event (mouse and keyboard) of its widget toolkit. It keeps its id and where it happened.
 */
package javax.baja.ui.event;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BInputEvent is a mouse or key event given to a widget.
 */
public class BInputEvent
  extends BWidgetEvent
{
  /** The id of a mouse press. */
  public static final int MOUSE_PRESSED = 1;

  /** The id of a mouse release. */
  public static final int MOUSE_RELEASED = 2;

  /** The id of a mouse move. */
  public static final int MOUSE_MOVED = 3;

  /**
   * Used by the type system only.
   */
  public BInputEvent()
  {
    this(0, 0, 0);
  }

  /**
   * The event of the id at x, y in the widget.
   */
  public BInputEvent(int id, double x, double y)
  {
    this.id = id;
    this.x = x;
    this.y = y;
  }

  /** The id of the event. */
  public int getId() { return id; }

  /** The x of the event in the widget. */
  public double getX() { return x; }

  /** The y of the event in the widget. */
  public double getY() { return y; }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInputEvent.class);

  private final int id;
  private final double x;
  private final double y;
}
