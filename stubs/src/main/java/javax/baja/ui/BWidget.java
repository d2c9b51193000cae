/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * widget base class of its widget toolkit. A widget is a component; the widgets laid out in it are
 * its children, so what a view holds can be read back. It keeps the bounds that its px file gave
 * it, its bindings (child components) and the last input event that it was given.
 */
package javax.baja.ui;

import javax.baja.gx.Point;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BInputEvent;

/**
 * BWidget is the base of every widget: a component whose child widgets are its content.
 */
public class BWidget
  extends BComponent
{
  /**
   * The widget this one is laid out in, or null.
   */
  public BWidget getParentWidget()
  {
    return getParent() instanceof BWidget ? (BWidget)getParent() : null;
  }

  /**
   * Whether the user can use the widget.
   */
  public boolean isEnabled()
  {
    return enabled;
  }

  /**
   * Let the user use the widget, or not.
   */
  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  /**
   * The widgets laid out in this one: its child components that are widgets.
   */
  public BWidget[] getChildWidgets()
  {
    return getChildren(BWidget.class);
  }

  /**
   * The bindings of this widget: its child components that are bindings.
   */
  public BBinding[] getBindings()
  {
    return getChildren(BBinding.class);
  }

  /**
   * Set the bounds of the widget in its parent.
   */
  public void setBounds(double x, double y, double width, double height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  /** The left of the widget in its parent. */
  public double getX() { return x; }

  /** The top of the widget in its parent. */
  public double getY() { return y; }

  /** The width of the widget. */
  public double getWidth() { return width; }

  /** The height of the widget. */
  public double getHeight() { return height; }

  /**
   * A point of a child widget's space in this widget's space.
   */
  public Point translateFromChild(BWidget child, Point p)
  {
    return new Point(p.x + child.getX(), p.y + child.getY());
  }

////////////////////////////////////////////////////////////////
// Input
////////////////////////////////////////////////////////////////

  /**
   * Give the widget an input event; it keeps the last one.
   */
  public void receive(BInputEvent event)
  {
    lastInputEvent = event;
  }

  /**
   * The last input event that the widget was given, or null.
   */
  public BInputEvent getLastInputEvent()
  {
    return lastInputEvent;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWidget.class);

  private boolean enabled = true;
  private double x;
  private double y;
  private double width;
  private double height;
  private BInputEvent lastInputEvent;
}
