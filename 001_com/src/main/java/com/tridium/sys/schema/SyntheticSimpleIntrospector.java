/*
 * Introspects a BSimple class into a SyntheticSimpleType, requiring concrete classes to be final
 * and reading the default value from the constant field DEFAULT along with the class's data type
 * symbol.
 */
package com.tridium.sys.schema;

import java.lang.reflect.Modifier;

import javax.baja.sys.BSimple;
import javax.baja.sys.Type;

public class SyntheticSimpleIntrospector
    extends SimpleIntrospector
{
  public SyntheticSimpleIntrospector(int flags, Class<?> cls)
  {
    super(flags, cls);
  }

  @Override
  Type introspect()
    throws Exception
  {
    if (!isAbstract && !Modifier.isFinal(cls.getModifiers()))
        throw err("Concrete BSimples must be declared final");

    BSimple def = (BSimple)getConstantFieldObject("DEFAULT");
    char dataTypeSymbol = getDataTypeSymbol(cls);
    return new SyntheticSimpleType(this, def, dataTypeSymbol);
  }
}
