/*
 * STAND-IN. This stands in for a session with the platform daemon of a controller, which is not here.
 * The daemon's clock is this host's clock moved by an offset that can be set.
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
    return System.currentTimeMillis() + clockOffset;
  }

  /**
   * Set how far the daemon's clock is ahead of this host's, in milliseconds.
   */
  public void setClockOffset(long offset)
  {
    clockOffset = offset;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonSession.class);

  private long clockOffset;
}
