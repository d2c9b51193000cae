/*
 * Builds an enum type whose entries are added at runtime instead of being read from declared
 * constants. Each addEntry call rejects a tag or ordinal that is already present. It then creates
 * an instance of the supplied class through its int constructor and registers it in the ordinal
 * and tag maps shared with the EnumType base. The first entry added becomes the default when none
 * was given, and transience follows the owning module.
 */
package com.tridium.sys.schema;

import com.tridium.util.ArrayUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import javax.baja.nre.util.IntHashMap;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BajaRuntimeException;

public class SyntheticEnumType
    extends EnumType
{
// Initialization
////////////////////////////////////////////////////////////////

  public SyntheticEnumType(EnumIntrospector introspector,
   BFrozenEnum defaultInstance, int[] ordinals,
   IntHashMap byOrdinal, Map<String, EnumType.Entry> byTag,
   Class<?> typeClass)
  {
    super(introspector, defaultInstance, ordinals, byOrdinal, byTag);
    // Kept so that addEntry can create instances reflectively, which needs a public constructor on
    // this class taking one int.
    this.typeClass = typeClass;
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

////////////////////////////////////////////////////////////////
// Synthetic Fields
////////////////////////////////////////////////////////////////

  public void addEntry(int ordinal, String tag)
  {
    ordinals = ArrayUtil.addOne(ordinals, ordinal);
    if (byTag.containsKey(tag)) throw new IllegalArgumentException("Tag already defined within enumeration.");
    if (byOrdinal.containsKey(ordinal)) throw new IllegalArgumentException("Tag already defined within enumeration.");

    BFrozenEnum bfe;
    try
    {
      // getConstructor finds only public constructors, and each reflective failure below is
      // rethrown as a BajaRuntimeException with the cause attached.
      Constructor<?> ctor = typeClass.getConstructor(int.class);
      bfe = (BFrozenEnum)ctor.newInstance(new Integer(ordinal));
    }
    catch(NoSuchMethodException e) { throw new BajaRuntimeException("Missing enumeration constructor.", e); }
    catch(InvocationTargetException e) { throw new BajaRuntimeException("Unable to create enumeration instance.", e); }
    catch(IllegalAccessException e) { throw new BajaRuntimeException("Unable to create enumeration instance.", e); }
    catch(InstantiationException e) { throw new BajaRuntimeException("Unable to create enumeration instance.", e); }

    // When the constructor was given no default, the first entry added becomes the default.
    if (defaultInstance == null)
    {
      defaultInstance = bfe;
    }

    EnumType.Entry entry = new EnumType.Entry(ordinal, tag, bfe);
    // Both maps hold the same Entry, so a lookup by ordinal and a lookup by tag yield the same
    // instance.
    byOrdinal.put(ordinal, entry);
    byTag.put(tag, entry);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  Class<?> typeClass;
}
