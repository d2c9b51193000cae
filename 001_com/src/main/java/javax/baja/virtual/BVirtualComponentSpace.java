package javax.baja.virtual;

import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.space.BComponentSpace;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BVirtualComponentSpace is the space of the transient virtual
 * components of a virtual gateway.  It is the gateway's nav child
 * and its ords extend the gateway's with "virtual:"; idle virtual
 * components are removed by its cache callbacks while it runs.
 */
public class BVirtualComponentSpace
  extends BComponentSpace
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Make the virtual space of the gateway, with a virtual root.
   */
  public BVirtualComponentSpace(BVirtualGateway gateway)
  {
    // The space's own ord is the bare "virtual:". getOrdInSession and getNavOrd put the gateway's
    // ord in front of it.
    super("virtual", null, BOrd.make("virtual:"));
    this.gateway = gateway;
    // The cache is made here but not started. The gateway starts and stops it with its own
    // lifecycle.
    this.cache = new VirtualCacheCallbacks(this);
    // A new space always starts with a fresh virtual root.
    setRootComponent(new BVirtualComponent());
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the gateway of the space.
   */
  public BVirtualGateway getVirtualGateway()
  {
    return gateway;
  }

  /**
   * Start removing idle virtual components.
   */
  void startCache()
  {
    cache.start();
  }

  /**
   * Stop removing idle virtual components.
   */
  void stopCache()
  {
    cache.stop();
  }

////////////////////////////////////////////////////////////////
// Space
////////////////////////////////////////////////////////////////

  /**
   * The gateway's ord in its session followed by "virtual:"; null
   * while the gateway is not mounted.
   */
  public BOrd getOrdInSession()
  {
    BOrd gw = gateway.getOrdInSession();
    if (gw == null) return null;
    // The gateway's ord comes first, so the result resolves through the gateway into this space.
    return BOrd.make(gw, super.getOrdInSession());
  }

  /**
   * The nav parent of the space is its gateway.
   */
  public BINavNode getNavParent()
  {
    return gateway;
  }

  /**
   * The gateway's nav ord followed by "virtual:"; null while the
   * gateway is not mounted.
   */
  public BOrd getNavOrd()
  {
    BOrd gw = gateway.getNavOrd();
    if (gw == null) return null;
    // This appends the same space ord as getOrdInSession, so the two results differ only in the
    // gateway part.
    return BOrd.make(gw, super.getOrdInSession());
  }

////////////////////////////////////////////////////////////////
// Framework
////////////////////////////////////////////////////////////////

  /**
   * Framework call 110 hands the ords in this space of the nodes that a
   * client touched (BOrd[]): each virtual component among them is marked
   * active, so that it is not removed while it is touched.
   */
  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    if (id == 110)
    {
      // For call 110, a must be a BOrd[]. Any other type fails the cast.
      for (BOrd ord : (BOrd[])a)
      {
        // Each ord is resolved in this space. Nodes that are not virtual components are skipped.
        BObject obj = ord.get(this);
        // Refreshing the ticks keeps the cache from treating a touched component as idle.
        if (obj instanceof BVirtualComponent) ((BVirtualComponent)obj).updateTicks();
      }
      return null;
    }
    // Every other call id goes to the component space unchanged.
    return super.fw(id, a, b, c, d);
  }

////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////

  public void spy(SpyWriter out)
    throws Exception
  {
    super.spy(out);
    out.startProps();
    out.trTitle("VirtualComponentSpace", 2);
    out.prop("virtualGateway", gateway.getSlotPath());
    out.endProps();
    // The cache writes its own section after the space's properties.
    cache.spy(out);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVirtualComponentSpace.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final BVirtualGateway gateway;
  private final VirtualCacheCallbacks cache;
}
