package javax.baja.sys;

/**
 * A BVector is a container of heterogeneous components.
 * It is not shown as a nav child.
 */

public class BVector extends BComponent
{

  /**
   * Returning false keeps vectors out of the nav tree, although their child components remain
   * slots.
   */
  public boolean isNavChild()
  {
    return false;
  }

////////////////////////////////////////////////////////////////
// Reflection
////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVector.class);
}
