/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * image of its widget toolkit. It keeps the ord of the image it was made from (its string form); an
 * image of no ord is the null image, and no image has a size.
 */
package javax.baja.gx;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BImage is an image named by the ord of its file.
 */
public final class BImage
  extends BSimple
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
   * Whether this is the null image, made from no ord.
   */
  public boolean isNull()
  {
    return ord == null;
  }

  /**
   * Read the size of the image from its file: nothing is drawn here, so there is no size to read
   * and the image stays as it is.
   */
  public void syncDimensions()
  {
  }

  /**
   * The ord the image was made from.
   */
  public String toString(Context cx)
  {
    return String.valueOf(ord);
  }

////////////////////////////////////////////////////////////////
// Simple
////////////////////////////////////////////////////////////////

  /** The null image. */
  public static final BImage NULL = new BImage(null);

  /** The default image: the null image. */
  public static final BImage DEFAULT = NULL;

  /**
   * Images of the same ord are equal.
   */
  @Override
  public boolean equals(Object obj)
  {
    return obj instanceof BImage && java.util.Objects.equals(ord, ((BImage)obj).ord);
  }

  @Override
  public int hashCode()
  {
    return java.util.Objects.hashCode(ord);
  }

  @Override
  public void encode(DataOutput out)
    throws IOException
  {
    out.writeUTF(encodeToString());
  }

  @Override
  public BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  /**
   * The ord, or "null" for the null image.
   */
  @Override
  public String encodeToString()
  {
    return ord == null ? "null" : ord;
  }

  @Override
  public BObject decodeFromString(String s)
  {
    return s.equals("null") ? NULL : new BImage(s);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BImage.class);

  private final String ord;
}
