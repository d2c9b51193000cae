/*
 * A column holding a name, a display name, a type, flags and facets, all set at construction and
 * returned unchanged by the getters; the display name does not depend on the context passed in.
 */
package com.tridium.collection;

import javax.baja.collection.Column;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Type;

//////////////////////////////////////
// GenericColumn
//////////////////////////////////////

/**
 * Implementation of Column.
 *
 */
public class GenericColumn 
  implements Column
{ 
  public GenericColumn(String name, String dispName, Type type)
  {
    // The short form uses zero flags and BFacets.NULL.
    this(name, dispName, type, 0x0, BFacets.NULL);
  }

  public GenericColumn(String name, String dispName, Type type, int flags, BFacets facets)
  {
    this.name = name;
    this.dispName = dispName;
    this.type = type;
    this.flags = flags;
    this.facets = facets;
  }
  
  /**
   * Get the display name for this object within the
   * specified display context.
   * 
   * @see javax.baja.sys.BComplex#getDisplayName
   */
  public String getDisplayName(Context cx) { return dispName; }
  
  public String getName() { return name; }
  
  public Type getType() { return type; }
  
  public int getFlags() { return flags; }
  
  public BFacets getFacets() { return facets; }
  
  private String name;
  private String dispName;
  private Type type;
  private int flags;
  private BFacets facets;
}
