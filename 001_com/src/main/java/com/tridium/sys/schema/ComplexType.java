/*
 * Holds the slot model of a BComplex class, taken from a finished ComplexIntrospector or from
 * another ComplexType. Both constructors share the slot map and slot arrays, build a by-name table
 * and snapshot each slot's flags as defaults. They also claim any slot with no declaring type and
 * reject duplicate slot names. Slot and property lookups by name go to the generated slot map, not
 * to the name table.
 */
package com.tridium.sys.schema;

import java.util.Hashtable;

import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.TypeIntrospectionException;

/**
 * ComplexType is the Type for all subclasses of BComplex.
 */
public class ComplexType
  extends NType
{

 /*-----------------------------------------------------------
  * Constructor
  *-----------------------------------------------------------*/

  public ComplexType(ComplexIntrospector intro)
  {
    super(intro);
    this.slotMap = intro.slotMap;
    this.slots = intro.slots;
    this.properties = intro.properties;
    this.actions = intro.actions;
    this.topics = intro.topics;

    // The table is sized at twice the slot count plus three, so ten slots give an initial capacity
    // of 23.
    byName = new Hashtable<>(slots.length*2+3);
    this.defaultFlags = new int  [slots.length];
    for (int i=0; i<slots.length; ++i)
    {
      NSlot slot = slots[i];
      // The flags are copied at construction, so defaultFlags[i] keeps slot i's declared flags
      // even if the slot changes later.
      defaultFlags[i] = slot.flags;
      
      // Only slots with no declaring type yet are claimed, so an inherited slot keeps the type
      // that first claimed it.
      if (slot.declaringType == null)
        slot.declaringType = this;
      // put returns the previous mapping, so a non-null result means two slots share one name and
      // the type is rejected.
      if (byName.put(slot.name, slot) != null)
        throw new TypeIntrospectionException(typeClass, "Duplicate slots: " + slot.name);
    }

  }

  

  public ComplexType(ComplexType t)
  {
    // The arrays and slot map are shared with t rather than copied, so both types see the same
    // NSlot objects.
    super(t);
    this.slotMap = t.slotMap;
    this.slots = t.slots;
    this.properties = t.properties;
    this.actions = t.actions;
    this.topics = t.topics;

    byName = new Hashtable<>(slots.length*2+3);
    defaultFlags = new int  [slots.length];
    for (int i=0; i<slots.length; ++i)
    {
      NSlot slot = slots[i];
      defaultFlags[i] = slot.flags;

      if (slot.declaringType == null)
        slot.declaringType = this;
      if (byName.put(slot.name, slot) != null)
        throw new TypeIntrospectionException(typeClass, "Duplicate slots: " + slot.name);
    }

  }

  /**
   * Get a new instance of the underlying class.
   */
  @Override
  public BObject getInstance()
  { 
    // Instances come from the generated slot map; a NoSuchMethodError there is reported as
    // UnsupportedOperationException naming this type.
    try
    {
      // expose unsupported operation exception if
      // no default constuctor for BComplex
      return slotMap.newBComplexInstance(); 
    }
    catch(NoSuchMethodError e)
    {
      throw new UnsupportedOperationException("Default constructor not available for " + this);
    }
  }

 /*-----------------------------------------------------------
  *  Slot Management
  *-----------------------------------------------------------*/

  public ComplexSlotMap newSlotMap() { return slotMap.newSlotMapInstance(); }

  /**
   * Get slot by name returns a Slot instance or null.
   */
  public Slot getSlot(String name) { return slotMap.getSlot(name); }

  /**
   * The clone is a new array holding the same NSlot objects, so callers can reorder it but changes
   * to a slot are still shared.
   */
  public NSlot[] getFrozenSlots() { return (NSlot[])slots.clone(); }

  /**
   * A name that resolves to an action or topic fails the cast with ClassCastException; an unknown
   * name returns null.
   */
  public Property getProperty(String name) { return (Property)slotMap.getSlot(name); }

  public NProperty[] getFrozenProperties() { return (NProperty[])properties.clone(); }

 /*-----------------------------------------------------------
  * Fields
  *-----------------------------------------------------------*/

  final ComplexSlotMap slotMap;  // slot mapping factory
  
  protected NSlot[] slots;              // all slots

  NProperty[] properties;               // properties
  NAction[] actions;                    // actions
  NTopic[] topics;                      // topics
  /**
   * Filled by both constructors and used there to detect duplicate names; getSlot and getProperty
   * do not consult it.
   */
  protected Hashtable<String, Slot> byName;  // map by name
  BValue defaultInstance;
  int[] defaultFlags;                   // default flags
}
