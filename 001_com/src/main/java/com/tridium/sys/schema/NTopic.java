/*
 * Describes a frozen, initially unnamed topic slot whose event Type is resolved from its event
 * class on first request and cached; copyFrom brings both over from another topic.
 */
package com.tridium.sys.schema;

import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

public class NTopic
  extends NSlot
implements Topic
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public NTopic(int flags, BFacets facets)
  {
    // The name stays null unless copyFrom sets it.
    super(null, flags, facets, true);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////  
  
  public final boolean isProperty() { return false; }
  public final boolean isAction() { return false; }
  public final boolean isTopic() { return true; }
  
  public final Property asProperty() { throw new ClassCastException(); }
  public final Action asAction() { throw new ClassCastException(); }
  public final Topic asTopic() { return this; }
  
  public Type getEventType()
  {
    if (eventClass == null) return null;
    // With no event class this returns null; otherwise Sys.getType runs once.
    if (eventType == null) eventType = Sys.getType(eventClass);
    return eventType;
  }
  
////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////  
  
  void copyFrom(NSlot s)
  {
    super.copyFrom(s);
    // The source must be an NTopic, or this cast throws ClassCastException.
    NTopic t      = (NTopic)s;
    this.eventClass = t.eventClass;
    this.eventType  = t.eventType;
  }    
      
  public String toString()
  {
    // A topic named alarm with no event class prints alarm! null.
    return name + "! " + getEventType();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  Class<?> eventClass;
  Type   eventType;
 
}
