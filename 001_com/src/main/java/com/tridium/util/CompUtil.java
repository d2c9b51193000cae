package com.tridium.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;

/**
 * Utility methods for working with components.
 */
public class CompUtil
{
  /**
   * Get all descendants which are instance of the specified class.
   *
   */
  public static synchronized <T> T[] getDescendants(BComponent comp, Class<T> cls)
  {
    List<T> matches = new ArrayList<T>();
    getDescendants(matches, comp, cls);
    // A typed array of cls is needed because toArray on a generic list cannot build a T[] by
    // itself.
    T[] x = matches.toArray((T[]) Array.newInstance(cls, matches.size()));
    return x;
  }

  /**
   * Walks properties depth first, so matches appear in tree order with each parent before its
   * children.
   */
  private static <T> void getDescendants(List<T> matches, BComplex complex, Class<?> cls)
  {
    SlotCursor<Property> cur = complex.getProperties();
    while (cur.next())
    {
      BValue v = cur.get();

      // if v is a match, add it
      if (cls.isInstance(v)) matches.add((T) v);

      // if v has children then recurse
      if (v instanceof BComplex) getDescendants(matches, (BComplex) v, cls);
    }
  }

  /**
   * Set an existing property's value in a component or add it if it doesn't exist.
   */
  public static Property setOrAdd(BComponent comp, String name, BValue value, int flags, BFacets facets, Context cx) {
    // An existing property gets only the new value; flags and facets are used only when adding.
    Property p = comp.getProperty(name);
    if (p != null) {
      comp.set(p, value, cx);
    }
    else {
      p = comp.add(name, value, flags, facets, cx);
    }
    return p;
  }

  public static Property setOrAdd(BComponent comp, String name, BValue value, Context cx) {
    return setOrAdd(comp, name, value, 0, null, cx);
  }

}
