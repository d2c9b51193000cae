/*
 * STAND-IN. This stands in for the rectangle geometry of the graphics toolkit of the desktop
 * workbench, a host program that is not rebuilt here; nothing is drawn.
 */
package javax.baja.gx;

/**
 * IRectGeom is a rectangle: its left, top, width and height.
 */
public interface IRectGeom
{
  /** The left. */
  double x();

  /** The top. */
  double y();

  /** The width. */
  double width();

  /** The height. */
  double height();
}
