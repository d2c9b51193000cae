/*
 * Exposes a property whose value is a BTopic through the Topic interface, answering topic queries
 * from that topic value and falling back to defaults when the value leaves them unset.
 */
package com.tridium.sys.schema;

import javax.baja.sys.BFacets;
import javax.baja.sys.BTopic;
import javax.baja.sys.BValue;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * NTopicProperty is the concrete implementation for Topics.
 *
 */
public class NTopicProperty
        extends NProperty
        implements Topic
{

  public NTopicProperty(String name, int flags, BTopic value, BFacets facets)
  {
    super(name, flags, value, facets);
  }

  public final boolean isTopic()
  {
    return true;
  }

  public final Topic asTopic()
  {
    return this;
  }

  public Type getEventType()
  {
    // A topic value that declares no event type is reported as carrying BValue events.
    Type type = ((BTopic)value).getEventType();
    if (type == null) type = BValue.TYPE;
    return type;
  }

  public BFacets getFacets()
  {
    BFacets facets = ((BTopic)value).getFacets();
    // Facets set on the topic value win; null or null-valued facets fall back to the facets this
    // property was constructed with.
    if (facets == null || facets.isNull()) facets = super.getFacets();
    return facets;
  }

  public String toString()
  {
    return name + "! " + getEventType();
  }

}
