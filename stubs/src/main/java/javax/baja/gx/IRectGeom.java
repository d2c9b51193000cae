/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * rectangle geometry of its graphics toolkit.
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
