/*
 * Builds a column list either from given columns or from the properties of the first of a set of
 * complexes of one class, and indexes each column by name for get(String) and indexOf. Lookups by
 * index read the array directly, so they throw for indexes outside its range.
 */
package com.tridium.collection;

import com.tridium.util.ClassUtil;

import java.util.HashMap;
import java.util.Map;

import javax.baja.collection.ColumnList;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

//////////////////////////////////////
// GenericColumnList
//////////////////////////////////////

/**
 * Column list built from explicit columns or from the properties
 * of a set of complexes of the same class.
 */
public class GenericColumnList 
  implements ColumnList
{  
  public GenericColumnList(GenericColumn[] columns)
  {
    this.columns = columns;
    // Names are keys in both maps, so if two columns share a name the later one wins in
    // get(String) and indexOf, while get(int) still returns each.
    for(int i=0; i<columns.length; ++i)
    {
      String name = columns[i].getName();
      getHash.put(name, columns[i]);
      idxHash.put(name, i);
    }
  }
  
  public GenericColumnList(BComponent[] components)
  {
    // The cast routes component arrays to the complex-array constructor.
    this((BComplex[]) components);
  }
  
  public GenericColumnList(BComplex complex)
  {
    // A single complex becomes a one-element array, so its own properties form the columns.
    this(new BComplex[] { complex });
  }
  
  public GenericColumnList(BComplex[] complexes)
  {
    // Mixed classes are refused, since only the first complex's properties define the columns.
    if (complexes.length > 0)
      if (!ClassUtil.sameClass(complexes))
        throw new IllegalArgumentException();
    
    if (complexes.length == 0)
    {
      // With no complexes the list has no columns and both maps stay empty.
      columns = GENERIC_COLUMNS;
      return;
    }
    
    BComplex sampleComplex = complexes[0];
    Property[] props = sampleComplex.getPropertiesArray();
    
    int len = props.length;
    String[] names = new String[len];
    String[] displays = new String[len];
    for(int i=0; i<len; ++i)
    {
      names[i] = props[i].getName();
      // Display names come from the sample complex with a null context.
      displays[i] = sampleComplex.getDisplayName(props[i], null);
    }
    
    // types
    Type[] types = new Type[len];
    for(int i=0; i<len; ++i)
    {
      types[i] = props[i].getType();
    }

    // columns
    columns = new GenericColumn[len];
    for(int i=0; i<len; ++i)
    {
      columns[i] = new GenericColumn(names[i], displays[i], types[i]);
      getHash.put(names[i], columns[i]);
      idxHash.put(names[i], i);
    }
  }
  
  public int size() 
  { 
    return columns.length; 
  }
  
  public GenericColumn get(int index) 
  { 
    return columns[index]; 
  }
  
  public GenericColumn get(String name) 
  { 
    return getHash.get(name); 
  }
  
  public int indexOf(String name) 
  {
    Integer i = idxHash.get(name);
    return i == null ? -1 : i;
  }
  
  public GenericColumn[] list()
  {
    return columns;
  }
  
  private final GenericColumn[] columns;
  private final Map<String, GenericColumn> getHash = new HashMap<>();
  private final Map<String, Integer> idxHash = new HashMap<>();
  
  private final static GenericColumn[] GENERIC_COLUMNS = new GenericColumn[0];
}
