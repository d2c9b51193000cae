package com.tridium.sys.schema;

import javax.baja.sys.BObject;
import javax.baja.sys.BSingleton;

/**
 * SingletonType models a singleton type, whose one instance is the
 * class's INSTANCE constant.
 */
public class SingletonType
  extends NType
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  SingletonType(SingletonIntrospector ix, BSingleton instance)
  {
    super(ix);
    // Held as given; every call to getInstance returns this same object.
    this.instance = instance;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Get the single instance; AbstractTypeException for an abstract type.
   */
  public final BObject getInstance()
  {
    // The instance already exists, but an abstract type still refuses to hand it out.
    checkConcrete();
    return instance;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final BSingleton instance;
}
