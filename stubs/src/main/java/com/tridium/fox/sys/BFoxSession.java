/*
 * Stand-in for a remote station reached over fox (not in this tree): a session with it. The
 * station's services are its children.
 */
package com.tridium.fox.sys;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxSession is a connection to a remote station.
 */
public class BFoxSession
  extends BComponent
{
  /**
   * The remote station's service of the type, or null.
   */
  public BComponent getService(Type type)
  {
    for (BComponent c : getChildComponents())
      if (c.getType().is(type)) return c;
    return null;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxSession.class);
}
