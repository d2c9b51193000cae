/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * rectangle of its graphics toolkit. It keeps its four numbers.
 */
package javax.baja.gx;

/**
 * RectGeom is a rectangle of a left, top, width and height.
 */
public class RectGeom
  implements IRectGeom
{
  /**
   * The rectangle of the numbers.
   */
  public RectGeom(double x, double y, double width, double height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public double x() { return x; }
  public double y() { return y; }
  public double width() { return width; }
  public double height() { return height; }

  private final double x;
  private final double y;
  private final double width;
  private final double height;
}
