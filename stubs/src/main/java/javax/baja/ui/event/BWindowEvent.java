/*
 * STAND-IN. This stands in for the window event of the widget toolkit of the desktop workbench, a host
 * program that is not rebuilt here; nothing is drawn..
 */
package javax.baja.ui.event;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BWindowEvent is an event of a window (opened, closing, ...).
 */
public class BWindowEvent
  extends BWidgetEvent
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWindowEvent.class);
}
