package com.tridium.sys.engine;

import javax.baja.sys.RelationKnob;

/**
 * NRelationKnob is the engine's base for a relation handle.
 */
public abstract class NRelationKnob
  implements RelationKnob
{
  /**
   * Constructor with assigned id.
   * 
   * @param id The RelationKnob identifier
   */
  NRelationKnob(int id)
  {
    // The id identifies this relation handle.
    this.id = id;
  }

////////////////////////////////////////////////////////////////
//Local & Proxy
////////////////////////////////////////////////////////////////

  /**
   * Return if this is locally started.  If Remote then it
   * it has a local proxy running livelinks on its behalf.
   */
  public abstract boolean isLocal();

  /**
   * Return if this is a local proxy representing a
   * remote component.  If this is a proxy then
   * the source is remote and the target is resolved
   * from the local address space of the engine.
   */
  public abstract boolean isProxy();

  /**
   * Copy state from old proxy during rejoin.
   */
  public abstract void copyFrom(NRelationKnob old);

  /**
   * Return "<>" followed by the relation ord; the ord
   * shows as ??? if it cannot be obtained.
   */
  public String toString()
  {
    // Falls back to ??? so that toString never throws.
    String relationOrd = "???";
    try { relationOrd = String.valueOf(getRelationOrd()); } catch(Exception e) {}

    StringBuffer s = new StringBuffer();
    s.append("<>").append(relationOrd);
    return s.toString();
  }

  // field
  public final int id;


}
