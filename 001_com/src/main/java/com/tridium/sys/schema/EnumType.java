/*
 * Holds the lookup tables of a frozen enum type: an ordinal array plus maps from ordinal and from
 * tag to one Entry each, where an Entry carries the ordinal, the tag, a friendly display tag and
 * the frozen instance. Lookups by ordinal or tag go through getEntry, which throws
 * InvalidEnumException for an unknown key, while isOrdinal and isTag test membership without
 * throwing. Display tags come from the owning module's lexicon, falling back to the precomputed
 * friendly tag.
 */
package com.tridium.sys.schema;

import java.util.HashMap;
import java.util.Map;

import javax.baja.nre.util.IntHashMap;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Context;
import javax.baja.sys.InvalidEnumException;
import javax.baja.util.Lexicon;

public class EnumType
  extends SimpleType
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  EnumType(EnumIntrospector i,
           BFrozenEnum singleton,
           int[] ordinals, 
           IntHashMap byOrdinal, 
           Map<String, Entry> byTag 
          )
  {
    super(i, singleton, '\0');
    this.ordinals = ordinals;
    this.byOrdinal = byOrdinal;
    this.byTag = byTag;
    // Built only after the three tables are assigned, since make is handed this type.
    this.range = BEnumRange.make(this);
  }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////  
  
  public int[] getOrdinals()
  {
    if (ordinals == null) return null;
    
    // Returns a copy so callers cannot change the stored ordinal order.
    int[] copy = new int[ordinals.length];
    System.arraycopy(ordinals, 0, copy, 0, ordinals.length);
    return copy;
  }
  
  public boolean isOrdinal(int ordinal) 
  { 
    return byOrdinal.get(ordinal) != null;
  }
  
  public String getTag(int ordinal)
  {
    return getEntry(ordinal).tag;
  }
  
  public String getDisplayTag(int ordinal, Context cx) 
  {
    Entry entry = getEntry(ordinal);
    try
    {
      // The lexicon is looked up on every call by module name and keyed by the raw tag; any
      // failure is printed and falls through to the friendly tag.
      Lexicon lex = Lexicon.make(module.getModuleName(), cx);
      String tag = lex.get(entry.tag);    
      if (tag != null) return tag;
    }
    catch(Throwable e) { e.printStackTrace(); }
    return entry.displayTag; 
  }
  
  public BFrozenEnum get(int ordinal) { return getEntry(ordinal).frozen; }

  public BFrozenEnum get(String tag) { return getEntry(tag).frozen; }

  public boolean isTag(String tag) 
  { 
    return byTag.get(tag) != null; 
  }
  
  public int tagToOrdinal(String tag) { return getEntry(tag).ordinal; }
  
  public BEnumRange getRange(boolean create)
  {
    // Creates the range lazily only when asked; with create false a null range stays null.
    if (range == null && create) 
    {
      range = BEnumRange.make(this);
    }
    return range;
  }
    
  Entry getEntry(int ordinal)
  {
    Entry entry = (Entry)byOrdinal.get(ordinal);
    if (entry == null) throw new InvalidEnumException(ordinal);
    return entry;
  }

  Entry getEntry(String tag)
  {
    Entry entry = byTag.get(tag);
    if (entry == null) throw new InvalidEnumException(tag);
    return entry;
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////  

  int[] ordinals;
  IntHashMap byOrdinal = new IntHashMap();
  Map<String, Entry> byTag = new HashMap<String, Entry>();
  BEnumRange range;
  
////////////////////////////////////////////////////////////////
// Entry
//////////////////////////////////////////////////////////////// 

  static class Entry
  {
    Entry(int ordinal, String tag, BFrozenEnum frozen)
    {
      this.ordinal = ordinal;
      this.tag = tag;
      // Computed once here so the fallback in getDisplayTag needs no work per call.
      this.displayTag = TextUtil.toFriendly(tag);
      this.frozen = frozen;
    }
    
    int ordinal;
    String tag;
    String displayTag;
    BFrozenEnum frozen;
  }

}
