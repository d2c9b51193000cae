/*
 * Keeps the registry of loaded types, indexed two ways: by numeric id in the types array and by
 * Java class name in the byClass table. load assigns the next id, builds the type through an
 * Introspector inside a privileged action, and stores it in both indexes; unload clears both.
 * Lookups by class fall back to primitive mappings, then to instantiating the class or reading its
 * TYPE field so that it can register itself. The public lookup, load and unload methods are
 * synchronized on the manager. Nested spy pages list the loaded types and show or clear the intern
 * caches of SimpleType values.
 */
package com.tridium.sys.schema;

import com.tridium.sys.Nre;
import com.tridium.util.EscUtil;

import java.lang.ref.SoftReference;
import java.lang.reflect.Array;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeIntrospectionException;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.util.BTypeSpec;

public class SchemaManager
{

////////////////////////////////////////////////////////////////
// Types
////////////////////////////////////////////////////////////////

  public synchronized Type getType(int id)
  {
    Type type = null;
    try
    {
      // An id beyond either end of the array is treated like an empty slot: both end in
      // TypeNotFoundException carrying the id as text.
      type = types[id];
    }
    catch (ArrayIndexOutOfBoundsException e) {}

    if (type == null) throw new TypeNotFoundException(String.valueOf(id));
    return type;
  }

  /**
   * Resolves by class name first. Primitive classes and String, when not found by name, map to
   * baja types that are resolved by spec and cached in fields.
   */
  public synchronized Type getType(Class<?> opClass)
  {
    // Look for type in our hash table
    Type type = byClass.get(opClass.getName());
    if (type != null) return type;

    // check special primitives
    if (opClass == boolean.class) return getBooleanType();
    if (opClass == int.class)     return getIntegerType();
    if (opClass == long.class)    return getLongType();
    if (opClass == float.class)   return getFloatType();
    if (opClass == double.class)  return getDoubleType();
    if (opClass == String.class)  return getStringType();
    // try to instantiate the class, which may register its type
    try { opClass.newInstance(); } catch (Throwable e) {}
    type = byClass.get(opClass.getName());
    if (type != null) return type;
    // read the static TYPE field on the class, which may register its type
    try { opClass.getField("TYPE").get(null); } catch (Throwable e) {}
    type = byClass.get(opClass.getName());
    if (type != null) return type;
    // Reached only when the name lookup, the primitive mapping and both registration attempts come
    // up empty. Errors from the attempts are swallowed, so this is the single failure reported.
    throw new TypeNotFoundException(opClass.getName());
  }

  public synchronized Type[] getTypes()
  {
    // Copies slots 0 to nextId-1, including null slots left by unload or by a failed load.
    Type[] bom = new Type[nextId];
    System.arraycopy(types, 0, bom, 0, bom.length);
    return bom;
  }

////////////////////////////////////////////////////////////////
// Loading
////////////////////////////////////////////////////////////////

  public synchronized Type load(Class<?> opClass)
  {
    // The id is taken before introspection, so a failed introspection still uses up its id and
    // leaves that slot empty.
    int id = nextId++;
    Type newType = load(id, opClass);
    // If a type with the same name is already registered, replace
    // that entry; the new type is also stored under its own id.
    String typeSpecStr = newType.toString();
    // Searches only ids already handed out that fit in the array. The new id's own slot is not
    // filled yet, so any match is an earlier registration with the same "module:name".
    int endPos = Math.min(nextId, types.length);
    for (int i = 0; i < endPos; i++)
    {
      if (types[i] != null)
      {
        // A type whose "module:name" matches an existing entry replaces it at its old id and is
        // also stored at its new id.
        if (types[i].toString().equals(typeSpecStr))
        {
          types[i] = newType;
          break;
        }
      }
    }
    
    // expand BOM if necessary
    if (id >= types.length)
    {
      // Growth doubles the array or reaches id+10, whichever is larger; with 256 slots and id 256,
      // the new array has 512 slots.
      Type[] newBom = new Type[Math.max(types.length*2, id+10)];
      System.arraycopy(types, 0, newBom, 0, types.length);
      types = newBom;
    }

    // store
    byClass.put(newType.getTypeClass().getName(), newType);
    // Both indexes now hold the type; byClass keeps only the newest type per class name,
    // overwriting any earlier one.
    types[id] = newType;
    return newType;
  }

  /**
   * Determines whether a type with the given spec exists in this schema manager.
   * <p>
   * Type specifications are also known as TypeSpecs or TypeSpecStrings.  TypeSpecs typically
   * take the form "baja:OrdList" or "kitControl:NumericWritable".
   *
   * @return {@code true} if a type with the given spec string exists
   */
  public synchronized boolean isTypeLoaded(String typeSpecString)
  {
    // A linear scan over all slots, skipping nulls. For example, "baja:Boolean" is present when
    // some slot's type spec prints that way.
    return Arrays.stream(types)
                 .filter(t->(t != null) && typeSpecString.equals(t.getTypeSpec().toString()))
                 .findAny()
                 .isPresent();
  }

  /**
   * Removes the type registered for the given class, if any.
   *
   * @return {@code true} if a type was removed
   */
  public synchronized boolean unload(Class<?> c)
  {
    // Looked up by class name. Every slot holding this same instance is cleared, which covers a
    // type stored both at its new id and at a replaced older id.
    Type type = byClass.get(c.getName());
    if (type != null)
    {
      // Removal clears the type's slots, so ids of other types keep matching their positions.
      for (int i = 0; i < types.length; i++)
        if (types[i] == type) types[i] = null;
      byClass.remove(c.getName());
      return true;
    }
    return false;
  }

  public synchronized boolean unload(Collection<Class<?>> classes)
  {
    boolean removed = false;
    for (int i = 0; i < types.length; i++)
    {
      // Only non-null types whose class is in the collection are cleared from their slots.
      Type type = types[i];
      if (type == null) continue;
      Class<?> c = type.getTypeClass();
      // Membership is tested with the Class object taken from the slot, while byClass is cleared
      // by that class's name.
      if (classes.contains(c))
      {
        byClass.remove(c.getName());
        types[i] = null;
        removed = true;
      }
    }
    return removed;
  }

  private Type load(final int id, final Class<?> cls)
  {
    // Introspection runs inside AccessController.doPrivileged, so it uses this code's own
    // permissions rather than the caller's.
    return AccessController.doPrivileged((PrivilegedAction<Type>) () -> loadPrivileged(id, cls));
  }

  private Type loadPrivileged(int id, Class<?> cls)
  {
      long start = System.currentTimeMillis();
      try
      {
        // The Introspector made for this id and class builds the Type.
        Introspector ix = Introspector.create(id, cls);
        return ix.introspect();
      }
      catch (TypeIntrospectionException e)
      {
        // A TypeIntrospectionException passes through after a one-line log entry.
        log.severe("Cannot load type for \"" + cls.getName() + '\"');
        throw e;
      }
      catch (Throwable e)
      {
        // Any other Throwable, errors included, is printed and logged with its stack, then
        // rethrown wrapped as TypeIntrospectionException.
        e.printStackTrace();
        log.log(Level.SEVERE,
          "ERROR: Cannot load type for \"" + cls.getName() + '\"', e);
        throw new TypeIntrospectionException(cls, e.toString());
      }
      finally
      {
        // Timing is logged at FINE whether loading succeeded or failed.
        long stop = System.currentTimeMillis();
        if (log.isLoggable(Level.FINE))
           log.fine("Loaded \"" + cls.getName() + "\" [" + (stop - start) + "ms]");
      }
  }

////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////

  public void postInit()
  {
    Nre.spySysManagers.add("schemaManager", new Page());
  }

  public class Page extends SpyDir
  {
    public Spy find(String name)
    {
      // The spy path name is slot-unescaped and parsed as a type spec. The page resolves the spec
      // only when it is written or cleared.
      BTypeSpec spec = (BTypeSpec)BTypeSpec.make( (EscUtil.slot.unescape(name)));
      return new CachePage(spec);
    }
  
    public void write(SpyWriter out) throws Exception
    {
      out.startTable(true);
      String tableTitle = "Loaded Types";
      // With intern debugging on, the title also reports the maximum intern ticks and any cache
      // size limit below Integer.MAX_VALUE.
      if (SimpleType.internDebug)
      {
        tableTitle += " (Max Intern Ticks = " + SimpleType.maxInternTicks + ")";
        if (SimpleType.maxCacheSize != Integer.MAX_VALUE)
        {
          tableTitle += " - Intern Max Cache Size = " + SimpleType.maxCacheSize;
        }
      }
      out.trTitle(tableTitle, 4);

      // Slots left null by unload or by failed loads are skipped.
      for(Type t : types) // only want to display loaded types
      {
        if (t != null)
        {
          WeakHashMap<BSimple, SoftReference<BSimple>> internMap = null;
          if (t instanceof SimpleType) internMap = ((SimpleType)t).internMap;

          out.tr(t.getId() + "",
            t.getModule().getModuleName(), t.getTypeName(), hyperlink(out,t, internMap));
        }
      }
      out.endTable();
    }

    String hyperlink(SpyWriter out, Type type, WeakHashMap<BSimple, SoftReference<BSimple>> internMap)
    {
      // Types with no interned values get no link; a SimpleType with interning off is labelled as
      // such instead.
      if ((internMap == null) || internMap.isEmpty())
      {
        if (type instanceof SimpleType && !((SimpleType)type).interningEnabled())
          return "Interning disabled";
        return "";
      }

      String mapSize = "Intern Size = " + internMap.size() +
        " (Reuse count = " + ((SimpleType)type).reuseCounter + ")";
      BTypeSpec spec = type.getTypeSpec();
      try
      {
        // The encoded spec is slot-escaped so that find can unescape it back into the same spec.
        // The link text shows the map size and the reuse count.
        String specEsc= EscUtil.slot.escape(spec.encodeToString());
        return "<a href='" + out.href(specEsc) + "'>" +mapSize+"</a>";
      }
      catch(Exception e)
      {
        e.printStackTrace();
        return "";
      }
    }
  }

  class CachePage
    extends SpyDir
  {
    CachePage(BTypeSpec spec)
    {
      this.typeSpec = spec;
    }

    public Spy find(String name)
    {
      // The cache is cleared only for the name "clear" carrying a valid CSRF token; every other
      // name just returns this page.
      if (SpyWriter.verifyNameAndCsrfToken(name, "clear"))
      {
        Type type = typeSpec.getResolvedType();
        if (type instanceof SimpleType)
        {
          SimpleType simpleType = (SimpleType)type;
          // Holds the map's own lock, the same lock write takes while copying the values.
          synchronized(simpleType.internMap)
          {
            simpleType.internMap.clear();
            simpleType.reuseCounter = 0;
          }
        }
      }

      return this;
    }

    public void write(SpyWriter out) throws Exception
    {
      int size = 0;
      Map<BSimple, SoftReference<BSimple>> internMap = null;
      Type   type = typeSpec.getResolvedType();
      if (type instanceof SimpleType) internMap = ((SimpleType)type).internMap;
      if (internMap != null) size = internMap.size();

      out.startTable(true);
      boolean debug = SimpleType.internDebug;
      // Debug mode adds a reuse-count column before the toString column.
      int cols = (debug) ? 2 : 1;
      long reuseCount = (type instanceof SimpleType) ? ((SimpleType)type).reuseCounter : 0;
      String tableTitle = size + " Interned Instances of " + typeSpec +
         " (Reuse count = " + reuseCount + ")";
      // The clear link carries the CSRF token that find verifies before clearing.
      if (size > 0)
      {
        tableTitle += "<a href='" + out.href(SpyWriter.addCsrfToken("clear")) + "'>  Clear Intern Cache</a>";
      }
      out.trTitle(tableTitle, cols);

      if (debug)
        out.w("<tr><th>Reuse Count</th><th>toString()</th></tr>\n");
      else
        out.w("<tr><th>toString()</th></tr>\n");

      if (internMap != null)
      {
        SoftReference<BSimple>[] refs = null;

        // Values are copied under the map's lock and rendered afterwards, so output is written
        // without holding that lock.
        synchronized(internMap)
        {
          refs = (SoftReference<BSimple>[])internMap.values().toArray((SoftReference<BSimple>[])Array.newInstance((SoftReference.class), internMap.size()));
        }

        if (refs != null)
        {
          for( int i = 0; i < refs.length; ++i )
          {
            SoftReference<BSimple> ref = refs[i];
            BValue v = null;

            // dig deep to uncover the referent of the soft reference
            if (ref != null)
            {
              v = (BValue)ref.get();
            }

            // Entries whose soft reference has been cleared by the garbage collector are skipped.
            if (v != null)
            {
              if (debug)
              {
                // A value absent from counterMap shows a count of 0.
                Integer counterInt = ((SimpleType)type).counterMap.get(v);
                String strCounterInt = "0";
                if (counterInt != null)
                {
                  strCounterInt= "" + counterInt.intValue();
                }

                out.tr(strCounterInt, v.toString());
              }
              else
                out.tr(v.toString());
            }
          }
        }
      }
      out.endTable();
    }

    BTypeSpec typeSpec;
  }

////////////////////////////////////////////////////////////////
// Shortcuts
////////////////////////////////////////////////////////////////

  final Type getBooleanType()
  {
    // Each shortcut resolves its type by spec on first use and caches it in its field.
    if (booleanType == null) booleanType = Sys.getType("baja:Boolean");
    return booleanType;
  }

  final Type getIntegerType()
  {
    if (integerType == null) integerType = Sys.getType("baja:Integer");
    return integerType;
  }

  final Type getLongType()
  {
    if (longType == null) longType = Sys.getType("baja:Long");
    return longType;
  }

  final Type getFloatType()
  {
    if (floatType == null) floatType = Sys.getType("baja:Float");
    return floatType;
  }

  final Type getDoubleType()
  {
    if (doubleType == null) doubleType = Sys.getType("baja:Double");
    return doubleType;
  }

  final Type getStringType()
  {
    if (stringType == null) stringType = Sys.getType("baja:String");
    return stringType;
  }

  Type booleanType;
  Type integerType;
  Type longType;
  Type floatType;
  Type doubleType;
  Type stringType;

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  static Logger log = Logger.getLogger("sys.schema");

  /**
   * The next id to hand out; nothing decrements it, so ids are never reused, even after unload.
   */
  private int nextId;
  private Type[] types = new Type[256]; // 1 BOM entry per NRE class
  /**
   * Keyed by Java class name.
   */
  private final Map<String, Type> byClass = new Hashtable<>();

}
