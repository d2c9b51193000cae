/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the font
 * of its widget toolkit. It keeps the name of the font.
 */
package javax.baja.gx;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFont is a font, known here by its name.
 */
public final class BFont
  extends BObject
{
  /**
   * The font of the given name ("bold 12pt Sans").
   */
  public static BFont make(String name)
  {
    BFont f = new BFont();
    f.name = name;
    return f;
  }

  /**
   * The name of the font.
   */
  public String toString(Context cx)
  {
    return String.valueOf(name);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFont.class);

  private String name;
}
