/*
 * Holds the relation knobs of one endpoint component in a growable array, where only the first
 * size slots are live. Lookups scan those slots by numeric id or by relation id string. add grows
 * the array when it is full; remove finds a knob by identity and shifts the later slots down. list
 * and appendTo expose only the live slots.
 */
package com.tridium.sys.engine;

import java.util.List;

import javax.baja.sys.BComponent;

/**
 * ComponentKnobs manages a list of relation knobs
 * for a given endpoint component.
 */
public final class ComponentKnobs
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  public ComponentKnobs(BComponent endpointComponent, NRelationKnob relationKnob)
  {
    this(endpointComponent);
    // An array of exactly one slot, so the first add grows it: size 1 is not below length 1,
    // giving max(2, 4) = 4 slots.
    this.relationKnobs = new NRelationKnob[] { relationKnob };
    this.size = 1;
  }

  public ComponentKnobs(BComponent endpointComponent)
  {
    this.endpointComponent = endpointComponent;
    // The shared empty array has length 0, so the first add always allocates a new one.
    this.relationKnobs = noKnobs;
  }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
  
  public final NRelationKnob get(int relationId)
  {
    for (int i=0; i<size; ++i)
      if (relationKnobs[i].id == relationId)
        return relationKnobs[i];
    // Returns null when no live knob has this id.
    return null;
  }
  
  public final NRelationKnob get(String relationId)
  {
    for (int i=0; i<size; ++i)
      if (relationKnobs[i].getRelationId().equals(relationId))
        return relationKnobs[i];
    return null;
  }
  
  public final NRelationKnob[] list()
  {
    NRelationKnob[] list = new NRelationKnob[size];
    // Copies into a new array sized to the count, so changing the returned array leaves this
    // object's array alone.
    System.arraycopy(relationKnobs, 0, list, 0, size);
    return list;
  }
  
////////////////////////////////////////////////////////////////
// List
////////////////////////////////////////////////////////////////  
  
  public void appendTo(List<NRelationKnob> list)
  {
    for (int i=0; i<size; ++i)
    {
      list.add(relationKnobs[i]);
    }
  }
  
////////////////////////////////////////////////////////////////
// Add/Remove
////////////////////////////////////////////////////////////////
  
  public final void add(NRelationKnob rk)
  {
    if (size >= relationKnobs.length)
    {
      // Doubles capacity with a minimum of 4: for example 0 grows to 4, and 4 grows to 8.
      NRelationKnob[] newArray = new NRelationKnob[Math.max(size*2, 4)];
      System.arraycopy(relationKnobs, 0, newArray, 0, relationKnobs.length);
      relationKnobs = newArray;
    }
    relationKnobs[size++] = rk;
  }
  
  public final void remove(NRelationKnob rk)
  {
    for (int i=0; i<size; ++i)
    {
      // Matches by reference, not equals, and removes only the first match; an absent knob leaves
      // everything unchanged.
      if (relationKnobs[i] == rk)
      {
        // shift the following entries down over the removed one
        if (i < relationKnobs.length) 
          System.arraycopy(relationKnobs, 
                  i+1, 
                  relationKnobs, 
                  i, 
                  relationKnobs.length-i-1);
        relationKnobs[size-1] = null;
        --size;
        return;
      }
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  public final BComponent endpointComponent;
  public NRelationKnob[] relationKnobs;
  public int size;
  
  private static final NRelationKnob[] noKnobs = new NRelationKnob[0];   
  
}
