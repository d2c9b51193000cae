/*
 * Introspects a BComplex subclass and turns it into a ComplexType by checking its public static
 * final NProperty, NAction and NTopic fields against the accessor methods the class declares.
 * introspect runs three steps in a fixed order. First, mapSlots resolves the fields across the
 * class chain, maps each one to a slot and fills the slots, properties, actions and topics arrays.
 * Next, generateSlotMapClass compiles and loads a slot map class from those slots. Last, makeType
 * hands this introspector to ComplexType, which reads the arrays and the slot map. Slot prototypes
 * of inherited fields hidden by a same-named field are recorded while fields are resolved, then
 * filled in from the matching mapped slot at the end of mapSlots.
 */
package com.tridium.sys.schema;

import com.tridium.asm.Buffer;
import com.tridium.sys.module.AutoClassLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;
import javax.baja.sys.Type;

/**
 * ComplexIntrospector handles introspection of subclasses
 * of BComplex (which includes BComponent).
 */
public class ComplexIntrospector
  extends Introspector
{

 /*-----------------------------------------------------------
  *  Constructor
  *-----------------------------------------------------------*/

  public ComplexIntrospector(int bitCount, Class<?> cls)
  {
    super(bitCount, cls);
    // One method table built from cls serves every getter, setter, fire, action and do lookup in
    // mapProperty, mapTopic and mapAction.
    this.methods = new MethodMap(cls);
    // Decides later whether component-like property types are allowed and which slot map base
    // class the generated class extends.
    this.isComponent = BComponent.class.isAssignableFrom(cls);
  }

 /*-----------------------------------------------------------
  *  Introspect
  *-----------------------------------------------------------*/

  @Override
  Type introspect()
    throws Exception
  {
    // The order matters: generateSlotMapClass reads the slots array filled here, and makeType
    // reads both the arrays and the slotMap set by generation.
    mapSlots();
    generateSlotMapClass();
    return makeType();
  }

 /*-----------------------------------------------------------
  *  Map Type
  *-----------------------------------------------------------*/

  protected Type makeType()
  {
    return new ComplexType(this);
  }

 /*-----------------------------------------------------------
  *  Map Slots
  *-----------------------------------------------------------*/

  protected void mapSlots()
    throws Exception
  {
    // walk fields to build NSlot[]
    List slotList = new ArrayList();
    List propList = new ArrayList();
    List actionList = new ArrayList();
    List topicList = new ArrayList();
    Field[] fields = resolveFields();
    // Each slot goes into its kind's list and into slotList. Its index is its position across all
    // kinds: for fields property, action, property the indexes are 0, 1, 2, while properties holds
    // only the first and third.
    for (int i=0; i<fields.length; ++i)
    {
      // skip duplicates that were processed
      Field f = fields[i];
      if (f == null) continue;

      NSlot slot = null;
      Class fc = f.getType();
      try {
        if (fc == propertyClass)
          { slot = mapProperty((NProperty)getSlotField(f)); propList.add(slot); }
        else if (fc == actionClass)
          { slot = mapAction((NAction)getSlotField(f)); actionList.add(slot); }
        else if (fc == topicClass)
          { slot = mapTopic((NTopic)getSlotField(f)); topicList.add(slot); }
      } catch (Exception e) { err(""+f); throw e; }

      if (slot != null)
      {
        slot.index = slotList.size();
        slotList.add(slot);
      }
    }

    // construct NSlot[]
    this.slots      = (NSlot[])     slotList.toArray(new NSlot[slotList.size()]);
    this.properties = (NProperty[]) propList.toArray(new NProperty[propList.size()]);
    this.actions    = (NAction[])   actionList.toArray(new NAction[actionList.size()]);
    this.topics     = (NTopic[])    topicList.toArray(new NTopic[topicList.size()]);

    // resolve inherited property prototypes that weren't initialized
    if (superSlotsToFix != null) fixSuperSlots();
  }

  /**
   * Get the list of static fields we want to processs.  Look only
   * at fields which are of the NProperty, NAction, or NTopic class. Also,
   * we must include fields defined in ancestor classes that are
   * hidden by a field with the same name.
   */
  protected Field[] resolveFields()
  {
    //
    // find all the Class or ancestors which have reflection fields,
    // and add them to clsList in ordering from leaf to root
    //

    List clsList = new ArrayList();
    // Collects cls and its ancestors leaf first, stopping before BObject, whose fields are never
    // scanned, or at the top of the hierarchy.
    Class curcls = this.cls;
    while (curcls != BObject.class && curcls != null)
    {
      clsList.add(curcls);
      curcls = curcls.getSuperclass();
    }

    //
    // walk each class from most ancestor to leaf, and update
    // field list so that derived hides all inherited fields with
    // the same name
    //

    List fields = new ArrayList();
    Map map = new HashMap();
    // Walks root first so the base-most declaration fixes a name's position. For example, if the
    // base declares a, b and the derived class redeclares b and adds c, the result is a, b
    // (derived field), c.
    for (int i=clsList.size()-1; i>=0; --i)
    {
      Field[] temp = ((Class)clsList.get(i)).getDeclaredFields();
      for (int j=0; j<temp.length; ++j)
      {
        Field f = temp[j];
        Class fc = f.getType();
        // Only public static final fields can hold slot prototypes; anything else is ignored
        // whatever its type.
        if (!Introspector.isPublicStaticFinal(f)) continue;
        if (fc == propertyClass || fc == actionClass || fc == topicClass)
        {
          Integer oldIndex = (Integer) map.get(f.getName());
          if (oldIndex != null)
          {
            // we have a dup; derived overrides base
            int old = oldIndex.intValue();
            // Before the hidden base field is replaced, its prototype is checked so it can later
            // be filled from the derived slot of the same name.
            checkSuperSlotInitialized((Field)fields.get(old));
            fields.set(old, f);
          }
          else
          {
            // add new field
            map.put(f.getName(), new Integer(fields.size()));
            fields.add(f);
          }
        }
      }
    }

    // finalize
    return (Field[]) fields.toArray(new Field[fields.size()]);
  }

  /**
   * Get the slot for a field.
   */
  protected Slot getSlotField(Field f)
    throws Exception
  {
    NSlot slot = null;
    try
    {
      // Reads the static field with a null receiver; any reflection failure is rethrown through
      // err with the field and the cause.
      slot = (NSlot)f.get(null);
    }
    catch (Exception e)
    {
      throw err("Cannot access slot field \"" + f + "\": " + e);
    }

    // A null value means the field was not yet assigned when introspection read it, which the
    // message ties to where loadType is placed.
    if (slot == null)
      throw err("Slot field is null (insure loadType is last)", f.getName());

    // Names come from the Java field name, and the display name is derived from it by
    // TextUtil.toFriendly.
    slot.name = f.getName();
    slot.displayName = TextUtil.toFriendly(slot.name);
    return slot;
  }

 /*-----------------------------------------------------------
  *  Property
  *-----------------------------------------------------------*/

  /**
   * Map a property.
   */
  protected NProperty mapProperty(NProperty slot)
  {
    String name = slot.name;
    // For a property named enabled, cname is Enabled, so getEnabled is tried first, then
    // isEnabled, and the setter must be setEnabled.
    String cname = TextUtil.capitalize(name);
    boolean trace = name.equals("ruleCondition");

    // map getter
    Method getter = methods.getMethod("get"+cname, MethodMap.noParams);
    if (getter == null)
    {
      getter = methods.getMethod("is"+cname, MethodMap.noParams);
      // An is-getter is accepted only when it returns the primitive boolean; any other return type
      // fails right away.
      if (getter != null && getter.getReturnType() != Boolean.TYPE)
        throw err("Only boolean properties may support 'is' getter", name);
    }
    if (getter == null)           throw err("No getter for property", name);
    if (getter.getParameterTypes().length != 0) throw err("Parameters not allowed on getter", name);

    // property return type
    if (trace)
    {
      System.out.println("### getter return type = " + getter.getReturnType());
      Class[] krs = getter.getReturnType().getClasses();
      for (int i=0; i<krs.length; ++i)
        System.out.println(i+": " + krs[i].getName());
    }
    // TypeSpec classifies the getter's return class; a typeAccess of -1 marks an unsupported
    // property type.
    TypeSpec prop = new TypeSpec(getter.getReturnType());
    if (prop.isError()) throw err("Unsupported type for property", name);

    // structs cannot have potential components!
    if (!isComponent && prop.isPotentialComponent())
      throw err("Structs may not contain potential component types", name);

    // don't allow BWrapper types for property
    if (prop.isBWrapper())
      throw err("Use primitive, not BObject wrapper for "+name);

    // map setter
    Method setter = methods.getMethod("set"+cname, prop.cls);
    // The setter must take exactly the getter's return class as its single parameter, so a getter
    // returning double requires set<Name>(double).
    if (setter == null)
      throw err("No setter for property", name);
    if (setter.getReturnType() != Void.TYPE)
      throw err("Setter must have void return type", name);

    // finish mapping slot
    slot.typeClass  = prop.cls;
    slot.typeAccess = prop.typeAccess;

    // need to convert BInteger values for BLong, BFloat, BDouble
    Class def = null;
    // The typeAccess code picks the class the default value must belong to; code 7 requires the
    // default to be an instance of the property's own class, and any code not listed throws
    // IllegalStateException.
    switch (slot.typeAccess)
    {
      case 0: def = BBoolean.class;  break;
      case 2: def = BInteger.class;  break;
      // Lets an integer default serve wider numeric properties: a BInteger 5 declared for a double
      // property becomes BDouble 5.0 before the type check below.
      case 3: def = BLong.class;     if (slot.value instanceof BInteger) slot.value = BLong.make(((BInteger)slot.value).getInt()); break;
      case 4: def = BFloat.class;    if (slot.value instanceof BInteger) slot.value = BFloat.make(((BInteger)slot.value).getInt()); break;
      case 5: def = BDouble.class;   if (slot.value instanceof BInteger) slot.value = BDouble.make(((BInteger)slot.value).getInt()); break;
      case 6: def = BString.class;   break;
      case 7: def = slot.typeClass; break;
      default: throw new IllegalStateException();
    }
    Class actual = slot.value.getClass();
    // Compared after conversion, so a BInteger default on a long property passes, while a BString
    // default on an int property fails here.
    if (!def.isAssignableFrom(actual))
      throw err("Property default value is of wrong type "+actual.getName()+" != "+def.getName(), name);
    // Runs only after typeClass, typeAccess and the converted default value are set on the slot.
    slot.init();

    return slot;
  }

 /*-----------------------------------------------------------
  * Topic
  *-----------------------------------------------------------*/

  protected NTopic mapTopic(NTopic topic)
    throws Exception
  {
    String name = topic.name;
    String cname = TextUtil.capitalize(name);

    // Any parameter list matches the name here; the single-parameter rule is enforced separately
    // below.
    Method fire = methods.getMethod("fire"+cname, MethodMap.wildcard);
    if (fire == null)                 throw err("Missing fire method: fire"+cname, name);
    if (fire.getReturnType() != Void.TYPE) throw err("Fire method must have void return type", name);

    Class[] temp = fire.getParameterTypes();
    if (temp.length != 1) throw err("Fire method must have exactly one parameter", name);
    // The type of the fire method's single parameter becomes the topic's event class.
    topic.eventClass = temp[0];

    return topic;
  }

 /*-----------------------------------------------------------
  * Action
  *-----------------------------------------------------------*/

  /**
   * Map an action.
   */
  protected NAction mapAction(NAction action)
    throws Exception
  {
    String name = action.name;
    String cname = TextUtil.capitalize(name);

    Method invoke;

    // A no-argument method named exactly like the action is preferred; only if none exists is a
    // method of that name with any parameters accepted.
    invoke = methods.getMethod(name, MethodMap.noParams);
    if (invoke == null) invoke = methods.getMethod(name, MethodMap.wildcard);

    if (invoke == null) throw err("Missing action method", name);

    if (!isPublic(invoke))
      throw err("Action method must be public", name);
    if (isStatic(invoke))
      throw err("Action method must be not be static", name);

    // check return type
    Class ret = invoke.getReturnType();
    // A void action records a null returnClass; a non-void action must return a BValue subclass.
    if (ret == Void.TYPE)
      action.returnClass = null;
    else
    {
      if (BValue.class.isAssignableFrom(ret))
        action.returnClass = ret;
      else
        throw err("Action return type must be BValue", name);
    }

    // check parameter type and default
    Class[] params = invoke.getParameterTypes();
    if (params.length > 1)
      throw err("Action must specify zero or one parameter", name);
    // A parameter default is required exactly when the action method has one parameter, and its
    // class must be assignable to that parameter type.
    if (params.length == 0)
    {
      if (action.parameterDefault != null)
        throw err("Action has parameter default, but no parameter", name);
    }
    else
    {
      if (action.parameterDefault == null)
        throw err("Action has parameter, but no parameter default", name);

      if (!BValue.class.isAssignableFrom(params[0]))
        throw err("Action parameter type must be BValue", name);

      if (!params[0].isAssignableFrom(action.parameterDefault.getClass()))
        throw err("Action parameter default has invalid type", name);

      action.parameterClass = params[0];
    }

    // check public do method
    Method doAction;
    // The do method must mirror the action method's parameter; if that form is missing, a form
    // with an extra trailing Context is tried, and finding it sets doTakesContext.
    if (params.length == 0) doAction = methods.getMethod("do"+cname, MethodMap.noParams);
    else                    doAction = methods.getMethod("do"+cname, params[0]);
    if (doAction == null)
    {
      if (params.length == 0)
        doAction = methods.getMethod("do"+cname, new Class[] { Context.class });
      else
        doAction = methods.getMethod("do"+cname, new Class[] { params[0], Context.class });

      if (doAction == null) throw err("Missing action do method", "do"+cname);
      action.doTakesContext = true;
    }

    if (!isPublic(doAction))
      throw err("Do action method must be public", cname);
    if (isStatic(doAction))
      throw err("Do action method must be not be static", cname);

    // check return types for invoke/do methods match
    if (ret != doAction.getReturnType())
      throw err("Action method and do method have mismatched signature", action.name);

    return action;
  }

 /*-----------------------------------------------------------
  * Checking asserts
  *-----------------------------------------------------------*/

  protected void checkSuperSlotInitialized(Field superSlot)
  {
    try
    {
      NSlot slot = (NSlot)superSlot.get(null);
      // A named slot has already been mapped through getSlotField; only unnamed prototypes are
      // recorded for later copying.
      if (slot.name != null) return;

      if (superSlotsToFix == null)
        superSlotsToFix = new HashMap();

      List list = (List)superSlotsToFix.get(superSlot.getName());
      if (list == null)
      {
        list = new ArrayList();
        superSlotsToFix.put(superSlot.getName(), list);
      }
      list.add(slot);
    }
    catch(Throwable t)
    {
      // Failures are printed rather than thrown, so field resolution continues even when a hidden
      // field cannot be read.
      t.printStackTrace();
    }

  }

  /**
   * For each recorded name, every stored prototype copies its contents from the mapped slot of
   * that name. If no slot in slots has the name, the prototype is left unchanged.
   */
  protected void fixSuperSlots()
  {
      String[] names = (String[]) superSlotsToFix.keySet().toArray(new String[superSlotsToFix.size()]);
      for (int i=0; i<names.length; ++i)
      {
        String name = names[i];
        List list = (List)superSlotsToFix.get(name);
        for (int j=0; j<list.size(); ++j)
        {
          NSlot derived = (NSlot) list.get(j);

          for (int k=0; k<slots.length; ++k)
          {
            NSlot base = slots[k];
            if (base.name.equals(name))
            {
              derived.copyFrom(base);
              break;
            }
          }
        }
      }
  }

 /*-----------------------------------------------------------
  *  Generate SlotMap Class
  *-----------------------------------------------------------*/

  /**
   * Generate slot map class.
   */
  protected void generateSlotMapClass()
    throws Exception
  {
    // For class a.b.BFoo this yields the class name auto.a_b_BFoo and the internal name
    // auto/a_b_BFoo.
    String generatedName = cls.getName().replace('.', '_');
    String qname = "auto." + generatedName;
    String name  = "auto/" + generatedName;
    // Components get a ComponentSlotMap base and structs get a ComplexSlotMap base; either way the
    // instance is used as a ComplexSlotMap below.
    String base = isComponent ? "com/tridium/sys/schema/ComponentSlotMap" : "com/tridium/sys/schema/ComplexSlotMap";
    Buffer b = new Compiler(base, name, cls, slots).compile();

    // Loads the compiled bytes under the auto name and instantiates the class through its
    // no-argument constructor; that instance becomes the type's slot map factory.
    slotMap = (ComplexSlotMap)AutoClassLoader.load(cls,qname, b).newInstance();
  }

 /*-----------------------------------------------------------
  *  State
  *-----------------------------------------------------------*/

  MethodMap methods;             // method table
  NSlot[] slots;                 // all slots (sort by declaration order)
  NProperty[] properties;        // properties (sort by declaration order)
  NAction[] actions;             // actions (sort by declaration order)
  NTopic[] topics;               // topics (sort by declaration order)
  ComplexSlotMap slotMap;        // factory for slot mapping
  boolean isComponent;           // does this extend BComponent or not
  /**
   * Created lazily and keyed by field name. It stays null when no unnamed hidden prototype is
   * found, which is how mapSlots decides whether to call fixSuperSlots.
   */
  Map<String, List<Slot>> superSlotsToFix;  // map of inherited slot prototypes we need to copy slot contents after localized

/////////////////////////////////////////////////////////////////
// TypeSpec
/////////////////////////////////////////////////////////////////

  /**
   * TypeSpec describes a primitive or BValue return class
   */
  static class TypeSpec
  {
    TypeSpec(Class<?> cls)
    {
      this.cls = cls;
      this.typeAccess = Utils.getTypeAccess(cls);
    }

    boolean isError() { return typeAccess == -1; }

    /**
     * Check if cls is one of the BWrapper types, which are not
     * allowed as property types.
     */
    boolean isBWrapper()
    {
      // Matches only the six listed classes by name in javax.baja.sys, so javax.baja.sys.BString
      // is rejected while a BString subclass in another package is not.
      String name = cls.getName();
      if (name.startsWith("javax.baja.sys.B"))
      {
        String subname = name.substring("javax.baja.sys.".length());
        return subname.equals("BBoolean") ||
               subname.equals("BInteger") ||
               subname.equals("BLong") ||
               subname.equals("BFloat") ||
               subname.equals("BDouble") ||
               subname.equals("BString");
      }
      return false;
    }

    /**
     * Do we have a potential component type?
     */
    boolean isPotentialComponent()
    {
      // These are the declared types that could hold a component at runtime; mapProperty rejects
      // them on non-component classes.
      return
        BComponent.class.isAssignableFrom(cls) ||
        cls == BObject.class ||
        cls == BValue.class ||
        cls == BComplex.class;
    }

    @Override
    public String toString() { return cls.getName(); }

    final Class<?> cls;     // java class
    final int typeAccess; // primitive flag
  }

}
