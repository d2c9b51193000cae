/*
 * Common base for slot descriptions, holding the name, default flags, facets, frozen state, the
 * declaring type and an index. Display names come from the lexicon of the declaring type's module
 * keyed by slot name, with the unescaped slot name as the cached fallback; equality is decided by
 * index alone.
 */
package com.tridium.sys.schema;

import com.tridium.sys.engine.SlotKnobs;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public abstract class NSlot
  implements Slot
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  NSlot(String name, int flags, BFacets facets, boolean isFrozen)
  {
    this.name = name;
    this.flags = flags;
    this.facets = facets;
    this.isFrozen = isFrozen;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////  
  
  public final Type getDeclaringType()
  {
    return declaringType;
  }

  public final String getName()
  {
    return name;
  }

  public final String getDefaultDisplayName(Context cx) 
  { 
    try
    {
      // Any failure, including a missing declaring type, is printed and falls through; a lexicon
      // hit is returned without caching, so later calls look it up again.
      Lexicon lex = Lexicon.make(declaringType.getModule().getModuleName(), cx);
      String tag = lex.get(name);    
      if (tag != null) return tag;
    }
    catch(Throwable e) { e.printStackTrace(); }
    
    // Only the fallback is cached, computed once from the escaped slot name.
    if (displayName == null)
    {
      displayName = SlotPath.unescape(name);
    }
    
    return displayName;
  }

  public final boolean isFrozen()
  {
    return isFrozen;
  }
  
  public final boolean isDynamic()
  {
    // Always the inverse of isFrozen.
    return !isFrozen;
  }
  
  public final int getDefaultFlags()
  {
    return flags;
  }

  public BFacets getFacets()
  {
    // note: may be an Action parameter facets, so not final
    return facets;
  }
  
  public final boolean equals(Object obj)
  {
    if (obj == null) return false;
    if (this == obj) return true;
    if (obj instanceof NSlot)
    {   
      NSlot that = (NSlot)obj;
      // Two slots with the same index are equal even if their names or declaring types differ.
      return this.index == that.index;
    }
    return false;
  }

////////////////////////////////////////////////////////////////
//Utils
////////////////////////////////////////////////////////////////  
  
  boolean equivalent(NSlot that)
  {      
    // Name and facets must be non-null here, as equals is called on them.
    return
      this.name.equals(that.name) &&
      this.flags == that.flags &&
      this.isFrozen == that.isFrozen &&
      this.facets.equals(that.facets);
  }

  void copyFrom(NSlot d)
  {
    // Flags, facets and knobs are not copied; they keep the values given to this instance's
    // constructor.
    this.index = d.index;
    this.declaringType = d.declaringType;
    this.name = d.name;
    this.displayName = d.displayName;
    this.isFrozen = d.isFrozen;    
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  public int index;                  // slot index
  Type declaringType;                // declaring type
  String name;                       // name of this slot
  String displayName;                // computed default display name
  int flags;                         // default flags
  boolean isFrozen;                  // frozen vs dynamic slot
  SlotKnobs knobs;                   // knob metadata
  BFacets facets;                    // facets for this slot  
}
