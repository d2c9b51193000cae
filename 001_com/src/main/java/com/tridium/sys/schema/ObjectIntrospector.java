/*
 * Turns the class data gathered by the Introspector base into an ObjectType, adding no checks of
 * its own.
 */
package com.tridium.sys.schema;

import javax.baja.sys.Type;

class ObjectIntrospector
  extends Introspector
{
  ObjectIntrospector(int id, Class<?> cls)
  {
    super(id, cls);
  }

////////////////////////////////////////////////////////////////
// Introspect
////////////////////////////////////////////////////////////////

  Type introspect() throws Exception
  {
    return new ObjectType(this);
  }
}
