package com.tridium.sys.schema;

import javax.baja.sys.AbstractTypeException;
import javax.baja.sys.BObject;

/**
 * InterfaceType models an interface of the object model; it has
 * no slots and no instances.
 */
public class InterfaceType
  extends NType
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  InterfaceType(InterfaceIntrospector ix)
  {
    // Nothing is kept beyond what NType takes from the introspector; an interface type adds no
    // fields of its own.
    super(ix);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Return true.
   */
  public final boolean isInterface() { return true; }

  /**
   * An interface has no instance: always throws AbstractTypeException.
   */
  public final BObject getInstance()
  {
    // The message is the type's own text, so the exception names the interface that was asked for
    // an instance.
    throw new AbstractTypeException(toString());
  }
}
