/*
 * Stand-in for the platform daemon of a controller (not in this tree): a session with it. The
 * daemon's clock is this host's clock.
 */
package com.tridium.platform.daemon;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDaemonSession is a connection to the platform daemon of a host.
 */
public class BDaemonSession
  extends BComponent
{
  /**
   * The daemon's current time in milliseconds since the epoch.
   */
  public long currentTimeMillis()
  {
    return System.currentTimeMillis();
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonSession.class);
}
