/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * input event of its widget toolkit. No event carries anything here.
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
