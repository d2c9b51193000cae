package javax.baja.naming;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIpHost is a remote host named by an IP address or host name,
 * reached with the "ip:" scheme.
 */
public class BIpHost
  extends BHost
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Make the host of the address or name.
   */
  public BIpHost(String hostname)
  {
    super(hostname);
  }

////////////////////////////////////////////////////////////////
// Nav
////////////////////////////////////////////////////////////////

  /**
   * The nav ord of the host, "ip:hostname".
   */
  public BOrd getNavOrd()
  {
    return BOrd.make("ip:" + getHostname());
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIpHost.class);
}
