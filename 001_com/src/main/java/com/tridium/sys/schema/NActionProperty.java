/*
 * Exposes a property whose value is a BAction as an action slot too, answering parameter type,
 * return type and parameter default by asking that BAction value.
 */
package com.tridium.sys.schema;

import javax.baja.sys.Action;
import javax.baja.sys.BAction;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Type;

public class NActionProperty
  extends NProperty
implements Action
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public NActionProperty(String name, int flags, BAction action, BFacets facets)
  {
    super( name, flags, action, facets);
  }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
  
  public final boolean isAction() { return true; }
  public final Action asAction() { return this; }
  
  public final Type getParameterType() 
  {
    // The value must be a BAction; any other value makes this cast throw.
    return ((BAction)value).getParameterType();
  }
  
  public final Type getReturnType() 
  {
    return ((BAction)value).getReturnType();
  }
  
  public final BValue getParameterDefault()
  {
    return ((BAction)value).getParameterDefault();
  }

  public BFacets getFacets()
  {
    BFacets facets = ((BAction)value).getFacets();
    // The facets of the action win; the slot's own facets are used only when the action has none
    // or they are the null facets.
    if (facets == null || facets.isNull()) 
      facets = super.getFacets();
    return facets;
  }
  
  public String toString() { return NAction.toString(this); }

}
