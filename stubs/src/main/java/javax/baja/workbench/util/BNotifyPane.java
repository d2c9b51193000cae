/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * pop-up notification. Each one opened is kept for reading back.
 */
package javax.baja.workbench.util;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BNotifyPane pops a short notice up in a corner of the screen.
 */
public class BNotifyPane
  extends BWidget
{
  /**
   * Set what the notice shows.
   */
  public void setCenter(BWidget center)
  {
    if (get("center") != null) remove("center");
    add("center", center);
  }

  /**
   * Pop the notice up.
   */
  public void open()
  {
    synchronized (OPENED)
    {
      OPENED.add(this);
    }
  }

  /**
   * The notices popped up so far, oldest first.
   */
  public static List<BNotifyPane> getOpened()
  {
    synchronized (OPENED)
    {
      return new ArrayList<>(OPENED);
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNotifyPane.class);

  private static final List<BNotifyPane> OPENED = new ArrayList<>();
}
