/*
 * Stand-in for the platform daemon of a controller (not in this tree): its clock queries.
 */
package com.tridium.platform.daemon;

import javax.baja.xml.XElem;

/**
 * DaemonTimeUtil reads the clock of the host of a daemon.
 */
public final class DaemonTimeUtil
{
  private DaemonTimeUtil() {}

  /**
   * The daemon's current time, as its element {@code <time millis="..."/>} (UTC milliseconds).
   */
  public static XElem getCurrentTimeElem(BDaemonSession session)
  {
    XElem time = new XElem("time");
    time.addAttr("millis", Long.toString(session.currentTimeMillis()));
    return time;
  }
}
