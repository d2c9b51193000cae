package javax.baja.naming;

import javax.baja.space.BSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLocalHost is the host this program runs on, "local:".  It is also
 * the session of the spaces of this program (station, modules, ...),
 * which it mounts with {@link #mountSpace}, and answers their
 * "service:" queries with the station's services.
 */
public final class BLocalHost
  extends BHost
  implements BISession, BServiceScheme.ServiceSession
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BLocalHost()
  {
    super("localhost");
  }

////////////////////////////////////////////////////////////////
// Spaces
////////////////////////////////////////////////////////////////

  /**
   * Mount a space in the local session.
   */
  public void mountSpace(BSpace space)
  {
    space.mount(this, this);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the name of this machine.
   */
  public String getHostname()
  {
    return Sys.getHostName();
  }

  /**
   * The nav ord of the local host, "local:".
   */
  public BOrd getNavOrd()
  {
    return ORD;
  }

////////////////////////////////////////////////////////////////
// ServiceSession
////////////////////////////////////////////////////////////////

  /**
   * Get the service of the type from the station.
   */
  public BComponent getService(Type type)
  {
    return Sys.getService(type);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final BOrd ORD = BOrd.make("local:");

  /** The local host. */
  public static final BLocalHost INSTANCE = new BLocalHost();

  public static final Type TYPE = Sys.loadType(BLocalHost.class);

  static
  {
    BHost.mount(INSTANCE);
  }
}
