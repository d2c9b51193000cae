/*
 * Type object for complex classes whose slots can be added while the program runs. Properties,
 * actions and topics are appended to the slots array and its parallel typed arrays, and to
 * defaultFlags, and registered in byName. A name that already exists is treated as an override of
 * the inherited slot, and only slots of the same kind with compatible types are accepted.
 * Instances are created reflectively from the stored class.
 */
package com.tridium.sys.schema;

import com.tridium.util.ArrayUtil;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.DuplicateSlotException;
import javax.baja.sys.Property;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

public class SyntheticComplexType extends ComplexType
{
  public SyntheticComplexType(ComplexIntrospector schema, Class<?> cls)
  {
    super(schema);
    this.typeClass = cls;
  }

  public BObject getInstance()
  {
    // Class.newInstance needs an accessible no-argument constructor; any failure, including one
    // thrown by the constructor, is wrapped in a BajaRuntimeException.
    try { return (BObject)typeClass.newInstance(); }
    catch(Exception e) { throw new BajaRuntimeException(e); }
  }

  /**
   * Whether the type is transient follows its module.
   */
  public boolean isTransient()
  {
    return getModule().isTransient();
  }
    
  public void setTypeInfo(TypeInfo ti)
  {
    typeInfo = ti;
  }
  
  public Property addProperty(String name, Type type, int flags, BValue defVal, BFacets facets)
  {
    // The new slot's index is the current slot count, so with three slots it gets index 3 and
    // lands at the end of every parallel array.
    NProperty prop = new NProperty(name, flags, defVal, facets, true);
    prop.type = type;
    prop.typeClass = type.getTypeClass();
    prop.typeAccess = Utils.getTypeAccess(typeClass);
    prop.declaringType = this;
    prop.index = slots.length;
    
    // An override is accepted only for an inherited property, meaning one not declared by this
    // type, and only when both the default value and the new type are of the inherited property's
    // type; anything else throws.
    if (byName.containsKey(name))
    {
      NSlot existing = (NSlot)byName.get(name);
      if (!(existing instanceof NProperty)) throw new DuplicateSlotException(prop);
      NProperty existingProp = (NProperty)existing;
      if (existingProp.declaringType == this) throw new DuplicateSlotException(prop);
      
      if (!defVal.getType().is(existingProp.getType()))
      {
        throw new IllegalArgumentException("Default value must match property type: " + existingProp.getType());
      }
      if (!prop.getType().is(existingProp.getType()))
      {
        throw new IllegalArgumentException("Property type does not match overridden property's type: " 
                                            + existingProp.getType());
      }
        
      // An override rewrites the inherited slot in place and returns that registered
      // property object.
      existingProp.flags = flags;
      existingProp.value = defVal;
      existingProp.facets = facets;
      existingProp.declaringType = this;
      return existingProp;
    }
    else
    {
      // The properties, defaultFlags and slots arrays grow together, which keeps defaultFlags[i]
      // matched to slots[i].
      properties = ArrayUtil.addOne(properties, prop);
      defaultFlags = ArrayUtil.addOne(defaultFlags, flags);
      slots = ArrayUtil.addOne(slots, prop);
      byName.put(name, prop);
    }

    return prop;
  }

  public Action addAction(String name, int flags, BValue defaultValue, BFacets facets)
  {
    return addAction(name, flags, defaultValue, facets, null);
  }

  /**
   * An override must match the inherited action's parameter default: both defaults null, or both
   * present with the new one of the old one's type; any other pairing, or a non-action under the
   * name, throws DuplicateSlotException.
   */
  public Action addAction(String name, int flags, BValue defaultValue, BFacets facets, NSyntheticAction.SyntheticActionInvocationHandler handler)
  {
    NSyntheticAction action = new NSyntheticAction(flags, defaultValue, facets, handler);
    action.declaringType = this;
    action.index = slots.length;
    action.name = name;
    
    if (byName.containsKey(name))
    {
      NSlot existing = (NSlot)byName.get(name);

      if (!(existing instanceof NAction)) throw new DuplicateSlotException(action);
      NAction existingAction = (NAction)existing;
      if ((defaultValue == null && existingAction.getParameterDefault() != null) 
        || (defaultValue != null && existingAction.getParameterDefault() == null)
        || (defaultValue != null && existingAction.getParameterDefault() != null 
        &&  !defaultValue.getType().is(existingAction.getParameterDefault().getType())))
      {
        throw new DuplicateSlotException(action);
      }
      
      // The inherited action takes the new flags, default, facets and declaring type.
      existingAction.flags = flags;
      existingAction.parameterDefault = defaultValue;
      existingAction.facets = facets;
      existingAction.declaringType = this;
    }
    actions = ArrayUtil.addOne(actions, action);
    defaultFlags = ArrayUtil.addOne(defaultFlags, flags);
    slots = ArrayUtil.addOne(slots, action);
    byName.put(name, action);
    return action;
  }

  /**
   * A topic override must name a non-topic-free existing topic whose event type spec equals the
   * new one; otherwise DuplicateSlotException is thrown.
   */
  public Topic addTopic(String name, int flags, Type eventType, BFacets facets)
  {
    NTopic topic = new NTopic(flags, facets);
    topic.declaringType = this;
    topic.eventClass = eventType.getTypeClass();
    topic.index = slots.length;
    topic.name = name;

    if (byName.containsKey(name))
    {
      NSlot existing = (NSlot)byName.get(name);
      if (!(existing instanceof NTopic)) throw new DuplicateSlotException(topic);
      NTopic existingTopic = (NTopic)existing;
      if (!eventType.getTypeSpec().equals(existingTopic.getEventType().getTypeSpec()))
        throw new DuplicateSlotException(topic);
      
      existingTopic.flags = flags;
      existingTopic.eventClass = eventType.getTypeClass();
      existingTopic.eventType = eventType;
      existingTopic.facets = facets;
      existingTopic.declaringType = this;
    }
    topics = ArrayUtil.addOne(topics, topic);
    defaultFlags = ArrayUtil.addOne(defaultFlags, flags);
    slots = ArrayUtil.addOne(slots, topic);
    byName.put(name, topic);
    return topic;
  }
  
  /**
   * The Java class whose instances this type creates; it also supplies the type access given to
   * new properties.
   */
  private final Class<?> typeClass;
}
