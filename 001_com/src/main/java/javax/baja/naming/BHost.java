package javax.baja.naming;

import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavContainer;
import javax.baja.nav.BNavRoot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHost is a machine, a child of the nav root named by its host
 * name; its children are its sessions and spaces.
 */
public abstract class BHost
  extends BNavContainer
{

////////////////////////////////////////////////////////////////
// Hosts
////////////////////////////////////////////////////////////////

  /**
   * Get the host mounted under the name, or null.
   */
  public static BHost getHost(String hostname)
  {
    BINavNode n = BNavRoot.INSTANCE.getNavChild(hostname);
    return (n instanceof BHost) ? (BHost)n : null;
  }

  /**
   * Mount a host as a child of the nav root.
   */
  public static void mount(BHost host)
  {
    synchronized (BNavRoot.INSTANCE)
    {
      if (BNavRoot.INSTANCE.getNavChild(host.getNavName()) != host)
        BNavRoot.INSTANCE.addNavChild(host);
    }
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Make a host with its nav name.
   */
  protected BHost(String name)
  {
    super(name);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the name of the host.
   */
  public String getHostname()
  {
    return getNavName();
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHost.class);
}
