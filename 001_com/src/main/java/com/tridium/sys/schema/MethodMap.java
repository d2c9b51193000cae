/*
 * Indexes the public methods of a class, inherited ones included, by name so that a method can be
 * found by name and exact parameter classes. Each map value is either one Method or, once a second
 * overload appears, a List holding all overloads of that name; getMethod handles both shapes and
 * returns the first overload whose parameters match, or null.
 */
package com.tridium.sys.schema;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.nre.util.TextUtil;

/**
 * MethodMap provides fast lookup of class methods
 */
class MethodMap
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  MethodMap(Class<?> cls)
  {
    Method[] methods = cls.getMethods();
    int n = methods.length;
    map = new HashMap<String, Object>(n*3);
    for(int i=0; i<n; ++i)
    {
      Method m = methods[i];
      String key    = m.getName();
      Object val    = map.get(key);
      // A single method is stored bare; on the second overload it is replaced by a list, and later
      // ones are appended, so a list always holds two or more methods.
      if (val == null)
      {
        map.put(key, m);
      }
      else if (val instanceof Method)
      {
        List<Method> list = new ArrayList<Method>(5);
        list.add((Method)val);
        list.add(m);
        map.put(key, list);
      }
      else
      {
        ((List<Method>)val).add(m);
      }
    }
  }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////  
  
  Method getMethod(String name, Class<?> param)
  {
    // Reuses one shared array instead of allocating, so its contents hold only for the duration of
    // this call.
    oneParam[0] = param;
    return getMethod(name, oneParam);
  }

  Method getMethod(String name, Class<?>[] params)
  {
    Object val = map.get(name);    
    if (val == null) return null;
    
    if (val instanceof Method)
    {
      Method m = (Method)val;
      if (isMatch(m, params)) return m;
    }
    else
    {
      List list = (List)val;
      int n = list.size();
      for(int i=0; i < n; ++i)
      {
        Method m = (Method)list.get(i);
        if (isMatch(m, params)) return m;
      }
    }
    
    return null;
  }
  
  boolean isMatch(Method m, Class<?>[] paramTypes)
  {
    Class<?>[] args = m.getParameterTypes();
    if (args.length != paramTypes.length) return false;
    for(int i=0; i < args.length; ++i)
    {
      Class<?> p1 = paramTypes[i];
      // Matching is by class identity, not assignability; the wildcard entry matches any type, so
      // a one-element array holding wildcard finds any one-argument overload.
      if (p1 == wildcard) continue;
      if (p1 != args[i]) return false;
    }
    return true;
  }
  
////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////  
  
  String toString(Class<?>[] paramTypes)
  {
    StringBuffer s = new StringBuffer();
    s.append('(');
    for(int i=0; i < paramTypes.length; ++i)
    {
      if (i > 0) s.append(',');
      s.append(TextUtil.getClassName(paramTypes[i]));
    }
    s.append(')');
    return s.toString();
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////  

  private Map<String, Object> map;
  private Class<?>[] oneParam = new Class[1];
  
  static final Class<?>[] noParams = new Class[0];
  static final Class<?> wildcard = MethodMap.class;  
}
