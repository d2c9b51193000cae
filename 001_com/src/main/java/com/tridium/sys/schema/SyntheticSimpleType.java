/*
 * A SimpleType whose TypeInfo is supplied later through setTypeInfo, and whose transience is taken
 * from its module instead of being fixed.
 */
package com.tridium.sys.schema;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BSimple;

public class SyntheticSimpleType extends SimpleType
{
  public SyntheticSimpleType(SimpleIntrospector introspector, BSimple simple, char dataTypeSymbol)
  {
    super(introspector, simple, dataTypeSymbol);
  }

  /**
   * Set the TypeInfo
   */
  public void setTypeInfo(TypeInfo typeInfo)
  {
    this.typeInfo = typeInfo;
  }

  @Override
  public boolean isTransient()
  {
    return getModule().isTransient();
  }
}
