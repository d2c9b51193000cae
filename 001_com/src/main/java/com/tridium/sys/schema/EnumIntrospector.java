package com.tridium.sys.schema;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javax.baja.nre.util.IntHashMap;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Type;

/**
 * EnumIntrospector is used to introspect subclasses of BFrozenEnum.
 */
class EnumIntrospector
  extends Introspector
{

 /*-----------------------------------------------------------
  *  Constructor
  *-----------------------------------------------------------*/

  EnumIntrospector(int bitCount, Class<?> cls)
  {
    super(bitCount, cls);
  }

 /*-----------------------------------------------------------
  * Introspection
  *-----------------------------------------------------------*/

  @Override
  Type introspect()
    throws Exception
  {
    // Make sure proper declaration
    int mods = cls.getModifiers();
    // BFrozenEnum itself and abstract subclasses get a type with no constants and skip the checks
    // below.
    if (cls.getName().equals("javax.baja.sys.BFrozenEnum") ||
        Modifier.isAbstract(mods))
    {
      return new EnumType(this, null, null, null, null);
    }

    // check final
    if (!Modifier.isFinal(mods))
      throw err("BFrozenEnum's must be final classes");

    // map all the <name> static enum constants
    mapEnums();

    // create NType
    int[] ords = new int[count];
    System.arraycopy(ordinals, 0, ords, 0, count);
    return new EnumType(this, def, ords, byOrdinal, byTag);
  }

 /*-----------------------------------------------------------
  * Static Constants
  *-----------------------------------------------------------*/

  /**
   * Find all the static constants that are enum instances.
   * These are declared public static final of the same type
   * as the declaring class.
   */
  protected void mapEnums()
    throws Exception
  {
    // walk fields to find static enum instances
    Field[] fields = cls.getFields();
    for (int i=0; i<fields.length; ++i)
    {
      Field f = fields[i];
      int mods = f.getModifiers();
      if (Modifier.isPublic(mods) &&
          Modifier.isStatic(mods) &&
          Modifier.isFinal(mods) &&
          f.getType() == cls &&
          !f.getName().equals("DEFAULT"))
      {
        // Fields whose type is exactly the class count as constants; DEFAULT is excluded, so it is
        // not mapped as a tag of its own.
        BFrozenEnum e = (BFrozenEnum)f.get(null);
        mapEnum(f.getName(), e);
      }
    }
    if (byOrdinal.isEmpty())
      throw err("Must declare at least one enum");
  }

  private void mapEnum(String tag, BFrozenEnum instance)
    throws Exception
  {
    int ord = instance.getOrdinal();
    // The ordinal is stored before the duplicate check; an exception stops introspection anyway.
    ordinals[count++] = ord;
    if (byOrdinal.get(ord) != null)
      throw err("Duplicate ordinal " + ord);
    // The first constant found becomes the default.
    if (def == null) def = instance;
    EnumType.Entry e = new EnumType.Entry(ord, tag, instance);
    byOrdinal.put(ord, e);
    byTag.put(tag, e);
  }

 /*-----------------------------------------------------------
  * State
  *-----------------------------------------------------------*/

  BFrozenEnum def;                       // default enum instance
  IntHashMap byOrdinal = new IntHashMap();   // map of int ordinals to Entry
  Map<String, EnumType.Entry> byTag   = new HashMap<String, EnumType.Entry>();    // map of string tags to Entry
  /**
   * Fixed capacity: more than 1024 constants makes mapEnum throw ArrayIndexOutOfBoundsException.
   */
  int[] ordinals = new int[1024];        // ordinals in declaration order
  int count;                             // num of ordinals registed
}
