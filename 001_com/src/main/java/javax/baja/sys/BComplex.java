package javax.baja.sys;

import com.tridium.sys.engine.NRelationKnob;
import com.tridium.sys.schema.ComplexSlotMap;
import com.tridium.sys.schema.ComplexType;
import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.sys.schema.NProperty;

import java.util.HashMap;

import javax.baja.naming.SlotPath;
import javax.baja.security.BPermissions;
import javax.baja.spy.SpyWriter;
import javax.baja.util.BFacetsMap;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;

/**
 * BComplex is the abstract base class shared by all complex values and
 * components.  Its slots are managed by a ComplexSlotMap.
 */
public abstract class BComplex extends BValue
{
  BComplex()
  {
    // perform introspection
    ComplexType complexType = (ComplexType)getType();
    // Every concrete subclass must override getType() so the loaded type's class is this class.
    // Generated classes whose name starts with "auto." and nested classes are exempt; any other
    // subclass that inherits a parent's getType() fails here, while it is still being constructed.
    if (complexType.getTypeClass() != this.getClass() && !this.getClass().getName().startsWith("auto.") && this.getClass().getEnclosingClass() == null)
      throw new TypeIntrospectionException(this.getClass(), "Class does override the getType() method");

    // create our slotMap
    this.slotMap = complexType.newSlotMap();
    // The slot map is created and initialized against this instance before any subclass
    // constructor body runs, so subclass constructors can already read and write properties.
    this.slotMap.init(complexType, this);
  }

//////////////////////////////////////////////////////////////////////////
//  Naming
//////////////////////////////////////////////////////////////////////////

  /**
   * Get the object name
   */
  public final String getName()
  {
    return slotMap.getName();
  }

  /**
   * Get the display name.
   */
  public final String getDisplayName(Context cx)
  {
    return slotMap.getDisplayName(cx);
  }

  /**
   * Get the display name for the given slot.  A format found for the slot
   * in the "displayNames" name map is used first.  For a dynamic property
   * whose value is a BIMixIn, the mixin's display name in its parent is
   * used.  Otherwise the slot's default display name is returned.
   */
  public String getDisplayName(Slot slot, Context cx)
  {
    BValue navNames = get("displayNames");

    if (navNames instanceof BNameMap)
    {
      BFormat format = ((BNameMap)navNames).get(slot.getName());
      if (format != null)
        return format.format((Object)null, cx);
    }

    // If the value of a dynamic property is a BIMixIn, then we map this
    // operation to the BIMixIn.
    if (slot.isDynamic())
    {
      BValue value = get((Property)slot);
      if (value instanceof BIMixIn) return ((BIMixIn)value).getDisplayNameInParent(cx);
    }

    return slot.getDefaultDisplayName(cx);
  }

//////////////////////////////////////////////////////////////////////////
//  Parent
//////////////////////////////////////////////////////////////////////////

  /**
   * Get the parent object.
   */
  public final BComplex getParent()
  {
    return slotMap.getParent();
  }

  /**
   * Get property in our parent where
   * this object is referenced.
   */
  public final Property getPropertyInParent()
  {
    return slotMap.getPropertyInParent();
  }

  /**
   * Get the parent component.
   */
  public final BComponent getParentComponent()
  {
    BComplex c = this;
    while (!c.isComponent())
    {
      c = c.getParent();
      if (c == null) return null;
    }
    return c.asComponent();
  }

  /**
   * Get property in our parent component where
   * this object is referenced.
   */
  public final Property getPropertyInParentComponent()
  {
    if (isComponent() || getParent() == null) return null;

    BComplex c = this;
    while (c.getParent().isComponent() == false)
    {
      c = c.getParent();
      if (c.getParent() == null) return null;
    }
    return c.getPropertyInParent();
  }

  /**
   * Return whether this object is a descendant of the specified component.
   */
  public boolean isDescendentOf(BComponent p)
  {
    for(BComplex t = getParent(); t != null; t=t.getParent())
      if (t == p) return true;
    return false;
  }

//////////////////////////////////////////////////////////////////////////
//  Cloning
//////////////////////////////////////////////////////////////////////////

  /**
   * Create and return a copy of this complex value
   * using the default copy hints.
   */
  public final synchronized BValue newCopy()
  {
    return slotMap.newCopy(copyHintsDefault, copySerialNum());
  }

  /**
   * Create and return a copy of this complex value.  If
   * copyChildren is true, the exact copy hints are used,
   * otherwise the default copy hints.
   */
  public final synchronized BValue newCopy(boolean copyChildren)
  {
    return slotMap.newCopy(copyChildren ? copyHintsExact : copyHintsDefault, copySerialNum());
  }

  /**
   * Create and return a copy of this complex value
   * using the given CopyHints.
   */
  public final synchronized BValue newCopy(CopyHints copyHints)
  {
    return slotMap.newCopy(copyHints, copySerialNum());
  }

  /**
   * Copy the properties of the other BComplex into this instance.
   */
  public final void copyFrom(BComplex other, Context cx)
  {
    slotMap.copyFrom(other.slotMap, cx);
  }

  /**
   * Copy from the other BComplex into this instance.
   */
  public final void copyFrom(BComplex other)
  {
    slotMap.copyFrom(other.slotMap, Context.copying);
  }

//////////////////////////////////////////////////////////////////////////
//  Hashcode identity
//////////////////////////////////////////////////////////////////////////

  /**
   * A complex object's hash code is identity.
   */
  public final int hashCode()
  {
    return super.hashCode();
  }

  /**
   * A complex object's equals is strict identity.
   */
  public final boolean equals(Object obj)
  {
    return this == obj;
  }

//////////////////////////////////////////////////////////////////////////
//  Equivalence
//////////////////////////////////////////////////////////////////////////

  /**
   * Compare this object with the given object through
   * their slot maps.  Returns false if the classes
   * do not match.
   */
  public synchronized boolean equivalent(Object b)
  {
    if (b == null) return false;
    if (b.getClass() != this.getClass()) return false;
    return slotMap.equivalent(((BComplex)b).slotMap);
  }

//////////////////////////////////////////////////////////////////////////
// Slot Subtype Facets
//////////////////////////////////////////////////////////////////////////
  /**
   * Calls setFacets(slot, facets, null).
   */
  public final void setFacets(Slot slot, BFacets facets)
  {
    setFacets(slot, facets, null);
  }

  /**
   * Set the facets of the given slot.  Facets of a frozen slot
   * are stored in the "slotFacets_" map of the parent component.
   */
  public final void setFacets(Slot slot, BFacets facets, Context cx)
  {
    if (slot.isFrozen())
    {
      BComplex c    = this;
      BComponent r  = null;
      StringBuilder pathStr  = new StringBuilder();
      while (!c.isComponent())
      {
        // The path is built from the innermost struct outward, so each parent name is prepended.
        // For a slot "x" on struct "b" inside struct "a" under a component, the key becomes
        // "a/b/x".
        pathStr.insert(0, '/').insert(0, c.getName());
        c = c.getParent();
        // If no ancestor is a component, r stays null and the call does nothing, so frozen-slot
        // facets can only be stored once the value is mounted under a component.
        if (c == null) break;
      }

      if (c != null) r = c.asComponent();

      if ( (r != null) && r instanceof BComponent )
      {
        // r will always be of this type
        BFacetsMap origFacets = (BFacetsMap)r.get("slotFacets_");
        // The existing map is copied into a mutable HashMap because the facets map is replaced as
        // a whole value rather than edited in place.
        HashMap facetMap = new HashMap();

        if (origFacets != null)
        {
          for(String key : origFacets.list())
          {
            facetMap.put(key, origFacets.get(key));
          }
        }

        // Passing null facets clears the override for this slot rather than storing an empty
        // entry.
        if (facets.isNull())
        {
          facetMap.remove(pathStr.toString() + slot.getName());
        }
        else
        {
          // strip out facets which are already part of the slot
          facetMap.put(pathStr.toString() + slot.getName(),
                       BFacets.makeRemove(facets, slot.getFacets().list()));
        }

        // An empty result removes the "slotFacets_" property entirely instead of keeping an empty
        // map on the component.
        if (facetMap.isEmpty())
        {
          // don't leave the map as empty - just get rid of the property
          if (origFacets != null) r.remove("slotFacets_", cx);
          return;
        }

        // add the property if it doesn't exist yet, otherwise replace its value
        boolean addVersion = origFacets == null;

        BFacetsMap bfacets = BFacetsMap.make(facetMap);

        // The property is added hidden the first time and overwritten with set
        // afterwards, so one component never holds two "slotFacets_" properties.
        if (addVersion)
          r.add("slotFacets_", bfacets, Flags.HIDDEN, cx);
        else
          r.set("slotFacets_", bfacets, cx);
      }
    }
    else
      slotMap.setFacets(slot, facets, cx);
  }

  /**
   * Return the facets for the specified slot.  For frozen slots, facets
   * found in the parent component's "slotFacets_" map are merged with
   * the slot's facets.  Otherwise the slot's facets are returned.
   */
  public BFacets getSlotFacets(Slot slot)
  {
    if (slot.isFrozen())
    {
      BComplex c    = this;
      StringBuilder pathStr= null;
      while (!c.isComponent())
      {
        // pathStr stays null when this object is itself a component, so the key is just the slot
        // name, which matches the key setFacets builds from an empty path.
        if (pathStr == null)
        {
          pathStr  = new StringBuilder();
        }
        pathStr.insert(0, '/').insert(0, c.getName());
        c = c.getParent();

        if (c==null)
          break;
      }

      if (c != null)
      {

        BFacetsMap map = (BFacetsMap)c.get("slotFacets_");
        if (map != null)
        {
          String propPath;

          if (pathStr == null)
            propPath = slot.getName();
          else
            propPath = pathStr.toString() + slot.getName();

          BFacets facets = map.get(propPath);

          if (facets != null)
          {
            // look up in map and merge with actual slot facets
            return BFacets.make(facets, slot.getFacets()) ;
          }
        }
      }
    }
      // This is also the result when no component ancestor, no "slotFacets_" map, or no entry for
      // this path exists.
      return slot.getFacets();
  }

  /**
   * Return a String representation of the property value,
   * taking the property's slot facets into consideration.
   */
  public String propertyValueToString(Property property, Context context)
  {
    BFacets facets = getSlotFacets(property);
    Context c;
    // With no caller context, the slot facets alone serve as the formatting context.
    if ( context == null )
    {
      c = facets;
    }
    else
    {
      if ( facets.isNull() )
      {
        c = context;
      }
      else
      {
        // Both the caller context and the slot facets are combined only when facets are present;
        // null facets leave the caller context unchanged.
        c = new BasicContext(context, facets);
      }
    }
    return get(property).toString(c);
  }

//////////////////////////////////////////////////////////////////////////
//  Slot Lookup
//////////////////////////////////////////////////////////////////////////

  /**
   * Load the slots of this object.
   */
  public final BComplex loadSlots()
  {
    slotMap.loadSlots();
    return this;
  }

  /**
   * Return the Slot by the specified it name, or null if not found.
   */
  public final Slot getSlot(String name)
  {
    return slotMap.getSlot(name);
  }

  /**
   * Return the Property by the specified it name, or null if not found.
   */
  public final Property getProperty(String name)
  {
    // The cast throws ClassCastException if the named slot exists but is not a Property; the same
    // holds for getAction and getTopic with their own kinds.
    return (Property)slotMap.getSlot(name);
  }

  /**
   * Return the Action by the specified it name, or null if not found.
   */
  public final Action getAction(String name)
  {
    return (Action)slotMap.getSlot(name);
  }

  /**
   * Return the Topic by the specified it name, or null if not found.
   */
  public final Topic getTopic(String name)
  {
    return (Topic)slotMap.getSlot(name);
  }

//////////////////////////////////////////////////////////////////////////
//  Slot List
//////////////////////////////////////////////////////////////////////////

  /**
   * Return the total number of children slots.
   */
  public final int getSlotCount()
  {
    return slotMap.getSlotCount();
  }

  /**
   * Return the number of properties the property cursor
   * yields for the specified class.
   */
  public final int getSlotCount(Class<?> type)
  {
    // Counts by walking the property cursor with a class filter, so the cost is linear in the
    // property count on every call.
    int n = 0;
    SlotCursor<Property> c = getProperties();
    while (c.next(type)) n++;
    return n;
  }

  /**
   * Return the slots as an array.
   */
  public final Slot[] getSlotsArray()
  {
    return slotMap.getSlotsArray();
  }

  /**
   * Return a SlotCursor of the slots.
   */
  public final SlotCursor<Slot> getSlots()
  {
    return slotMap.getSlots();
  }

  /**
   * Return the properties as an array.
   */
  public final Property[] getPropertiesArray()
  {
    return slotMap.getPropertiesArray();
  }

  /**
   * Return an array of the frozen properties.
   */
  public final Property[] getFrozenPropertiesArray()
  {
    return slotMap.getFrozenPropertiesArray();
  }

  /**
   * Return an array of the dynamic properties.
   */
  public final Property[] getDynamicPropertiesArray()
  {
    return slotMap.getDynamicPropertiesArray();
  }

  /**
   * Get the number of Properties.
   */
  public int getPropertyCount()
  {
    return this.slotMap.getPropertyCount();
  }

  /**
   * Return a SlotCursor of all properties.
   *
   * @see javax.baja.sys.Flags
   */
  public final SlotCursor<Property> getProperties()
  {
    return slotMap.getProperties();
  }

  /**
   * Return the actions as an array.
   */
  public final Action[] getActionsArray()
  {
    return slotMap.getActionsArray();
  }

  /**
   * Return a SlotCursor of all actions.
   */
  public final SlotCursor<Action> getActions()
  {
    return slotMap.getActions();
  }

  /**
   * Get the topics as an array.
   */
  public final Topic[] getTopicsArray()
  {
    return slotMap.getTopicsArray();
  }

  /**
   * Get a SlotCursor iterator over all topics.
   */
  public final SlotCursor<Topic> getTopics()
  {
    return slotMap.getTopics();
  }

//////////////////////////////////////////////////////////////////////////
//  Property Access
//////////////////////////////////////////////////////////////////////////

  /**
   * General get method for any Property (either primitive or not).
   */
  public final BValue get(Property p)
  {
    return slotMap.get(p);
  }

  /**
   * Optimized get for a BBoolean.
   */
  public final boolean getBoolean(Property p)
  {
    return slotMap.getBoolean(p);
  }

  /**
   * Optimized get for an BInteger or int enumeration.
   */
  public final int getInt(Property p)
  {
    return slotMap.getInt(p);
  }

  /**
   * Optimized get for an BLong.
   */
  public final long getLong(Property p)
  {
    return slotMap.getLong(p);
  }

  /**
   * Optimized get for an BFloat.
   */
  public final float getFloat(Property p)
  {
    return slotMap.getFloat(p);
  }

  /**
   * Optimized get for an BDouble.
   */
  public final double getDouble(Property p)
  {
    return slotMap.getDouble(p);
  }

  /**
   * Optimized get for a BString.
   */
  public final String getString(Property p)
  {
    return slotMap.getString(p);
  }

  /**
   * Get the BValue by name.
   */
  public final BValue get(String name)
  {
    return slotMap.get(name);
  }

//////////////////////////////////////////////////////////////////////////
//  Property Mutators
//////////////////////////////////////////////////////////////////////////

  /**
   * Gives subclasses an opportunity to perform property set
   * validation by returning an IPropertyValidator.
   * The default returns null.
   *
   * @return an IPropertyValidator or null.
   */
  public IPropertyValidator getPropertyValidator(Property[] properties, Context cx)
  {
    return null;
  }

  /**
   * Gives subclasses an opportunity to perform property set
   * validation by returning an IPropertyValidator.
   * The default returns null.
   *
   * @return an IPropertyValidator or null.
   */
  public IPropertyValidator getPropertyValidator(Property property, Context cx)
  {
    return null;
  }

  /**
   * Set multiple property values as a batch.
   *
   * @see #getPropertyValidator
   */
  public final void set( Property[] properties, BValue[] values, Context cx )
  {
    slotMap.set( properties, values, cx );
  }

  /**
   * General set method for any Property (either primitive or not).
   *
   * @see #getPropertyValidator
   */
  public final void set(Property p, BValue value, Context cx)
  {
    // Get current value of the property.
    BValue currentValue = get( p );

    // Deal with null values.
    if ( currentValue == null )
    {
      // When the property currently holds no value there is no old slot map to detach, so null is
      // passed for both the old value and its map.
      slotMap.set(p, null, null, value, value.getSlotMap(), cx);
      return;
    }

    // Get current property value slotMap that we will be replacing.
    ComplexSlotMap currentValueMap = currentValue.getSlotMap();

    ComplexSlotMap parentMap = slotMap;

    // Update the value in our slotMap.
    parentMap.set(p, currentValue, currentValueMap, value, value.getSlotMap(), cx);
  }

  /**
   * Calls set(p, value, null).
   */
  public final void set(Property p, BValue value)
  {
    set(p, value, null);
  }

  /**
   * Optimized set for a BBoolean.
   */
  public final void setBoolean(Property p, boolean value, Context cx)
  {
    slotMap.setBoolean(p, value, cx);
  }

  /**
   * Optimized set for an BInteger or int enumeration.
   */
  public final void setInt(Property p, int value, Context cx)
  {
    slotMap.setInt(p, value, cx);
  }

  /**
   * Optimized set for an BLong.
   */
  public final void setLong(Property p, long value, Context cx)
  {
    slotMap.setLong(p, value, cx);
  }

  /**
   * Optimized set for an BFloat.
   */
  public final void setFloat(Property p, float value, Context cx)
  {
    slotMap.setFloat(p, value, cx);
  }

  /**
   * Optimized set for an BDouble.
   */
  public final void setDouble(Property p, double value, Context cx)
  {
    slotMap.setDouble(p, value, cx);
  }

  /**
   * Optimized set for a BString.
   */
  public final void setString(Property p, String value, Context cx)
  {
    slotMap.setString(p, value, cx);
  }

  /**
   * Calls setBoolean(Property, boolean, null).
   */
  public final void setBoolean(Property p, boolean value)
  {
    slotMap.setBoolean(p, value, null);
  }

  /**
   * Calls setInt(Property, int, null).
   */
  public final void setInt(Property p, int value)
  {
    slotMap.setInt(p, value, null);
  }

  /**
   * Calls setLong(Property, long, null).
   */
  public final void setLong(Property p, long value)
  {
    slotMap.setLong(p, value, null);
  }

  /**
   * Calls setFloat(Property, float, null).
   */
  public final void setFloat(Property p, float value)
  {
    slotMap.setFloat(p, value, null);
  }

  /**
   * Calls setDouble(Property, double, null).
   */
  public final void setDouble(Property p, double value)
  {
    slotMap.setDouble(p, value, null);
  }

  /**
   * Calls setString(Property, String, null).
   */
  public final void setString(Property p, String value)
  {
    slotMap.setString(p, value, null);
  }

  /**
   * Set the property given by it name.  If the property is not
   * defined, throw NoSuchSlotException.
   */
  public final void set(String name, BValue value)
  {
    Property p = this.getProperty(name);
    // This overload throws with only the name as message, whereas the context overload prefixes
    // "No such slot: ".
    if (p == null)
      throw new NoSuchSlotException(name);

    set(p, value);
  }

  /**
   * Set the property given by it name.  If the property is not
   * defined, throw NoSuchSlotException.
   */
  public final void set(String name, BValue value, Context cx)
  {
    Property prop = this.getProperty(name);

    if (prop == null)
    {
      throw new NoSuchSlotException("No such slot: " + name);
    }

    set(prop, value, cx);
  }

//////////////////////////////////////////////////////////////////////////
//  Flags
//////////////////////////////////////////////////////////////////////////

  /**
   * Get the slot flags.  Slot flags identify
   * persistence and visibility.
   */
  public final int getFlags(Slot slot)
  {
    return slotMap.getFlags(slot);
  }

  /**
   * Set the slot flags.  Slot flags identify
   * persistence and visibility.
   */
  public final void setFlags(Slot slot, int flags)
  {
    slotMap.setFlags(slot, flags, null);
  }

  /**
   * Set the slot flags.  Slot flags identify
   * persistence and visibility.
   */
  public final void setFlags(Slot slot, int flags, Context cx)
  {
    slotMap.setFlags(slot, flags, cx);
  }

//////////////////////////////////////////////////////////////////////////
//  Spy
//////////////////////////////////////////////////////////////////////////

  public void spy(SpyWriter out)
    throws Exception
  {
    out.startProps();
    spyProperties(out);
    spyActions(out);
    spyTopics(out);
    spyKnobs(out);
    spySubscribers(out);
    spySpaceNode(out);
    spyTags(out);
    spyRelations(out);
    spyDebug(out);
    out.endProps();
  }

  void spyProperties(SpyWriter out)
  {
    boolean first = true;

    loadSlots();

    // The cast assumes this object is a BComponent; spying a non-component complex fails here with
    // ClassCastException.
    BPermissions perms = ( (BComponent) this ).getPermissions(out.getContext());

    for(SlotCursor<Property> c = getProperties(); c.next(); )
    {
      Property p = c.property();
      BObject prop = c.get();

      boolean show = false;

      // A user with operator read but not admin read sees only simple or struct properties flagged
      // operator, plus child components they can operator read. Admin read shows everything, and a
      // user with neither sees nothing.
      if ( !perms.hasAdminRead() && perms.hasOperatorRead() )
      {
        if ( (prop.isSimple() || prop.isStruct()) && Flags.isOperator( this, c.slot() ) )
        {
          show = true;
        }
        else if ( prop.isComponent() && ( (BComponent) prop ).getPermissions(out.getContext()).hasOperatorRead() )
        {
          show = true;
        }
      }
      else if( perms.hasAdminRead() )
      {
        show = true;
      }

      if( show == true )
      {
        if (first)
        {
          out.trTitle("Properties", 2);
          first = false;
        }
        // The "Properties" title row is written lazily, so it only appears if at least one
        // property is shown.
        spySlot(out, p.getName(), getFlags(p), prop);
      }
    }
  }

  void spyActions(SpyWriter out)
  {
    Action[] act = getActionsArray();
    if (act.length == 0) return;

    boolean first = true;

    BPermissions perms = ( (BComponent) this ).getPermissions(out.getContext());

    for(int i=0; i<act.length; ++i)
    {
      Action a = act[i];

      // Actions follow the same rule as properties: all of them for admin read, only
      // operator-flagged ones for operator read.
      if ( perms.hasAdminRead() ||
           ( !perms.hasAdminRead() && perms.hasOperatorRead() && Flags.isOperator( this, a ) ) )
      {
        if (first)
        {
          out.trTitle("Actions", 2);
          first = false;
        }
        spySlot(out, a.getName(), getFlags(a), a);
      }
    }
  }

  void spyTopics(SpyWriter out)
  {
    Topic[] act = getTopicsArray();
    if (act.length == 0) return;

    boolean first = true;

    BPermissions perms = ( (BComponent) this ).getPermissions(out.getContext());

    for(int i=0; i<act.length; ++i)
    {
      Topic a = act[i];

      if ( perms.hasAdminRead() ||
           ( !perms.hasAdminRead() && perms.hasOperatorRead() && Flags.isOperator( this, a ) ) )
      {
        if (first)
        {
          out.trTitle("Topics", 2);
          first = false;
        }
        spySlot(out, a.getName(), getFlags(a), a);
      }
    }
  }

  void spySlot(SpyWriter out, String name, int flags, Object val)
  {
    // link the name if a property slot
    Slot s = getSlot(name);
    // Only property slots get a link, since the escaped slot name forms a navigable child path.
    if ( s.isProperty() )
    {
      String path = SlotPath.escape(name);
      name = "<a href='" + out.href(path) + "'>" + name + "</a>";
    }

    out.w("<tr><td align='left' nowrap='true'>")
       .w("<b>").w(name).w("</b>");

    if( flags == 0 )
    {
      out.w("{0}");
    }
    else
    {
      out.w(" {").w(Flags.encodeToString(flags)).w("}");
    }

    out.w("</td>")
       .w("<td align='left' nowrap='true'>").safe(val.toString())
       .w("</td></tr>\n");
  }

  void spyKnobs(SpyWriter out)
  {
    if ( !isComponent() ) return;

    // Knobs
    Knob[] knobs = this.asComponent().getKnobs();

    if( knobs.length > 0 )
    {
      out.trTitle("Knobs", 2);
      for(int i=0; i<knobs.length; ++i)
      {
        Knob k = knobs[i];
        out.prop(k.getSourceSlotName(), k.getLink());
      }
    }

    // RelationKnobs
    RelationKnob[] relationKnobs = this.asComponent().getRelationKnobs();

    if( relationKnobs.length == 0 ) return;

    out.trTitle("RelationKnobs", 2);
    for(int i=0; i<relationKnobs.length; ++i)
    {
      RelationKnob k = relationKnobs[i];
      // A null entry ends the listing, so any entries after the first null are not shown.
      if( k == null ) break;

      BRelation relation = null;

      // For a proxy knob the relation is found by resolving the relation ord and matching the
      // relation id against the ancestor's relations; a knob with no match is skipped.
      if( ((NRelationKnob)k).isProxy() )
      {
        BComponent relationAncestor = (BComponent) k.getRelationOrd().resolve(asComponent().getComponentSpace()).get();
        BRelation[] relations = relationAncestor.getComponentRelations();
        for(int ii=0; ii < relations.length; ii++)
        {
          boolean hit = relations[ii].getId().getQName().equals( k.getRelationId() );
          if( hit )
          {
            relation = relations[ii];
            break;
          }
        }

        if( relation == null )
        {
          continue; // bogus
        }
      }
      else
      {
        // A non-proxy knob's relation is read only while the component is running; otherwise
        // nothing is listed for it.
        if( asComponent().isRunning() )
        {
          relation = k.getRelation();
        }
      }

      if( relation != null )
      {
        try
        {
          SlotPath slotPath = relation.getParent().asComponent().getSlotPath();
          k.getRelationOrd();
          out.prop(k.getRelationId(), IN + slotPath);
        }
        catch(Exception e)
        {
          // A failure while building the path is shown in place of the path rather than aborting
          // the whole spy page.
          out.prop(k.getRelationId(), e);
        }
      }
    }
  }

  void spySubscribers(SpyWriter out)
  {
    if ( !isComponent() ) return;

    // Subscribers
    Subscriber[] subs = this.asComponent().getSubscribers();
    if( subs.length == 0 ) return;

    out.trTitle("Subscribers", 2);
    for(int i=0; i<subs.length; ++i)
      out.w("<tr><td colspan='2'>").w(subs[i]).w("</td></tr>");
  }

  void spySpaceNode(SpyWriter out)
  {
    if ( !isComponent() ) return;
    BComponent c = (BComponent)this;

    out.trTitle("SpaceNode", 2);
    out.prop("isMounted",          c.isMounted());
    out.prop("handle",             c.getHandle());
    out.prop("slotPath",           c.getSlotPath());
    out.prop("host",               c.getHost());
    out.prop("session",            c.getSession());
    out.prop("space",              c.getSpace());
    out.prop("absoluteOrd",        c.getAbsoluteOrd());
    out.prop("ordInHost",          c.getOrdInHost());
    out.prop("ordInSession",       c.getOrdInSession());
    out.prop("ordInSpace",         c.getOrdInSpace());
    out.prop("handleOrd",          c.getHandleOrd());
    out.prop("slotPathOrd",        c.getSlotPathOrd());
    out.prop("navOrd",             c.getNavOrd());
  }

  protected void spyRelations(SpyWriter out)
  {
  }

  protected void spyTags(SpyWriter out)
  {
  }

  void spyDebug(SpyWriter out)
  {
    out.trTitle("Debug", 2);
    out.prop("debugString",        toDebugString());
    out.prop("type",               getType());
    out.prop("parent",             getParent());
    out.prop("propertyInParent",   getPropertyInParent());

    if ( isComponent() )
    {
      BComponent comp = (BComponent)this;

      out.prop("running",                comp.isRunning());
      out.prop("subscribed",             comp.isSubscribed());
      out.prop("permanentlySubscribed",  comp.isPermanentlySubscribed());
      out.prop("knobCount",              comp.getKnobCount());
      out.prop("relationKnobCount",      comp.getRelationKnobCount());
      out.prop("permissions",            comp.getPermissions(out.getContext()));
      // These casts rely on a component always using a ComponentSlotMap.
      out.prop("slotsLoaded",            ((ComponentSlotMap)slotMap).isBrokerPropsLoaded());
      out.prop("categoryMask",           comp.getCategoryMask());
      out.prop("appliedCategoryMask",    comp.getAppliedCategoryMask());
      out.prop("deepOrCategoryMask",     ((ComponentSlotMap)slotMap).getDeepOrCategoryMask());
    }
  }

  /**
   * Two shared hint sets: the default resets values to defaults on clone, while the exact set
   * copies children as they are. They are configured in the static block below.
   */
  private static CopyHints copyHintsDefault = new CopyHints();
  private static CopyHints copyHintsExact   = new CopyHints();

  /**
   * Create a Property with the flags specified by the bits
   * and with the defaultValue specified by the value.
   * Property declarations are usually done like this:
   * <pre>
   * public static final Property foo = newProperty(flags, defaultValue);
   * </pre>.
   * If facets is not null then it provides the facet key-values
   * associated with the property, otherwise BFacets.NULL is used.
   */
  protected static Property newProperty(int flags, BValue defaultValue, BFacets facets)
  {
    // A default value is required because it also fixes the property's value type; null facets are
    // normalized to BFacets.NULL so the facets are never null.
    if (defaultValue == null) throw new NullPointerException("Null defaultValue");
    if (facets == null) facets = BFacets.NULL;
    return new NProperty(flags, defaultValue, facets);
  }

  /**
   * Same as newProperty(flags, BBoolean.make(default), facets)
   */
  protected static Property newProperty(int flags, boolean defaultValue, BFacets facets)
  {
    return newProperty(flags, BBoolean.make(defaultValue), facets);
  }

  /**
   * Same as newProperty(flags, BInteger.make(default), facets)
   */
  protected static Property newProperty(int flags, int defaultValue, BFacets facets)
  {
    return newProperty(flags, BInteger.make(defaultValue), facets);
  }

  /**
   * Same as newProperty(flags, BLong.make(default), facets)
   */
  protected static Property newProperty(int flags, long defaultValue, BFacets facets)
  {
    return newProperty(flags, BLong.make(defaultValue), facets);
  }

  /**
   * Same as newProperty(flags, BFloat.make(default), facets)
   */
  protected static Property newProperty(int flags, float defaultValue, BFacets facets)
  {
    return newProperty(flags, BFloat.make(defaultValue), facets);
  }

  /**
   * Same as newProperty(flags, BDouble.make(default), facets)
   */
  protected static Property newProperty(int flags, double defaultValue, BFacets facets)
  {
    return newProperty(flags, BDouble.make(defaultValue), facets);
  }

  /**
   * Same as newProperty(flags, BString.make(default), facets)
   */
  protected static Property newProperty(int flags, String defaultValue, BFacets facets)
  {
    return newProperty(flags, BString.make(defaultValue), facets);
  }


  /**
   * Same as newProperty(flags, BValue, null).
   */
  protected static Property newProperty(int flags, BValue defaultValue)
  {
    return newProperty(flags, defaultValue, null);
  }

  /**
   * Same as newProperty(flags, BBoolean defaultValue, null).
   */
  protected static Property newProperty(int flags, boolean defaultValue)
  {
    return newProperty(flags, BBoolean.make(defaultValue), null);
  }

  /**
   * Same as newProperty(flags, BInteger.make(default), null).
   */
  protected static Property newProperty(int flags, int defaultValue)
  {
    return newProperty(flags, BInteger.make(defaultValue), null);
  }

  /**
   * Same as newProperty(flags, BLong.make(default), null).
   */
  protected static Property newProperty(int flags, long defaultValue)
  {
    return newProperty(flags, BLong.make(defaultValue), null);
  }

  /**
   * Same as newProperty(flags, BFloat.make(default), null).
   */
  protected static Property newProperty(int flags, float defaultValue)
  {
    return newProperty(flags, BFloat.make(defaultValue), null);
  }

  /**
   * Same as newProperty(flags, BDouble.make(default), null).
   */
  protected static Property newProperty(int flags, double defaultValue)
  {
    return newProperty(flags, BDouble.make(defaultValue), null);
  }

  /**
   * Same as newProperty(flags, BString.make(default), null).
   */
  protected static Property newProperty(int flags, String defaultValue)
  {
    return newProperty(flags, BString.make(defaultValue), null);
  }

  static
  {
    copyHintsDefault.defaultOnClone = true;
    copyHintsExact.defaultOnClone = false;
  }

  /**
   * Prefix written before a relation's slot path in the knob listing.
   */
  protected static String IN  = "(In) ";
  protected static String OUT = "(Out) ";

  /**
   * TYPE is the reflective Type for BComplex.
   */
  public static final Type TYPE = Sys.loadType(BComplex.class);

  /**
   * Get the reflective Type.  All subclasses should override
   * this method to return their reflective Type.
   */
  public Type getType() { return TYPE; }

  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    switch(id)
    {
      // Id 1 exposes the slot map; all other ids go to the superclass.
      case 1: return slotMap;
    }
    return super.fw(id, a, b, c, d);
  }

  final ComplexSlotMap getSlotMap() { return slotMap; }

  /**
   * Assigned once in the constructor and used by every slot operation of this class.
   */
  ComplexSlotMap slotMap;

}
