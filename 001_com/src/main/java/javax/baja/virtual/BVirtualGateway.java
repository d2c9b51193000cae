package javax.baja.virtual;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BVirtualGateway is a component below which a space of virtual
 * components is reached with "virtual:" ords.  The space is made on
 * first use; idle virtual components are removed while the gateway
 * runs, and its components run while the gateway runs.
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
    // The lock ensures only one space is made. It also orders the start here with started and
    // stopped.
    synchronized (this)
    {
      if (virtualSpace == null)
      {
        virtualSpace = new BVirtualComponentSpace(this);
        // A space made while the gateway runs is started at once. Otherwise started() starts it
        // later.
        if (isRunning()) startSpace();
      }
      return virtualSpace;
    }
  }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  /**
   * Start the virtual components and removing idle ones.
   */
  public void started()
    throws Exception
  {
    super.started();
    synchronized (this)
    {
      // This runs after super.started(). A space not yet made is started by getVirtualSpace
      // instead.
      if (virtualSpace != null) startSpace();
    }
  }

  /**
   * Stop removing idle virtual components and stop them.
   */
  public void stopped()
    throws Exception
  {
    synchronized (this)
    {
      if (virtualSpace != null)
      {
        // Idle removal stops before the components stop, the reverse of the order in startSpace.
        virtualSpace.stopCache();
        virtualSpace.getRootComponent().stop();
      }
    }
    // The gateway itself stops only after its virtual space has stopped.
    super.stopped();
  }

  private void startSpace()
  {
    // The root runs before the cache begins removing idle components.
    virtualSpace.getRootComponent().start();
    virtualSpace.startCache();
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
