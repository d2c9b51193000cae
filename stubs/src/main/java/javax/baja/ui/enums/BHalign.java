/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * horizontal alignment of its widget toolkit. It keeps its name.
 */
package javax.baja.ui.enums;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHalign is how a widget lines up across its cell.
 */
public final class BHalign
  extends BObject
{
  /** Lined up on the left. */
  public static final BHalign left = new BHalign("left");
  /** In the middle. */
  public static final BHalign center = new BHalign("center");
  /** Lined up on the right. */
  public static final BHalign right = new BHalign("right");
  /** Filling the cell. */
  public static final BHalign fill = new BHalign("fill");

  /**
   * Used by the type system only.
   */
  public BHalign()
  {
    this("left");
  }

  private BHalign(String tag)
  {
    this.tag = tag;
  }

  /**
   * The name of the alignment.
   */
  public String toString(Context cx)
  {
    return tag;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHalign.class);

  private final String tag;
}
