/*
 * Introspects interface classes, building an InterfaceType from the class data the base
 * introspector gathered.
 */
package com.tridium.sys.schema;

import javax.baja.sys.Type;

/**
 * Introspector for interface classes.
 */
class InterfaceIntrospector
  extends Introspector
{

  InterfaceIntrospector(int tid, Class<?> cls)
  {
    super(tid, cls);
  }
  
  Type introspect()
    throws Exception
  {                 
    return new InterfaceType(this);
  }
  
}
