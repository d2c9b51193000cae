/*
 * Describes a frozen, initially unnamed action slot: its parameter class, return class and default
 * argument. Parameter and return Types are resolved from their classes on first request and
 * cached, and copyFrom brings the classes and resolved types over from another action.
 */
package com.tridium.sys.schema;

import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

public class NAction
  extends NSlot
implements Action
{
  
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  public NAction(int flags,
                 BValue parameterDefault,
                 BFacets facets)
  {
    super(null, flags, facets, true);
    this.parameterDefault = parameterDefault;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
  
  public final boolean isProperty() { return false; }
  public final boolean isAction() { return true; }
  public final boolean isTopic() { return false; }
  
  public final Property asProperty() { throw new ClassCastException(); }
  public final Action asAction() { return this; }
  public final Topic asTopic() { throw new ClassCastException(); }
  
  public final Type getParameterType()
  {
    // With no parameter class this returns null; otherwise Sys.getType runs once and the result is
    // cached.
    if (parameterClass == null) return null;
    if (parameterType == null) parameterType = Sys.getType(parameterClass);
    return parameterType;
  }

  public final BValue getParameterDefault()
  {
    if (parameterDefault == null) return null;
    // Hands out a fresh copy so callers cannot alter the stored default.
    return parameterDefault.newCopy();
  }

  public final Type getReturnType()
  {
    if (returnClass == null) return null;
    if (returnType == null) returnType = Sys.getType(returnClass);
    return returnType;
  }

  public String toString() { return toString(this); }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////  
  
  void copyFrom(NSlot d)
  {
    // Copies resolved types and doTakesContext but not parameterDefault, which keeps the value from
    // this instance's constructor.
    super.copyFrom(d);
    // The source must also be an NAction, or this cast throws ClassCastException.
    NAction a = (NAction)d;
    this.parameterClass   = a.parameterClass;
    this.parameterType    = a.parameterType;
    this.returnClass      = a.returnClass;
    this.returnType       = a.returnType;
    this.doTakesContext   = a.doTakesContext;
    
  }    
  
  static String toString(Action a)
  {
    StringBuffer s = new StringBuffer();
    s.append(a.getName()).append('(');
    // Exceptions from resolving the parameter type are written into the text instead of thrown, so
    // toString does not throw for them; an action named ping with no parameter gives ping().
    try
    {
      if (a.getParameterType() != null) 
        s.append(a.getParameterType());
    }
    catch(Exception e) { s.append(e); }    
    s.append(')');
    return s.toString();
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  Class<?> parameterClass;
  Class<?> returnClass;
  Type parameterType;
  Type returnType;
  BValue parameterDefault;
  boolean doTakesContext;
 
}
