/*
 * STAND-IN. This stands in for the widget base class of the widget toolkit of the desktop workbench, a
 * host program that is not rebuilt here; nothing is drawn. A widget is a component; the
 * widgets laid out in it are its children, so what a view holds can be read back.
 */
package javax.baja.ui;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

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
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWidget.class);

  private boolean enabled = true;
}
