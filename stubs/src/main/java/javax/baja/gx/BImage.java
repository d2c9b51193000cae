/*
 * STAND-IN. This stands in for the image of the widget toolkit of the desktop workbench, a host
 * program that is not rebuilt here; nothing is drawn. It keeps the ord of the image it
 * was made from.
 */
package javax.baja.gx;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BImage is an image named by the ord of its file.
 */
public final class BImage
  extends BObject
{
  /**
   * The image of the given ord ("module://icons/x16/doc.png").
   */
  public static BImage make(String ord)
  {
    return new BImage(ord);
  }

  /**
   * Used by the type system only.
   */
  public BImage()
  {
    this(null);
  }

  private BImage(String ord)
  {
    this.ord = ord;
  }

  /**
   * The ord the image was made from.
   */
  public String toString(Context cx)
  {
    return String.valueOf(ord);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BImage.class);

  private final String ord;
}
