/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * window event of its widget toolkit. No event carries anything here.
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
