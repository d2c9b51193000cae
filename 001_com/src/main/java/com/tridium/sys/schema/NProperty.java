/*
 * Describes a property slot by its default value, from which the value's class, Type and type
 * access are taken, plus a TYPE_FINAL bit set when that class is final. getDefaultValue hands out
 * copies of the default, and equivalent compares both slot data and defaults. The name-less
 * constructor stores only the value, so its type fields are left for copyFrom to set.
 */
package com.tridium.sys.schema;

import java.lang.reflect.Modifier;

import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

public class NProperty
  extends NSlot
implements Property
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public NProperty(int flags, BValue value, BFacets facets)
  {
    super(null, flags, facets, true);
    this.value = value; 
  }

  public NProperty(String name, int flags, BValue value, BFacets facets)
  {
    // Delegates with isFrozen false, so named properties built this way are dynamic slots.
    this(name, flags, value, facets, false);
  }

  public NProperty(String name, int flags, BValue value, BFacets facets, boolean isFrozen)
  {
    super(name, flags, facets, isFrozen);
    this.value = value; 
    // The value must not be null, since its type and class are read here.
    this.type = value.getType();
    this.typeClass = value.getClass();
    this.typeAccess = Utils.getTypeAccess(typeClass);
    init();
  }
  
  void init()
  {
    // A final value class cannot be subclassed, which isTypeFinal reports; a final class sets
    // propertyFlags to 1.
    if (Modifier.isFinal(typeClass.getModifiers()))
      this.propertyFlags |= TYPE_FINAL;
  }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////  
    
  public final boolean isProperty() { return true; }
  public boolean isAction() { return false; }
  public boolean isTopic() { return false; }
  
  public final Property asProperty() { return this; }
  public Action asAction() { throw new ClassCastException(); }
  public Topic asTopic() { throw new ClassCastException(); }
  
  public final int getTypeAccess() 
  { 
    return typeAccess; 
  }

  public final BValue getDefaultValue() 
  {
    // Each call returns a new copy, so callers cannot change the stored default.
    return value.newCopy(true);
  }

  public final boolean isEquivalentToDefaultValue(BValue v)
  {
    return value.equivalent(v);
  }

  public final Type getType() 
  {
    // Resolved lazily from typeClass when the constructor did not set it.
    if (type == null) type = Sys.getType(typeClass);
    return type;
  }

  public final Type getType(BObject base) 
  {
    return getType();
  }

  public final boolean isTypeFinal()
  {
    return (propertyFlags & TYPE_FINAL) != 0;
  }
  
////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////   
  
  boolean equivalent(NProperty that)
  {
    if (!super.equivalent(that)) return false;
      
    return this.value.equivalent(that.value);
  } 
  
  /**
   * Copies type data and propertyFlags but not value, which keeps the default given to this
   * instance's constructor.
   */
  void copyFrom(NSlot d)
  {
    super.copyFrom(d);
    NProperty p = (NProperty)d;
    this.type       = p.type;
    this.typeClass  = p.typeClass;
    this.typeAccess = p.typeAccess;
    this.propertyFlags = p.propertyFlags;
  } 
    
  public String toString()
  {
    return name + ": " + getType();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////    
  
  public static final int TYPE_FINAL = 1;

  public BValue value;              // default value
  Class<?> typeClass;               // class of default value
  Type type;                        // type of default value
  int typeAccess = -1;              // from type
  int propertyFlags;                   // TYPE_FINAL

}
