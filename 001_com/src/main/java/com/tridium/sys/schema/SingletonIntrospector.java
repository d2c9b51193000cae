/*
 * Builds the Type for a singleton class by wrapping the object held in its INSTANCE constant in a
 * SingletonType.
 */
package com.tridium.sys.schema;

import javax.baja.sys.BSingleton;
import javax.baja.sys.Type;

class SingletonIntrospector
  extends Introspector
{

  SingletonIntrospector(int app, Class<?> spiClass)
  {
    super(app, spiClass);
  }

////////////////////////////////////////////////////////////////
// Introspection
////////////////////////////////////////////////////////////////

  Type introspect()
    throws Exception
  {
    // The cast throws ClassCastException if INSTANCE does not hold a BSingleton.
    return new SingletonType(this, (BSingleton)getConstantFieldObject("INSTANCE"));
  }


}
