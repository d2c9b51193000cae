package com.tridium.sys.schema;

import java.lang.ref.SoftReference;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;

/**
 * SimpleType models a BSimple type.
 */
public class SimpleType
  extends NType
{
  SimpleType(Introspector x, BSimple defaultInstance, char dataTypeSymbol)
  {
    super(x);
    this.defaultInstance = defaultInstance;
    this.dataTypeSymbol = dataTypeSymbol;
    
    // if we allow interning by default, then we create an intern map
    synchronized(noInternTypes)
    {
      // Checked under the noInternTypes lock so the global flag and the exclusion list are read
      // consistently with setInterningEnabled.
      internMap = (internDisabled || noInternTypes.contains(this.toString()) ? null : new WeakHashMap<BSimple, SoftReference<BSimple>>());
    }
  }        
                  
////////////////////////////////////////////////////////////////
// Interning
////////////////////////////////////////////////////////////////

  /**
   * Checks whether given BSimple can be treated
   * as singleton and if singleton, checks canonical value
   * cache to see if an instance is already instantiated to 
   * copy value off of. 
   */
  public final BSimple intern(BSimple val)
  {
    // Read the field once: setInterningEnabled may replace or null it while this call runs, and
    // the lock and the lookup must use the same map.
    WeakHashMap<BSimple, SoftReference<BSimple>> internMap = this.internMap;
    if(internMap == null) return val;

    final long internStartTicks = internDebug ? Clock.ticks(): 0;

    // framework call 116 asks whether the value is read only
    if (val.fw(116, val, null, null, null) == Boolean.TRUE)
    {
        // the value is already read only, and hence immutable and already safe to be interned
       return val;
    }

    //lock on internMap and do stuff
    synchronized(internMap)
    {
      // The value is held through a SoftReference because a WeakHashMap value that strongly refers
      // to its own key keeps that key from ever being cleared. A cleared reference counts as a
      // miss, and val takes its place.
      SoftReference<BSimple> cached = internMap.get(val);
      BSimple singleton = cached == null ? null: cached.get();
      if(singleton != null)
      {
        ++reuseCounter;
        if(internDebug)
        {
          Integer counter = counterMap.get(singleton);
          // Counts hits per canonical instance; weak keys let counts vanish with their instance.
          if(counter != null) counterMap.put(singleton, ++counter);
          else counterMap.put(singleton, 1);

          maxInternTicks = Math.max(maxInternTicks, Clock.ticks() - internStartTicks);
        }
        return singleton;
      }
      else
      {
        // At maxCacheSize, new values are returned without being cached. The default of
        // Integer.MAX_VALUE leaves the map unbounded.
        if(internMap.size() < maxCacheSize)
        {
          internMap.put(val, new SoftReference<>(val));
        }

        if (internDebug)
        {
          maxInternTicks = Math.max(maxInternTicks, Clock.ticks() - internStartTicks);
        }
        return val;
      }
    }
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public final boolean interningEnabled() { return internMap != null; }

  /**
   * Enable or disable interning of {@link javax.baja.sys.BSimple#TYPE BSimple}
   * implementations. Calling this method has no effect if the platform property
   * {@literal niagara.intern.disabled} is set at process start.
   *
   * @param enableInterning Whether to enable interning
   */
  public static void setInterningEnabled(boolean enableInterning)
  {
    synchronized(noInternTypes)
    {
      // When interning is disabled at process start, the static block never fills noInternTypes,
      // so turning interning on here would intern every type, including the default exclusions.
      if(internDisabledOnVm) return;

      // Nothing is done when the requested state is already in effect.
      if(internDisabled != !enableInterning)
      {
        internDisabled = !enableInterning;

        TypeInfo[] types = Sys.getRegistry().getTypes(BSimple.TYPE.getTypeInfo());       // returns all BSimple types
        for (TypeInfo typeInfo : types)
        {
          // enable or disable interning for each type
          SimpleType simpleType = (SimpleType)typeInfo.getTypeSpec().getResolvedType();
          // Only types whose state actually changes are reset; their reuse count restarts at zero.
          if (simpleType.interningEnabled() != enableInterning)
          {
            simpleType.reuseCounter = 0;  //reset the count
            // The exclusion list still applies when interning is turned back on at runtime.
            if (enableInterning && !noInternTypes.contains(simpleType.toString()))
            {
              //Enable interning whenever the intern flag is not set for the type
              simpleType.internMap = new WeakHashMap<>();
              simpleType.counterMap = internDebug ? new WeakHashMap<BSimple, Integer>() : null;
            }
            else
            {
              simpleType.internMap = null; // disable interning
              simpleType.counterMap = null;
            }
          }
        }
      }
    }
  }

////////////////////////////////////////////////////////////////
// Introspector
////////////////////////////////////////////////////////////////

  public final BObject getInstance()
  {
    checkConcrete();
    return defaultInstance;
  }

////////////////////////////////////////////////////////////////
// Data type
////////////////////////////////////////////////////////////////

  public final boolean isDataType() { return dataTypeSymbol != 0; }
  /**
   * Returns 0 for types that are not data types.
   */
  public final char getDataTypeSymbol() { return dataTypeSymbol; }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  BSimple defaultInstance;         // default instance
  final char dataTypeSymbol;         // DataType symbol

  // Fields used for intern / interning of types.
  // 1. When platform property "niagara.intern.disabled=true", interning will not occur for any BSimple type for performance reasons.
  // 2. When platform property "niagara.intern.disabled" is not defined, interning functionality will occur by default. Interning is disabled for types specified in "defaultExcludedTypes".
  // 3. When platform property "niagara.intern.excludeTypes" is defined, interning functionality will occur by default for BSimples other than those set in "excludeTypes".
  // 4. When  platform property "niagara.intern.debug" is defined, keeps track of the number of times an object is reused.
  static final String defaultExcludedTypes = "baja:AbsTime;" +
          "baja:Double;" +
          "baja:Float;" +
          "baja:Integer;" +
          "baja:Long;" +
          "baja:Ord;" +
          "baja:OrdList;" +
          "baja:Uuid";

  // exclusion list types
  final static List<String> noInternTypes = new ArrayList<>();

  WeakHashMap<BSimple, SoftReference<BSimple>> internMap;
  /**
   * Read once at class load; it cannot be changed later.
   */
  public static final boolean internDisabledOnVm = AccessController.doPrivileged((PrivilegedAction<Boolean>)() -> Boolean.getBoolean("niagara.intern.disabled"));
  static volatile boolean internDisabled = internDisabledOnVm;

  /**
   * Integer.getInteger falls back to the default when the property is missing or not a number.
   */
  final static int maxCacheSize = AccessController.doPrivileged((PrivilegedAction<Integer>)() -> Integer.getInteger("niagara.intern.maxCacheSize", Integer.MAX_VALUE));
  /**
   * This block relies on noInternTypes, internDisabledOnVm and defaultExcludedTypes being declared
   * above it, so they are already set when it runs; keep that order.
   */
  static
  {
    if (!internDisabledOnVm)
    {
      // A set property replaces the default list rather than adding to it, so the defaults must be
      // repeated to keep them excluded.
      String excludeTypes = AccessController.doPrivileged((PrivilegedAction<String>)() -> System.getProperty("niagara.intern.excludeTypes", defaultExcludedTypes));

      if (excludeTypes != null)
      {
        // Entries are separated by ';' and compared exactly against SimpleType.toString(), with no
        // trimming; "baja:Double; baja:Float" excludes "baja:Double" and " baja:Float".
        StringTokenizer tokens = new StringTokenizer(excludeTypes,";");

        while(tokens.hasMoreTokens())
        {
          try
          {
            noInternTypes.add(tokens.nextToken());
          }
          catch(Exception ex)
          {
            ex.printStackTrace();
          }
        }
      }
    }
  }

  //Debugging fields
  final static boolean internDebug = AccessController.doPrivileged((PrivilegedAction<Boolean>)() -> Boolean.getBoolean("niagara.intern.debug"));
  static volatile long maxInternTicks;  //max ticks that code in intern method executed.
  long reuseCounter;
  Map<BSimple, Integer> counterMap = internDebug ? new WeakHashMap<BSimple, Integer>() : null;
}
