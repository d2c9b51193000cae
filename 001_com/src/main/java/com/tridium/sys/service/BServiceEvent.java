/*
 * Carries one service change as a struct: an id telling whether the service was added or removed,
 * plus the service itself. The type is registered through Sys.loadType. toString renders the event
 * as the id's name, the service's type and the quoted service.
 */
package com.tridium.sys.service;

import javax.baja.sys.BIService;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BServiceEvent is used to track service added and removed events.
 */
public final class BServiceEvent
  extends BStruct 
{       

////////////////////////////////////////////////////////////////
// Static Fields
////////////////////////////////////////////////////////////////

  /** IDs **/
  public static final int SERVICE_ADDED = 0;
  /**
   * The ids double as indexes into ID_STRINGS, so any new id needs a string at the same position.
   */
  public static final int SERVICE_REMOVED = 1;

  /** constant id strings **/
  private static String[] ID_STRINGS = {
    "serviceAdded",
    "serviceRemoved",
  };

  /** Type for BServiceEvent. **/
  public static final Type TYPE = Sys.loadType(BServiceEvent.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BServiceEvent(int id, BIService service)  { this.id = id; this.service = service; }
  /**
   * Leaves id at 0, which reads as SERVICE_ADDED, and service null. getServiceType and toString
   * dereference service, so they need an instance built with the two-argument constructor.
   */
  public BServiceEvent() {}

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public int getId() { return id; }

  public BIService getService() { return service; }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getServiceType() { return service.getType(); }

  @Override
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private int id;
  private BIService service;

  @Override
  public String toString(Context cx)
  {
    return ID_STRINGS[id] + " " + getServiceType() + " \"" + service + "\"";
  }

}
