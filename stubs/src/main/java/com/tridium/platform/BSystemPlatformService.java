/*
 * Stand-in for a remote station reached over fox (not in this tree): its platform service. Its
 * system time is read from this host's clock when polled.
 */
package com.tridium.platform;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSystemPlatformService tells about the host of a station, among others its clock.
 */
public class BSystemPlatformService
  extends BComponent
{
  /**
   * Read the current values of the remote service.
   */
  public void poll()
  {
    systemTime = BAbsTime.now();
  }

  /**
   * The host's clock when last polled.
   */
  public BAbsTime getSystemTime()
  {
    return systemTime;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSystemPlatformService.class);

  private BAbsTime systemTime = BAbsTime.now();
}
