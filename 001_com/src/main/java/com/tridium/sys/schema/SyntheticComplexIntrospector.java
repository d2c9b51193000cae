/*
 * Builds the slot table and type object for a complex class whose slots may be defined outside its
 * Java fields. mapSlots finds the module that owns the class and seeds lists of slots, properties,
 * actions and topics. It either copies them from a synthetic superclass type or reflects this
 * class's own slot fields. If the module was loaded from a jar, it then reads property definitions
 * for this type from META-INF/module.xml, replacing same-named properties in place or appending
 * new ones. The lists become the slots, properties, actions and topics arrays, makeType wraps them
 * in a SyntheticComplexType, and generateSlotMapClass picks a per-instance storage class.
 */
package com.tridium.sys.schema;

import com.tridium.sys.Nre;
import com.tridium.sys.module.ModuleManager;
import com.tridium.sys.module.NModule;
import com.tridium.util.jar.ModuleEntry;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.io.BIEncodable;
import javax.baja.io.ValueDocDecoder;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.ModuleException;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class SyntheticComplexIntrospector extends ComplexIntrospector
{
  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////
  public SyntheticComplexIntrospector(int module, Class<?> cls)
  {
    super(module, cls);
  }

  ////////////////////////////////////////////////////////////////
  // Overrides
  ////////////////////////////////////////////////////////////////

  protected void mapSlots()
    throws Exception
  {
    // The module manager is fetched inside doPrivileged so the lookup runs with this code's own
    // permissions rather than those of every caller on the stack.
    final NModule mod = ((ModuleManager)AccessController.doPrivileged(
      new PrivilegedAction<ModuleManager>()
      {
        public ModuleManager run() { return Nre.getModuleManager(); }
      })).getModuleForClass(cls);
    
    // Inherit slots from super class
    List<NSlot> slotList = new ArrayList<NSlot>();
    List<NProperty> propList = new ArrayList<NProperty>();
    List<NAction> actionList = new ArrayList<NAction>();
    List<NTopic> topicList = new ArrayList<NTopic>();    

    // Reads the public static TYPE field of the superclass; getField fails with
    // NoSuchFieldException when the superclass has no public TYPE, so every superclass must expose
    // one.
    ComplexType baseType = (ComplexType)cls.getSuperclass().getField("TYPE").get(null);
    if (baseType instanceof SyntheticComplexType)
    {
      // A synthetic base already holds finished arrays, so copying them keeps each inherited slot
      // at the same index as in the base; this class's declared fields are not reflected in this
      // branch.
      SyntheticComplexType synBaseType = (SyntheticComplexType)baseType;
      slotList.addAll(Arrays.asList(synBaseType.slots));
      propList.addAll(Arrays.asList(synBaseType.properties));
      actionList.addAll(Arrays.asList(synBaseType.actions));
      topicList.addAll(Arrays.asList(synBaseType.topics));
    }
    else
    {    
      // Each non-null declared field whose type is exactly the property, action or topic slot
      // class is mapped; any other field leaves slot null and is skipped.
      Field[] declared = resolveFields();
      for(int i=0; i<declared.length; ++i) 
      {
        Field f = declared[i];
        if (f == null) continue;
        Class fieldType = f.getType();
        NSlot slot = null;
        try
        {
          // If mapping fails, err reports the field and the same exception is rethrown, aborting
          // the whole mapping.
          if (fieldType == propertyClass) { slot = mapProperty((NProperty)getSlotField(f)); propList.add((NProperty) slot); }
          else if (fieldType == actionClass) { slot = mapAction((NAction)getSlotField(f)); actionList.add((NAction) slot); }
          else if (fieldType == topicClass) { slot = mapTopic((NTopic)getSlotField(f)); topicList.add((NTopic) slot); }
        }
        catch (Exception e) { err("" + f); throw e; }
        if (slot != null)
        {
          // The index is the slot's position in slotList, so slots[index] later finds the same
          // slot.
          slot.index = slotList.size();
          slotList.add(slot);
        }
      }
    }
    
    // parse overrides (if loaded from jar version of module) 
    if (mod.moduleFile != null)
    {
      // The upper-case entry name is tried first and the lower-case one second; if neither exists
      // the module cannot be used and a ModuleException is thrown.
      ModuleEntry jarEntry = mod.moduleFile.getJarEntry("META-INF/module.xml");
      if (jarEntry == null)
        jarEntry = mod.moduleFile.getJarEntry("meta-inf/module.xml");
      if (jarEntry == null)
        throw new ModuleException("Module missing META-INF/module.xml: " + mod.moduleFile.getFile());
      XParser p = XParser.make(new BufferedInputStream(jarEntry.getInputStream()));
      XElem root = p.parse();
      if (root.elem("types") != null)
      {
        XElem[] types = root.elem("types").elems("type");
        for (int i = 0; i < types.length; ++i)
        {
          // Only the first type element whose name equals typeName and has a slots element is
          // applied, because the break below ends the search.
          if (types[i].get("name").equals(typeName))
          {
            XElem slots = types[i].elem("slots");
            // A matching type with no slots element does not stop the loop, so a later type
            // element with the same name is still examined.
            if (slots == null) continue;
            XElem[] props = slots.elems("property");
            for (int j = 0; j < props.length; ++j)
            {
              try
              {
                String name = props[j].get("name");
                // A property without a flags attribute gets flags 0, and one without facets gets
                // the facets decoded from an empty string.
                int flags = props[j].geti("flags", 0);
                BTypeSpec spec = BTypeSpec.make(props[j].get("type"));
                BValue val;
                // Encodable types are decoded from the value string by a fresh instance of the
                // named type; any other type is read as a value document.
                if (spec.getResolvedType().is(BIEncodable.TYPE))
                  val = (BValue)((BIEncodable)spec.getInstance()).decodeFromString(props[j].get("value"));
                else
                  val = ValueDocDecoder.unmarshal(props[j].get("value"));
                BFacets facets = (BFacets)BFacets.DEFAULT.decodeFromString(props[j].get("facets", ""));
                NProperty prop = new NProperty(name, flags, val, facets, true);
                
                // A property whose name is already present replaces that entry and keeps its
                // index; for base slots [a, b], an override of b takes index 1 and replaces
                // slotList[1], while a new c gets index 2 and is appended.
                boolean override = false;
                for (int k = 0; k < propList.size(); ++k)
                {
                  NProperty p1 = (NProperty)propList.get(k);
                  if (p1.name.equals(prop.name))
                  {
                    propList.set(k, prop);
                    override = true;
                    break;
                  }
                }
                
                if (override)
                  for (int k = 0; k < slotList.size(); ++k)
                  {
                    if ((slotList.get(k)).name.equals(prop.name))
                    {
                      prop.index = k;
                      slotList.set(k, prop);
                      break;
                    }
                  }
                else
                {
                  prop.index = slotList.size();
                  propList.add(prop);
                  slotList.add(prop);
                }
              }
              catch(IOException e)
              {
                // An IOException while decoding one property prints its trace and moves on to the
                // next property, so that property is left out.
                e.printStackTrace();
              }
            }
            break;
          }
        }
      }
    }
    
    // Only now are the lists copied into the arrays, so the overrides above appear in the final
    // slot order.
    slots     = slotList.toArray(new NSlot[slotList.size()]);
    properties = propList.toArray(new NProperty[propList.size()]);
    actions = actionList.toArray(new NAction[actionList.size()]);
    topics  = topicList.toArray(new NTopic[topicList.size()]);
    
    if (superSlotsToFix != null) fixSuperSlots();
  }
  
  protected Type makeType()
  {
    return new SyntheticComplexType(this, cls);
  }

  protected void generateSlotMapClass()
    throws Exception
  {
    // The component test comes first because a component class is also a complex and would
    // otherwise get the plain complex map; a class that is neither is rejected.
    if (BComponent.class.isAssignableFrom(cls))
    {
      slotMap = new SyntheticComponentSlotMap();
    }
    else if (BComplex.class.isAssignableFrom(cls))
    {
      slotMap = new SyntheticComplexSlotMap();
    }
    else throw new IllegalStateException();
  }
}
