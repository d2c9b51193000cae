/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * brush (a colour) of its widget toolkit. It keeps the name of the colour.
 */
package javax.baja.gx;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBrush is a colour, known here by its name.
 */
public final class BBrush
  extends BObject
{
  /**
   * The brush of the given colour ("#808080").
   */
  public static BBrush make(String color)
  {
    BBrush b = new BBrush();
    b.color = color;
    return b;
  }

  /**
   * The colour of the brush.
   */
  public String toString(Context cx)
  {
    return String.valueOf(color);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBrush.class);

  private String color;
}
