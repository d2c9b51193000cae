package com.tridium.util;

import java.util.LinkedList;

import javax.baja.sys.BObject;
import javax.baja.sys.Type;

/**
 * Utility methods for working with Class.
 */
public abstract class ClassUtil
{
  /**
   * Given an array of objects, return an equal
   * length array of the Class that each object is
   */
  public static Class<?>[] classes(Object[] objs) {
    Class<?>[] res = new Class[objs.length];
    for (int i=0; i<objs.length; ++i) res[i] = objs[i].getClass();
    return res;
  }

  /**
   * Examine an array of Class instances and return the common
   * base class.  The base class is determined by examining the common
   * hierarchy structure (not by interface comparisons).
   * 
   * @param classes an array containing one or more class objects
   *
   * @return a class object representing the base of the common hierarchy shared
   * by all of the supplied classes.  If no common base class is discovered,
   * the base object class is returned.
   */
  public static Class<?> baseClass(Class[] classes) {
    // Each list holds one class's chain from Object down to the class itself, so index k means the
    // same depth in every list.
    LinkedList[]  all = new LinkedList[classes.length];
    for (int i=0; i<classes.length; ++i) {
      all[i] = new LinkedList<Class<?>>();
      Class<?> c = classes[i];
      while (c != null) {
        all[i].addFirst(c);
        c = c.getSuperclass();
      }
    }

    // Needs at least one class; an empty array fails here.
    Class<?> base = (Class<?>)all[0].get(0);
    for (int k=0; k!=all[0].size(); ++k) {
      Class<?> current = (Class<?>)all[0].get(k);
      int i=1;
      for (; i<all.length; ++i) {
        // The walk stops at the first depth where any chain ends or differs, and the last shared
        // class is returned.
        if ((k == all[i].size()) || !current.equals(all[i].get(k)))
          return base;
      }
      base = current;
    }
    return base;
  }

  /**
   * @return true if all elements of the supplied object array have
   * the supplied class or a subtype as their class.  Any instance
   * element in the array that is <code>null</code> will cause this
   * method to return <code>false</code>.
   */ 
  public static boolean all(Object[] o, Class<?> type) {
    for (int i=0; i<o.length; ++i) {
      if (o[i] == null) return false;
      if (!(type.isAssignableFrom(o[i].getClass()))) return false;
    }
    return true;
  }
  
  public static boolean any(Object[] o, Class<?> type) {
    for (int i=0; i<o.length; ++i) {
      if (o[i] != null)
        if (type.isAssignableFrom(o[i].getClass())) return true;
    }
    return false;
  }
  
  public static boolean allNull(Object[] o) {
    for (int i=0; i<o.length; ++i) {
      if (o[i] != null) return false;
    }
    return true;
  }

  public static boolean anyNull(Object[] o) {
    for (int i=0; i<o.length; ++i) {
      if (o[i] == null) return true;
    }
    return false;
  }

  public static boolean sameClass(Object[] o) {
    // An empty array fails here, and a null first element gives false.
    if (o[0] == null) return false;
    Class<?> c = o[0].getClass();
    for (int i=1; i<o.length; ++i) {
      if (o[i] == null) return false;
      if (!c.equals(o[i].getClass())) return false;
    }
    return true;
  }
  
  /**
   * Find the most common base type amongst a range of objects.
   */
  public static Type getCommonSuperType(BObject[] objs)
  {
    Type[] types = new Type[objs.length];
    for(int i=0; i<objs.length; ++i)
      types[i] = objs[i].getType();
    return getCommonSuperType(types);
  }

  /**
   * Find the most common base type amongst a range of types.
   */
  public static Type getCommonSuperType(Type[] types)
  {
    // special case single type
    if (types.length == 1) return types[0];

    // special case if any interface
    for(int i=0; i<types.length; ++i)
      if (types[i].isInterface()) return BObject.TYPE;

    // find super type which all have in common
    Type baseType = types[0];
    // Climbs the first type's supertypes until every other type is one of them; BObject.TYPE is
    // the fallback.
    while (baseType != BObject.TYPE)
    {
      boolean match = true;
      for(int i=1; i<types.length; ++i)
      {
        if (!types[i].is(baseType))
        {
          match = false;
          break;
        }
      }

      if (match) return baseType;

      baseType = baseType.getSuperType();
      // A missing supertype also gives BObject.TYPE.
      if (baseType == null) return BObject.TYPE;
    }

    // no super agreement under object
    return baseType;
  }
}
