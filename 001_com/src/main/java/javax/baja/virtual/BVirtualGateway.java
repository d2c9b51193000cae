package javax.baja.virtual;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BVirtualGateway is a component below which a space of virtual
 * components is reached with "virtual:" ords.  The space is made on
 * first use; idle virtual components are removed while the gateway
 * runs.
 */
public abstract class BVirtualGateway
  extends BComponent
{

////////////////////////////////////////////////////////////////
// Virtual space
////////////////////////////////////////////////////////////////

  /**
   * Get the virtual space of the gateway, made on first use.
   */
  public final BVirtualComponentSpace getVirtualSpace()
  {
    synchronized (this)
    {
      if (virtualSpace == null)
      {
        virtualSpace = new BVirtualComponentSpace(this);
        if (isRunning()) virtualSpace.startCache();
      }
      return virtualSpace;
    }
  }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  /**
   * Start removing idle virtual components.
   */
  public void started()
    throws Exception
  {
    super.started();
    synchronized (this)
    {
      if (virtualSpace != null) virtualSpace.startCache();
    }
  }

  /**
   * Stop removing idle virtual components.
   */
  public void stopped()
    throws Exception
  {
    synchronized (this)
    {
      if (virtualSpace != null) virtualSpace.stopCache();
    }
    super.stopped();
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVirtualGateway.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BVirtualComponentSpace virtualSpace;
}
