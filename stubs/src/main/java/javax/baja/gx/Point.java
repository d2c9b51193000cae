/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * point of its graphics toolkit. It keeps its two coordinates.
 */
package javax.baja.gx;

/**
 * Point is an x, y location.
 */
public class Point
{
  /**
   * The point of the coordinates.
   */
  public Point(double x, double y)
  {
    this.x = x;
    this.y = y;
  }

  /** The x coordinate. */
  public double x() { return x; }

  /** The y coordinate. */
  public double y() { return y; }

  public final double x;
  public final double y;
}
