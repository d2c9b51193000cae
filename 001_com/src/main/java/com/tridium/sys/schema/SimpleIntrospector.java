/*
 * Builds the Type for BSimple classes after checking their contract. A concrete class must be
 * final, and one that also implements BIDataValue must be listed in the dataTypes table. The
 * resulting SimpleType receives the class's DEFAULT constant and the one-character data-type
 * symbol from that table.
 */
package com.tridium.sys.schema;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BSimple;
import javax.baja.sys.Type;

class SimpleIntrospector
  extends Introspector
{
  SimpleIntrospector(int id, Class<?> cls)
  {
    super(id, cls);
  }

////////////////////////////////////////////////////////////////
// Introspect
////////////////////////////////////////////////////////////////

  Type introspect() throws Exception
  {
    // abstract types are ok
    if (!isAbstract)
    {
      // all concrete BSimples must be final
      if (!Modifier.isFinal(cls.getModifiers())) throw err("Concrete BSimples must be declared final");

      // if BSimple+BIDataValue, then must be one of the core types
      if (BIDataValue.class.isAssignableFrom(cls) && !dataTypes.containsKey(cls.getName()))
        throw err(cls.getName() + " does not fulfill BIDataValue contract");
    }

    // Abstract classes skip both checks above. Any class absent from dataTypes gets symbol 0.
    return new SimpleType(this, (BSimple)getConstantFieldObject("DEFAULT"), getDataTypeSymbol(cls));
  }

  /////////////////////////////////////////////////////////////
  // Data Type Symbols
  /////////////////////////////////////////////////////////////

  static char getDataTypeSymbol(Class<?> cls)
  {
    // Looked up by full class name: javax.baja.sys.BLong yields 'l', and an unlisted class yields
    // 0.
    Character symbol = (Character)dataTypes.get(cls.getName());
    if (symbol == null) return 0;
    return symbol.charValue();
  }

  /**
   * Read here for two purposes: as the source of symbols, and as the list of classes allowed to
   * implement BIDataValue.
   */
  static Map<String, Character> dataTypes;
  static
  {
    dataTypes = new HashMap<String, Character>();
    // Key must be the full java class name of the type.
    dataTypes.put("javax.baja.sys.BBoolean",  new Character('b'));
    dataTypes.put("javax.baja.sys.BInteger",  new Character('i'));
    dataTypes.put("javax.baja.sys.BLong",     new Character('l'));
    dataTypes.put("javax.baja.sys.BFloat",    new Character('f'));
    dataTypes.put("javax.baja.sys.BDouble",   new Character('d'));
    dataTypes.put("javax.baja.sys.BString",   new Character('s'));
    dataTypes.put("javax.baja.sys.BDynamicEnum",  new Character('e'));
    dataTypes.put("javax.baja.sys.BEnumRange", new Character('E'));
    dataTypes.put("javax.baja.sys.BAbsTime",  new Character('a'));
    dataTypes.put("javax.baja.sys.BRelTime",  new Character('r'));
    dataTypes.put("javax.baja.timezone.BTimeZone", new Character('z'));
    dataTypes.put("javax.baja.units.BUnit",   new Character('u'));
    dataTypes.put("javax.baja.naming.BOrd",   new Character('o'));
    dataTypes.put("javax.baja.sys.BMarker",   new Character('m'));
  }
}
