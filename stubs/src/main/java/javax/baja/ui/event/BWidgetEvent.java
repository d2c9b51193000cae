/*
 * STAND-IN. This stands in for the input event of the widget toolkit of the desktop workbench, a host
 * program that is not rebuilt here; nothing is drawn. No event carries anything here.
 */
package javax.baja.ui.event;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BWidgetEvent is an event of a widget, the argument of the actions that widgets invoke.
 */
public class BWidgetEvent
  extends BStruct
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWidgetEvent.class);
}
