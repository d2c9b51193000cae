package com.tridium.sys.schema;

import com.tridium.dataRecovery.BDataRecoveryComponentEvent;
import com.tridium.dataRecovery.BDataRecoveryComponentRecorder;
import com.tridium.sys.Nre;
import com.tridium.sys.engine.EngineUtil;
import com.tridium.sys.engine.NKnob;
import com.tridium.sys.engine.NRelationKnob;
import com.tridium.sys.transfer.TransferListener;
import com.tridium.util.PasswordUtil;

import java.util.ArrayList;

import javax.baja.category.BCategoryMask;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BNavRoot;
import javax.baja.nav.NavEvent;
import javax.baja.registry.TypeInfo;
import javax.baja.security.AuditEvent;
import javax.baja.security.Auditor;
import javax.baja.security.BIProtected;
import javax.baja.security.BPassword;
import javax.baja.security.BPermissions;
import javax.baja.security.BPermissionsMap;
import javax.baja.security.PermissionException;
import javax.baja.space.BComponentSpace;
import javax.baja.space.TrapCallbacks;
import javax.baja.sync.Transaction;
import javax.baja.sys.Action;
import javax.baja.sys.AlreadyParentedException;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLink;
import javax.baja.sys.BLong;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelation;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.BatchSetException;
import javax.baja.sys.Context;
import javax.baja.sys.CopyHints;
import javax.baja.sys.Flags;
import javax.baja.sys.IPropertyValidator;
import javax.baja.sys.NoSuchSlotException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Topic;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.sys.Validatable;
import javax.baja.user.BUser;
import javax.baja.util.BTypeSpec;

/**
 * Slot storage and mutation for a BComplex instance.
 */
public abstract class ComplexSlotMap
{
////////////////////////////////////////////////////////////////
// constructors, initialization
////////////////////////////////////////////////////////////////

  /**
   * Initialize to the specified type and instance.
   * Default property values in the type are copied and
   * set on the instance.
   */
  public void init(ComplexType type, BComplex instance)
  {
    // Bind the instance first, because the setters called below store into this slot map through
    // it.
    this.instance = instance;
    NSlot[] slots = type.slots;
    for (int i = 0; i < slots.length; i++)
      if (slots[i].isProperty())
      {
        // Every property, frozen or not, starts from a fresh value taken from its type default.
        // skipValidate keeps validators out of construction.
        NProperty p = (NProperty)slots[i];
        // typeAccess codes: 0 boolean, 2 int, 3 long, 4 float, 5 double, 6 String, 7 object
        switch(p.typeAccess)
        {
          case 0:
            instance.setBoolean(p, ((BBoolean)p.value).getBoolean(), Context.skipValidate);
            break;
          case 2:
            instance.setInt(p, ((BInteger)p.value).getInt(), Context.skipValidate);
            break;
          case 3:
            instance.setLong(p, ((BLong)p.value).getLong(), Context.skipValidate);
            break;
          case 4:
            instance.setFloat(p, ((BFloat)p.value).getFloat(), Context.skipValidate);
            break;
          case 5:
            instance.setDouble(p, ((BDouble)p.value).getDouble(), Context.skipValidate);
            break;
          case 6:
            instance.setString(p, ((BString)p.value).getString(), Context.skipValidate);
            break;
          case 7:
            // Object defaults get a deep copy, so instances never share or parent the single
            // default value held by the type.
            instance.set(p, p.value.newCopy(true), Context.skipValidate);
            break;
          // Any typeAccess code other than the ones handled above is treated as a corrupt type.
          default:
            throw new IllegalStateException();
        }
      }
  }

  /**
   * Get instance.
   */
  public final BComplex getInstance()
  {
    return instance;
  }

  /**
   * Get type.
   */
  public final ComplexType getType()
  {
    // The type always comes from the bound instance, so this is only valid after init.
    return (ComplexType)instance.getType();
  }

  /**
   * Get name.
   */
  public String getName()
  {
    // A slot map that is not mounted in a parent has no name and returns null.
    if (propertyInParent == null) return null;
    return propertyInParent.getName();
  }

  /**
   * Get display name.
   */
  public String getDisplayName(Context cx)
  {
    if (propertyInParent == null) return null;
    return parent.instance.getDisplayName(propertyInParent, cx);
  }
  
  /**
   * Compare the flags and property values of this slot map with
   * another one slot by slot, using the slots of this map's type.
   */
  public boolean equivalent(ComplexSlotMap o)
  {
    // Only this map's type slots are walked, with the same index on both sides. The other map must
    // have at least as many slots laid out the same way, or an index may fail or compare unlike
    // slots.
    NSlot[] slots = getType().slots;
    for(int i=0; i<slots.length; i++)
    {
      NSlot slot = slots[i];
      // Flags must match first; actions and topics are compared by flags alone.
      if (getFlags(slot) != o.getFlags(slot)) return false;
      if (!slot.isProperty()) continue;
      switch(((NProperty)slot).typeAccess)
      {
        case 0:
          if (gb(i) != o.gb(i)) return false;
          break;
        case 2:
          if (gi(i) != o.gi(i)) return false;
          break;
        case 3:
          if (gj(i) != o.gj(i)) return false;
          break;
        case 4:
          // Floats and doubles go through BFloat.equals and BDouble.equals rather than ==, so the
          // comparison follows those helpers' rules for NaN and signed zero.
          if (!BFloat.equals(gf(i), o.gf(i))) return false;
          break;
        case 5:
          if (!BDouble.equals(gd(i), o.gd(i))) return false;
          break;
        case 6:
          if (!gs(i).equals(o.gs(i))) return false;
          break;
        case 7:
          // Object values are compared deeply through equivalent, not by identity.
          if (!g(i).equivalent(o.g(i))) return false;
          break;
        default:
          throw new IllegalStateException();
      }
    }
    return true;
  }

////////////////////////////////////////////////////////////////
// Copy
////////////////////////////////////////////////////////////////

  /**
   * Make the appropriate copy of the specified object.
   */
  public static BValue newCopy(BValue v, CopyHints h, int flags)
  {
    // Complex values are copied through their own slot map, so hints and flags reach every nested
    // level. Ords are swizzled only when the hints ask for it. All other values use their own
    // newCopy.
    if (v instanceof BComplex) return ((ComplexSlotMap)v.fw(1, null, null, null, null)).newCopy(h, flags);
    if (h.swizzleHandles && v instanceof BOrd) return ComponentSlotMap.swizzle((BOrd)v, flags);
    return v.newCopy(h);
  }

  /**
   * Implementation of BComplex.newCopy()
   */
  public BComplex newCopy(CopyHints h, int flags)
  {
    try
    {
      // create target complex
      BComplex c = newBComplexInstance();

      // copy each property of the type using the frozen accessors
      Context cx = Context.copying;
      // These two choices depend only on the hints, so they are computed once rather than for each
      // property.
      boolean defaultOnClone = h.defaultOnClone;
      // A user counts as present if the copy context carries a BUser or a "username" facet. This
      // matches the user test in setRequiresValidation.
      boolean hasUser = (h.cx != null && (h.cx.getUser() != null || (h.cx.getFacets() != null && h.cx.getFacets().gets("username", null) != null)));
      NProperty[] props = getType().properties;
      for (int i=0; i<props.length; i++)
      {
        NProperty p = props[i];

        // don't include defaultOnClone
        if (defaultOnClone && Flags.isDefaultOnClone(instance, p))
           continue;

        //do not copy passwords if there is a user in our facets
        if (hasUser && p.getType().equals(BPassword.TYPE))
          continue;

        switch (p.typeAccess)
        {
          case 0: c.setBoolean(p, gb(p.index), cx); break;
          case 2: c.setInt(p, gi(p.index), cx); break;
          case 3: c.setLong(p, gj(p.index), cx); break;
          case 4: c.setFloat(p, gf(p.index), cx); break;
          case 5: c.setDouble(p, gd(p.index), cx); break;
          case 6: c.setString(p, gs(p.index), cx); break;
          case 7:
          {
            BValue v = g(p.index);
            // When the hints carry a context, a child component is copied only if that context has
            // operator read on it; otherwise the slot keeps its default. Without a context, every
            // child is copied.
            if ((v.isComponent()) && (h.cx != null) )
            {
              if (((BComponent)v).getPermissions(h.cx).hasOperatorRead())
                c.set(p, newCopy(v, h, flags), cx);
            }
             else
              c.set(p, newCopy(v, h, flags), cx);
            break;
          }
          default:
            throw new IllegalStateException();
        }
      }
      return c;
    }
    catch (NoSuchMethodError e)
    {
      // newBComplexInstance signals a missing no-arg constructor with NoSuchMethodError; it is
      // rethrown here as an unsupported copy.
      throw new UnsupportedOperationException("Default constructor not available for " + this);
    }
  }

  /**
   * Copy from another ComplexSlotMap.
   */
  public void copyFrom(ComplexSlotMap that, Context cx)
  {
    // Properties are matched by position, so both types must declare the same leading properties
    // in the same order.
    BComplex thisBComplex = this.instance;
    NProperty[] thisProperties = this.getType().properties;
    NProperty[] thatProperties = that.getType().properties;
    //limit to the shorter property list if the classes differ
    NProperty[] properties = thisProperties;
    // When the classes differ and that side has fewer properties, only the shared prefix is
    // copied. For example, with 5 properties here and 3 there, indexes 0 to 2 are copied. If that
    // side is longer, its extra properties are ignored.
    if(this.getClass() != that.getClass() && thatProperties.length < thisProperties.length)
    {
      properties = thatProperties;
    }
    for(int i=0; i<properties.length; i++)
    {
      NProperty thisProp = thisProperties[i];
      NProperty thatProp = thatProperties[i];
      // Matching by index is only meaningful when each pair comes from the same declaring type;
      // any mismatch aborts, and properties copied before it stay set.
      if(thisProp.declaringType != thatProp.declaringType)
      {
        throw new IllegalStateException("Unlike declaring types for property "
             + thisProp.declaringType + " != " + thatProp.declaringType);
      }
      switch(thisProp.typeAccess)
      {
        case 0:
          thisBComplex.setBoolean(thisProp, that.gb(thatProp.index), cx);
          break;
        case 2:
        {
          int val = that.gi(thatProp.index);
          thisBComplex.setInt(thisProp, val, cx);
          break;
        }
        case 3:
          thisBComplex.setLong(thisProp, that.gj(thatProp.index), cx);
          break;
        case 4:
          thisBComplex.setFloat(thisProp, that.gf(thatProp.index), cx);
          break;
        case 5:
          thisBComplex.setDouble(thisProp, that.gd(thatProp.index), cx);
          break;
        case 6:
          thisBComplex.setString(thisProp, that.gs(thatProp.index), cx);
          break;
        case 7:
          BValue thisValue = g(thisProp.index);
          BValue thatValue = that.g(thatProp.index);
          // Non-simple values of the same class are updated in place, which keeps the existing
          // child and its parenting. Any other pair replaces the child with a copy.
          if (thisValue.getClass()  == thatValue.getClass() && !thisValue.isSimple())
          {
            //both values are complexes of the same type...copy the values in
            //thatValue into thisValue
            BComplex valueThis = (BComplex)thisValue;
            BComplex valueThat = (BComplex)thatValue;
            valueThis.copyFrom(valueThat, cx);
          }
          else
          {
            //otherwise...just set the value of thisComplex's property with a copy
            //of the property thatComplex's property
            thisBComplex.set(thisProp, thatValue.newCopy(), cx);
          }
          break;
        default:
          throw new IllegalStateException();
      }
    }
  }

////////////////////////////////////////////////////////////////
// Scanning
////////////////////////////////////////////////////////////////

  public void loadSlots()
  {
  }

  public int getSlotCount()
  {
    return getType().slots.length;
  }

  public Slot getSlot(String name)
  {
    return getType().byName.get(name);
  }

  public Slot[] getSlotsArray()
  {
    NSlot[] slots = getType().slots;
    Slot[] array = new Slot[slots.length];
    // Callers get a new array each time, so they cannot change the type's shared slot table.
    System.arraycopy(slots, 0, array, 0, array.length);
    return array;
  }

  public int getPropertyCount()
  {
    return getType().properties.length;
  }

  public Property[] getPropertiesArray()
  {
    NProperty[] props = getType().properties;
    Property[] array = new Property[props.length];
    System.arraycopy(props, 0, array, 0, array.length);
    return array;
  }

  public Property[] getFrozenPropertiesArray()
  {
    return getPropertiesArray();
  }

  public Property[] getDynamicPropertiesArray()
  {
    // This base slot map has only frozen type properties, never dynamic ones.
    return new Property[0];
  }

  public Action[] getActionsArray()
  {
    NAction[] actions = getType().actions;
    Action[] array = new Action[actions.length];
    System.arraycopy(actions, 0, array, 0, array.length);
    return array;
  }

  public Topic[] getTopicsArray()
  {
    NTopic[] topics = getType().topics;
    Topic[] array = new Topic[topics.length];
    System.arraycopy(topics, 0, array, 0, array.length);
    return array;
  }

  public SlotCursor<Slot> getSlots()
  {
    return new SlotsCursor(instance, getType().slots, null);
  }

  public SlotCursor<Property> getProperties()
  {
    return new PropertyCursor(instance, getType().properties, null);
  }

  public SlotCursor<Action> getActions()
  {
    return new ActionCursor(instance, getType().actions, null);
  }

  public SlotCursor<Topic> getTopics()
  {
    return new TopicCursor(instance, getType().topics, null);
  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * Get a property by name.
   */
  public final BValue get(String name)
  {
    Property p = (Property)getSlot(name);
    if (p == null) return null;
    return get(p);
  }

  /**
   * Get a property by handle.
   */
  public final BValue get(Property p)
  {
    try
    {
      NProperty np = (NProperty)p;
      // A subclass override always wins over the stored value.
      BValue override = getOverride(np);
      if (override != null) return override;
      BValue v;
      // Frozen properties are read from this instance's fields by index. Other properties use the
      // value held on the NProperty itself.
      if (np.isFrozen)
      {
        v = g(np.index);
      }
      else
      {
        v = np.value;
      }
      return v;
    }
    catch (UnhandledSlotException e)
    {
      // A frozen accessor that does not handle the index throws UnhandledSlotException, which is
      // reported to callers as a missing slot on this type.
      throw new NoSuchSlotException(getType(), p);
    }
  }

  /**
   * Get a boolean property.
   */
  public final boolean getBoolean(Property p)
  {
    try
    {
      NProperty np = (NProperty)p;
      BValue override = getOverride(np);
      if (override != null) return ((BBoolean)override).getBoolean();
      if (np.isFrozen) return gb(np.index);
      else return ((BBoolean)np.value).getBoolean();
    }
    catch (UnhandledSlotException e)
    {
      throw new NoSuchSlotException(getType(), p);
    }
  }

  /**
   * Get an int property.
   */
  public final int getInt(Property p)
  {
    try
    {
      NProperty np = (NProperty)p;
      BValue override = getOverride(np);
      if (override != null) return ((BInteger)override).getInt();
      if (np.isFrozen) return gi(np.index);
      else return ((BInteger)np.value).getInt();
    }
    catch (UnhandledSlotException e)
    {
      throw new NoSuchSlotException(getType(), p);
    }
  }

  /**
   * Get a long property.
   */
  public final long getLong(Property p)
  {
    try
    {
      NProperty np = (NProperty)p;
      BValue override = getOverride(np);
      if (override != null) return ((BLong)override).getLong();
      if (np.isFrozen) return gj(np.index);
      else return ((BLong)np.value).getLong();
    }
    catch (UnhandledSlotException e)
    {
      throw new NoSuchSlotException(getType(), p);
    }
  }

  /**
   * Get a float property.
   */
  public final float getFloat(Property p)
  {
    try
    {
      NProperty np = (NProperty)p;
      BValue override = getOverride(np);
      if (override != null) return ((BFloat)override).getFloat();
      if (np.isFrozen) return gf(np.index);
      else return ((BFloat)np.value).getFloat();
    }
    catch (UnhandledSlotException e)
    {
      throw new NoSuchSlotException(getType(), p);
    }
  }

  /**
   * Get a double property.
   */
  public final double getDouble(Property p)
  {
    try
    {
      NProperty np = (NProperty)p;
      BValue override = getOverride(np);
      if (override != null) return ((BDouble)override).getDouble();
      if (np.isFrozen) return gd(np.index);
      else return ((BDouble)np.value).getDouble();
    }
    catch (UnhandledSlotException e)
    {
      throw new NoSuchSlotException(getType(), p);
    }
  }

  /**
   * Get a String property.
   */
  public final String getString(Property p)
  {
    try
    {
      NProperty np = (NProperty)p;
      BValue override = getOverride(np);
      // A String override is read through toString, not cast to BString, so any value type can
      // override here.
      if (override != null) return override.toString();
      if (np.isFrozen) return gs(np.index);
      else return ((BString)np.value).getString();
    }
    catch (UnhandledSlotException e)
    {
      throw new NoSuchSlotException(getType(), p);
    }
  }

  /**
   * Hook for subclasses to override the value of a property.
   * By default this method returns null.
   */
  BValue getOverride(Property p) { return null; }

////////////////////////////////////////////////////////////////
// Mutate
////////////////////////////////////////////////////////////////

  /**
   * Set a batch of property/value mappings.
   */
  public final void set(Property[] props, BValue[] values, Context cx)
  {
    // Properties and values are paired by index, so unequal lengths are rejected before anything
    // is set.
    if (props.length != values.length)
      throw new IllegalArgumentException("Cannot call batch set() with property and value arrays of different lengths");

    // each set validates on its own unless the batch was validated here
    // or no validation is required
    boolean needs_validation = true;
    // A validator for the whole batch is run once up front, and each single set then skips its own
    // validation. Without a batch validator, each set validates itself.
    if (setRequiresValidation(cx))
    {
      IPropertyValidator validator = instance.getPropertyValidator(props, cx);
      if (validator != null)
      {
        needs_validation = false;
        Validatable vData = new Validatable(instance, props, values);
        validator.validateSet(vData, cx);
      }
    }
    else
    {
      needs_validation = false;
    }

    // fix the context if using a space
    boolean trans = cx instanceof Transaction;
    Transaction tx = null;
    TrapCallbacks space = getSpaceTrap();
    // With a trapping space, the whole batch is collected in one transaction and committed once,
    // unless the caller is committing or already supplied a transaction.
    if (space != null && space.isTrapEnabled())
    {
      if (space.trapSets())
      {
        if (cx != Context.commit && !trans)
        {
          tx = getSpace().newTransaction(cx);
          cx = tx;
        }
      }
    }

    // These lists are created lazily. While okProps is null, every entry so far has succeeded, so
    // the event can use the caller's array without building a copy.
    ArrayList okProps = null;
    ArrayList failProps = null;
    ArrayList failVals = null;
    ArrayList failCauses = null;
    for (int i=0; i<props.length; i++)
    {
      Property p = props[i];
      BValue v = values[i];
      // Pairs with a null property or null value are skipped silently; they are left out of the
      // modified event and are not reported as failures.
      if (p == null || v == null)
      {
        if (okProps == null)
        {
          // Copy the entries before i, which all succeeded, so the list of successes stays
          // complete from here on.
          okProps = new ArrayList(props.length - 1);
          for (int k = 0; k < i; k++)
            okProps.add(props[k]);
        }
        continue;
      }
      try
      {
        // Each failure is caught and recorded so the rest of the batch still runs. Earlier
        // successes are not undone.
        setPropValue((NProperty)p, v, cx, needs_validation);
        if (okProps != null)
          okProps.add(p);
      }
      catch (Throwable t)
      {
        if (okProps == null)
        {
          okProps = new ArrayList(props.length - 1);
          for (int k = 0; k < i; k++)
            okProps.add(props[k]);
        }
        if (failProps == null)
        {
          // At most the remaining props.length - i entries can still fail, which sizes these
          // lists.
          int sz = props.length - i;
          failProps = new ArrayList(sz);
          failVals = new ArrayList(sz);
          failCauses = new ArrayList(sz);
        }
        failProps.add(p);
        failVals.add(v);
        failCauses.add(t);
      }
    }

    // commit the transaction if we are using one
    if (tx != null)
    {
      // The commit runs before the batch event, so listeners see the committed state.
      try { tx.commit(); }
      catch(Exception e) { throw new RuntimeException(e); }
    }

    // if we are not within a transaction, then fire
    // the batch modified event for any sets that succeeded
    if (!trans)
    {
      if (okProps != null)
        batchModified((Property[])okProps.toArray(new Property[okProps.size()]), cx);
      else
        batchModified(props, cx);
    }

    // throw exception for sets that failed
    if (failProps != null)
      throw new BatchSetException(
        instance,
        (Property[])failProps.toArray(new Property[failProps.size()]),
        (BValue[])failVals.toArray(new BValue[failVals.size()]),
        (Throwable[])failCauses.toArray(new Throwable[failCauses.size()]));
  }

  /**
   * Set a specific property.
   */
  private void setPropValue(NProperty np, BValue v, Context cx, boolean needs_validation)
  {
    // Frozen primitive properties go through the typed setters so their no-op checks and storage
    // by index are used. Everything else uses the object set below.
    if (np.isFrozen())
    {
      switch(np.typeAccess) {
        case 0: setBoolean(np, ((BBoolean)v).getBoolean(), cx, needs_validation); break;
        case 2: setInt(np, ((BInteger)v).getInt(), cx, needs_validation); break;
        case 3: setLong(np, ((BLong)v).getLong(), cx, needs_validation); break;
        case 4: setFloat(np, ((BFloat)v).getFloat(), cx, needs_validation); break;
        case 5: setDouble(np, ((BDouble)v).getDouble(), cx, needs_validation); break;
        case 6: setString(np, ((BString)v).getString(), cx, needs_validation); break;
        case 7:
          // Object sets need the old value and both slot maps so the old child can be unparented
          // and the new one parented. A null old value has no slot map.
          BValue oldVal = get(np);
          set(np, oldVal, oldVal == null ? null : (ComplexSlotMap)oldVal.fw(1, null, null, null, null), v, (ComplexSlotMap)v.fw(1, null, null, null, null), cx, needs_validation);
          break;
        default: throw new IllegalStateException();
      }
    }
    else
    {
      BValue oldVal = get(np);
      set(np, oldVal, oldVal == null ? null : (ComplexSlotMap)oldVal.fw(1, null, null, null, null), v, (ComplexSlotMap)v.fw(1, null, null, null, null), cx, needs_validation);
    }
  }

  /**
   * Implementing object property set.
   */
  public final void set(Property p, BValue oldVal, ComplexSlotMap oldMap,
                        BValue newVal, ComplexSlotMap newMap, Context cx)
  {
    set(p, oldVal, oldMap, newVal, newMap, cx, true);
  }

  /**
   * Implementing object property set.
   */
  private void set(Property p, BValue oldVal, ComplexSlotMap oldMap,
                        BValue newVal, ComplexSlotMap newMap, Context cx, boolean needs_validation)
  {
    NProperty np = null;
    try
    {
      np = (NProperty)p;

      // convert password to its acceptable form if necessary
      if (newVal.getType().equals(BPassword.TYPE))
      {
        BPassword oldPw = (oldVal == null || !oldVal.getType().equals(BPassword.TYPE) ? BPassword.DEFAULT : (BPassword)oldVal);
        newVal = PasswordUtil.toAcceptableForm((BPassword)newVal, oldPw);
      }

      // check noop
      if (oldVal == newVal || (oldVal != null && oldVal.isSimple() && oldVal.equals(newVal)))
      {
        if (newVal.isComponent())
        {
          ComponentSlotMap thisMap = (ComponentSlotMap)this;
          ComponentSlotMap newCompMap = (ComponentSlotMap)newMap;
          if (thisMap.getSpace() != newCompMap.getSpace())
          {
            newCompMap.mount(thisMap.getSpace(), cx, null);
            return;
          }
        }
        return;
      }

      // if we are under a transaction, then we cannot
      // set the property, but rather must add it to the
      // transaction
      if (cx instanceof Transaction)
      {
        setTransaction(np, newVal, (Transaction)cx);
        return;
      }

      // if we are using a component space, then we must
      // set the property in the space and spin-validate
      // on the component in the space; the space set() will
      // then recursively call here under commit()
      TrapCallbacks space = getSpaceTrap();
      if (space != null && space.isTrapEnabled())
      {
        if (space.trapSets())
        {
          // Validation and the space set happen first. When setSpace returns false the local
          // change is dropped; when it returns true the set continues here.
          if (cx != Context.commit)
          {
            if (needs_validation)
              validate(np, newVal, cx);
            if (!setSpace(space, np, newVal, cx))
              return;
          }
        }
      }

      // get permissions
      BUser user = null;
      ComponentBase base = null;
      String oldActivityMsg = null;
      boolean castedAsLink = this.instance instanceof BLink;
      boolean castedAsRelation = !castedAsLink && this.instance instanceof BRelation;
      // Checks apply only when the context carries a user. Without a user no write check is done
      // at all.
      if (cx != null && cx.getUser() != null)
      {
        user = cx.getUser();
        base = getComponentBase(np, cx);
        if (base != null)
        {
          // Write permission is checked on the top property of the owning component, since nested
          // struct properties have no permissions of their own.
          user.checkWrite(base.component, base.propertyPath[0]);
          if (oldVal instanceof BIProtected)
          {
            // Replacing a protected value also needs write on the old value itself: operator write
            // for operator slots, admin write otherwise.
            BPermissions perm = (Flags.isOperator(instance, np) ? BPermissions.operatorWrite : BPermissions.adminWrite);
            user.check((BIProtected)oldVal,perm);
          }
          // The old text is taken before the change so the audit can show old and new.
          oldActivityMsg = toAuditString(base, oldVal, cx);
        }

        if (!user.getPermissions().isSuperUser())
        {
          // make sure we have permission to set; if the target
          // of the property is a BPermissionsMap then we have
          // to check whether we are trying to escalate permissions
          if (p.getType().is(BPermissionsMap.TYPE))
          {
            BPermissionsMap newPermissions = (BPermissionsMap)newVal;
            BPermissionsMap oldPermissions = (BPermissionsMap)oldVal;
            checkEscalation(user, oldPermissions, newPermissions);
          }
        }
        if (castedAsLink)
        {
          BLink link = (BLink)this.instance;
          BComplex linkParent = link.getParent();
          if (linkParent instanceof BComponent)
          {
            BComponent parentComp = (BComponent)linkParent;
            if (parentComp.isRunning())
            {
              // When a link on a running component is retargeted, the user must be able to read
              // the new source slot, or write it if the source is a BUser, and write the target
              // slot.
              if (p.equals(BLink.sourceOrd))
              {
                BComponent comp = (BComponent)((BOrd)newVal).get(parentComp);
                if (comp instanceof BUser)
                  user.checkWrite(comp, comp.getSlot(link.getSourceSlotName()));
                else
                  user.checkRead(comp, comp.getSlot(link.getSourceSlotName()));
              }
              else if (p.equals(BLink.sourceSlotName))
              {
                BComponent comp = (BComponent)link.getSourceOrd().get(parentComp);
                if (comp instanceof BUser)
                  user.checkWrite(comp, comp.getSlot(newVal.toString(null)));
                else
                  user.checkRead(comp, comp.getSlot(newVal.toString(null)));
              }
              else if (p.equals(BLink.targetSlotName))
                user.checkWrite(parentComp, parentComp.getSlot(newVal.toString(null)));
            }
          }
        }
      }

      // spin-validate, then set it
      if (needs_validation)
        validate(np, newVal, cx);

      boolean recorderNeedsLaterReplacing = false;
      BDataRecoveryComponentRecorder recorder = findRecoveryData(0, np, cx);
      BDataRecoveryComponentEvent event = null;
      if (recorder != null)
      {
        // Non-component complexes cannot build the change event here; recording is left to
        // modified, which builds the ord path up to the nearest component.
        if (instance.isComponent())
          event = BDataRecoveryComponentEvent.makeChangeEvent(instance.asComponent(), np, newVal);
        else
          recorderNeedsLaterReplacing = true;
      }

      boolean structureChanged = false;
      synchronized(instance)
      {
        try
        {
          // The store and parenting happen under the instance lock, so readers never see a new
          // value that is only half parented.
          if (np.isFrozen) s(np.index, newVal);
          else np.value = newVal;
          if (!newVal.isSimple())
          {
            // parent throws AlreadyParentedException when the new child already has a parent,
            // which rolls back the store.
            parent(np, newMap, cx, null, recorder, event);
            if (newVal.isComponent())
              structureChanged = true;
          }
          else if (event != null)
          {
            recorder.record(event, cx);
          }

          if ((oldVal != null) && (!oldVal.isSimple()))
          {
            // The old child is detached only after the new one is attached.
            unparent(np, oldMap, cx);
            if (oldVal.isComponent())
              structureChanged = true;
          }
        }
        catch (RuntimeException re)
        {
          // back out the change
          if (np.isFrozen)
          {
            s(np.index, oldVal);
          }
          else
          {
            np.value = oldVal;
          }
          throw re;
        }
      }

      // fire modified
      if (recorderNeedsLaterReplacing)
        modified(np, cx, recorder);
      else
        modified(np, cx, null);

      // Links and relations on a running component are reactivated so the engine picks up the new
      // endpoints.
      if (castedAsLink)
      {
        BLink link = (BLink)this.instance;
        BComplex linkParent = link.getParent();
        if ((linkParent instanceof BComponent) && ((BComponent)linkParent).isRunning())
        {
          EngineUtil.deactivate(link);
          EngineUtil.activate(link);
        }
      }
      if (castedAsRelation)
      {
        BRelation relation = (BRelation)this.instance;
        BComplex relationParent = relation.getParent();
        if ((relationParent instanceof BComponent) && ((BComponent)relationParent).isRunning())
        {
          EngineUtil.deactivate(relation);
          EngineUtil.activate(relation);
        }
      }

      // fire nav event if structure has changed
      if (structureChanged)
      {
        BComponent c = this.instance.asComponent();
        BOrd c_ord = c.getNavOrd();
        String propertyName = np.getName();
        if (c_ord != null)
        {
          BNavRoot navRoot = BNavRoot.INSTANCE;
          navRoot.fireNavEvent(NavEvent.makeReplaced(c, propertyName, null));
        }
      }

      // send activity event
      if (oldActivityMsg != null)
      {
        String newActivityMsg = toAuditString(base, newVal, cx);
        audit(base, user, "Changed", oldActivityMsg, newActivityMsg);
      }
    }
    catch (UnhandledSlotException e)
    {
      throw new NoSuchSlotException(getType(), p);
    }
  }

  private final void checkEscalation(BUser user, BPermissionsMap oldMap, BPermissionsMap newMap)
  {
    // always require super user to grant super user
    if (newMap.isSuperUser() && !oldMap.isSuperUser())
      throw new PermissionException("SuperUser required");

    // for each category, ensure that the current user
    // holds every permission bit being changed
    for(int i=1; i<=newMap.size(); ++i)
    {
      // XOR gives every bit that is being added or removed. For example, old 0b0101 and new 0b0110
      // give diff 0b0011. If the user holds only 0b0001, the bit 0b0010 is left over and the
      // change is refused.
      int diff = oldMap.getPermissions(i).getMask() ^ newMap.getPermissions(i).getMask();
      if ((diff & ~user.getPermissions().getPermissions(i).getMask()) != 0)
        throw new PermissionException(user.getPermissions().getPermissions(i) + " < " + newMap.getPermissions(i));
    }
  }

  /**
   * Set a boolean property with synchronization.
   */
  public final void setBoolean(Property p, boolean val, Context cx)
  {
    setBoolean(p, val, cx, true);
  }

  /**
   * Set a boolean property with synchronization.
   */
  private void setBoolean(Property p, boolean val, Context cx, boolean needs_validation)
  {
    try
    {
      NProperty np = (NProperty)p;
      boolean old;
      if (np.isFrozen)
      {
        old = gb(np.index);
      }
      else
      {
        old = getBoolean(np);
      }
      // An equal value is a no-op: no transaction, event or audit.
      if (old == val) return;

      // if we are under a transaction, then we cannot
      // set the property, but rather must add it to the
      // transaction
      if (cx instanceof Transaction)
      {
        setTransaction(np, BBoolean.make(val), (Transaction)cx);
        return;
      }

      // if we are using a component space, then we must
      // set the property in the space and spin-validate
      // on the component in the space; the space set() will
      // then recursively call here under commit()
      TrapCallbacks space = getSpaceTrap();
      if (space != null && space.isTrapEnabled())
      {
        if (space.trapSets())
        {
          if (cx != Context.commit)
          {
            BBoolean newVal = BBoolean.make(val);
            if (needs_validation)
              validate(np, newVal, cx);
            if (!setSpace(space, np, newVal, cx))
              return;
          }
        }
      }

      // get permissions
      BUser user = null;
      ComponentBase base = null;
      String oldActivityMsg = null;
      if (cx != null && cx.getUser() != null)
      {
        user = cx.getUser();
        base = getComponentBase(np, cx);
        if (base != null)
        {
          user.checkWrite(base.component, base.propertyPath[0]);
          // The audit text uses the old primitive value boxed, because the slot still holds it at
          // this point.
          oldActivityMsg = toAuditString(base, BBoolean.make(old), cx);
        }
      }

      // spin-validate, then set it
      if (needs_validation && setRequiresValidation(cx))
      {
        IPropertyValidator validator = instance.getPropertyValidator(np, cx);
        if (validator != null)
        {
          BBoolean newVal = BBoolean.make(val);
          validator.validateSet(instance, np, newVal, cx);
        }
      }

      // A component instance records the change right away. Nested structs defer recording to
      // modified so the ord path can be built.
      BDataRecoveryComponentRecorder recorder = findRecoveryData(0, np, cx);
      boolean recorderNeedsLaterReplacing = false;
      if (recorder != null)
      {
        if (instance.isComponent())
        {
          BDataRecoveryComponentEvent event = BDataRecoveryComponentEvent.makeChangeEvent(instance.asComponent(), np, BBoolean.make(val));
          recorder.record(event, cx);
        }
        else
        {
          recorderNeedsLaterReplacing = true;
        }
      }

      synchronized(instance)
      {
        if (np.isFrozen)
          sb(np.index, val);
        else
          np.value = BBoolean.make(val);
      }

      // fire modified
      if (recorderNeedsLaterReplacing)
        modified(np, cx, recorder);
      else
        modified(np, cx, null);

      // send activity event
      if (oldActivityMsg != null)
      {
        String newActivityMsg = toAuditString(base, BBoolean.make(val), cx);
        audit(base, user, "Changed", oldActivityMsg, newActivityMsg);
      }
    }
    catch (UnhandledSlotException e)
    {
      throw new NoSuchSlotException(getType(), p);
    }
  }

  /**
   * Set an int property with synchronization.
   */
  public final void setInt(Property p, int val, Context cx)
  {
    setInt(p, val, cx, true);
  }

  /**
   * Set an int property with synchronization.
   */
  private void setInt(Property p, int val, Context cx, boolean needs_validation)
  {
    try
    {
      NProperty np = (NProperty)p;
      int old;
      if (np.isFrozen)
      {
        old = gi(np.index);
      }
      else
      {
        old = getInt(np);
      }
      if (old == val) return;

      // if we are under a transaction, then we cannot
      // set the property, but rather must add it to the
      // transaction
      if (cx instanceof Transaction)
      {
        setTransaction(np, BInteger.make(val), (Transaction)cx);
        return;
      }

      // if we are using a component space, then we must
      // set the property in the space and spin-validate
      // on the component in the space; the space set() will
      // then recursively call here under commit()
      TrapCallbacks space = getSpaceTrap();
      if (space != null && space.isTrapEnabled())
      {
        if (space.trapSets())
        {
          if (cx != Context.commit)
          {
            BInteger newVal = BInteger.make(val);
            if (needs_validation)
              validate(np, newVal, cx);
            if (!setSpace(space, np, newVal, cx))
              return;
          }
        }
      }

      // get permissions
      BUser user = null;
      ComponentBase base = null;
      String oldActivityMsg = null;
      if (cx != null && cx.getUser() != null)
      {
        user = cx.getUser();
        base = getComponentBase(np, cx);
        if (base != null)
        {
          user.checkWrite(base.component, base.propertyPath[0]);
          oldActivityMsg = toAuditString(base, BInteger.make(old), cx);
        }
      }

      // spin-validate, then set it
      if (needs_validation && setRequiresValidation(cx))
      {
        IPropertyValidator validator = instance.getPropertyValidator(np, cx);
        if (validator != null)
        {
          BInteger newVal = BInteger.make(val);
          validator.validateSet(instance, np, newVal, cx);
        }
      }

      BDataRecoveryComponentRecorder recorder = findRecoveryData(0, np, cx);
      boolean recorderNeedsLaterReplacing = false;
      if (recorder != null)
      {
        if (instance.isComponent())
        {
          BDataRecoveryComponentEvent event = BDataRecoveryComponentEvent.makeChangeEvent(instance.asComponent(), np, BInteger.make(val));
          recorder.record(event, cx);
        }
        else
        {
          recorderNeedsLaterReplacing = true;
        }
      }

      synchronized(instance)
      {
        if (np.isFrozen)
          si(np.index, val);
        else
          np.value = BInteger.make(val);
      }

      // fire modified
      if (recorderNeedsLaterReplacing)
        modified(np, cx, recorder);
      else
        modified(np, cx, null);

      // send activity event
      if (oldActivityMsg != null)
      {
        String newActivityMsg = toAuditString(base, BInteger.make(val), cx);
        audit(base, user, "Changed", oldActivityMsg, newActivityMsg);
      }
    }
    catch (UnhandledSlotException e)
    {
      throw new NoSuchSlotException(getType(), p);
    }
  }

  /**
   * Set a long property with synchronization.
   */
  public final void setLong(Property p, long val, Context cx)
  {
    setLong(p, val, cx, true);
  }

  /**
   * Set a long property with synchronization.
   */
  private void setLong(Property p, long val, Context cx, boolean needs_validation)
  {
    try
    {
      NProperty np = (NProperty)p;
      long old;
      if (np.isFrozen)
      {
        old = gj(np.index);
      }
      else
      {
        old = getLong(np);
      }
      if (old == val) return;

      // if we are under a transaction, then we cannot
      // set the property, but rather must add it to the
      // transaction
      if (cx instanceof Transaction)
      {
        setTransaction(np, BLong.make(val), (Transaction)cx);
        return;
      }

      // if we are using a component space, then we must
      // set the property in the space and spin-validate
      // on the component in the space; the space set() will
      // then recursively call here under commit()
      TrapCallbacks space = getSpaceTrap();
      if (space != null && space.isTrapEnabled())
      {
        if (space.trapSets())
        {
          if (cx != Context.commit)
          {
            BLong newVal = BLong.make(val);
            if (needs_validation)
              validate(np, newVal, cx);
            if (!setSpace(space, np, newVal, cx))
              return;
          }
        }
      }

      // get permissions
      BUser user = null;
      ComponentBase base = null;
      String oldActivityMsg = null;
      if (cx != null && cx.getUser() != null)
      {
        user = cx.getUser();
        base = getComponentBase(np, cx);
        if (base != null)
        {
          user.checkWrite(base.component, base.propertyPath[0]);
          oldActivityMsg = toAuditString(base, BLong.make(old), cx);
        }
      }

      // spin-validate, then set it
      if (needs_validation && setRequiresValidation(cx))
      {
        IPropertyValidator validator = instance.getPropertyValidator(np, cx);
        if (validator != null)
        {
          BLong newVal = BLong.make(val);
          validator.validateSet(instance, np, newVal, cx);
        }
      }

      BDataRecoveryComponentRecorder recorder = findRecoveryData(0, np, cx);
      boolean recorderNeedsLaterReplacing = false;
      if (recorder != null)
      {
        if (instance.isComponent())
        {
          BDataRecoveryComponentEvent event = BDataRecoveryComponentEvent.makeChangeEvent(instance.asComponent(), np, BLong.make(val));
          recorder.record(event, cx);
        }
        else
        {
          recorderNeedsLaterReplacing = true;
        }
      }

      synchronized(instance)
      {
        if (np.isFrozen)
          sj(np.index, val);
        else
          np.value = BLong.make(val);
      }

      // fire modified
      if (recorderNeedsLaterReplacing)
        modified(np, cx, recorder);
      else
        modified(np, cx, null);

      // send activity event
      if (oldActivityMsg != null)
      {
        String newActivityMsg = toAuditString(base, BLong.make(val), cx);
        audit(base, user, "Changed", oldActivityMsg, newActivityMsg);
      }
    }
    catch (UnhandledSlotException e)
    {
      throw new NoSuchSlotException(getType(), p);
    }
  }

  /**
   * Set a float property with synchronization.
   */
  public final void setFloat(Property p, float val, Context cx)
  {
    setFloat(p, val, cx, true);
  }

  /**
   * Set a float property with synchronization.
   */
  private void setFloat(Property p, float val, Context cx, boolean needs_validation)
  {
    try
    {
      NProperty np = (NProperty)p;
      float old;
      if (np.isFrozen)
      {
        old = gf(np.index);
      }
      else
      {
        old = getFloat(np);
      }
      // BFloat.equals is used, not ==, so equality follows that helper, including for NaN.
      if (BFloat.equals(old, val))  return;

      // if we are under a transaction, then we cannot
      // set the property, but rather must add it to the
      // transaction
      if (cx instanceof Transaction)
      {
        setTransaction(np, BFloat.make(val), (Transaction)cx);
        return;
      }

      // if we are using a component space, then we must
      // set the property in the space and spin-validate
      // on the component in the space; the space set() will
      // then recursively call here under commit()
      TrapCallbacks space = getSpaceTrap();
      if (space != null && space.isTrapEnabled())
      {
        if (space.trapSets())
        {
          if (cx != Context.commit)
          {
            BFloat newVal = BFloat.make(val);
            if (needs_validation)
              validate(np, newVal, cx);
            if (!setSpace(space, np, newVal, cx))
              return;
          }
        }
      }

      // get permissions
      BUser user = null;
      ComponentBase base = null;
      String oldActivityMsg = null;
      if (cx != null && cx.getUser() != null)
      {
        user = cx.getUser();
        base = getComponentBase(np, cx);
        if (base != null)
        {
          user.checkWrite(base.component, base.propertyPath[0]);
          oldActivityMsg = toAuditString(base, BFloat.make(old), cx);
        }
      }

      // spin-validate, then set it
      if (needs_validation && setRequiresValidation(cx))
      {
        IPropertyValidator validator = instance.getPropertyValidator(np, cx);
        if (validator != null)
        {
          BFloat newVal = BFloat.make(val);
          validator.validateSet(instance, np, newVal, cx);
        }
      }

      BDataRecoveryComponentRecorder recorder = findRecoveryData(0, np, cx);
      boolean recorderNeedsLaterReplacing = false;
      if (recorder != null)
      {
        if (instance.isComponent())
        {
          BDataRecoveryComponentEvent event = BDataRecoveryComponentEvent.makeChangeEvent(instance.asComponent(), np, BFloat.make(val));
          recorder.record(event, cx);
        }
        else
        {
          recorderNeedsLaterReplacing = true;
        }
      }

      synchronized(instance)
      {
        if (np.isFrozen)
          sf(np.index, val);
        else
          np.value = BFloat.make(val);
      }

      // fire modified
      if (recorderNeedsLaterReplacing)
        modified(np, cx, recorder);
      else
        modified(np, cx, null);

      // send activity event
      if (oldActivityMsg != null)
      {
        String newActivityMsg = toAuditString(base, BFloat.make(val), cx);
        audit(base, user, "Changed", oldActivityMsg, newActivityMsg);
      }
    }
    catch (UnhandledSlotException e)
    {
      throw new NoSuchSlotException(getType(), p);
    }
  }

  /**
   * Set a double property with synchronization.
   */
  public final void setDouble(Property p, double val, Context cx)
  {
    setDouble(p, val, cx, true);
  }

  /**
   * Set a double property with synchronization.
   */
  private void setDouble(Property p, double val, Context cx, boolean needs_validation)
  {
    try
    {
      NProperty np = (NProperty)p;
      double old;
      if (np.isFrozen)
      {
        old = gd(np.index);
      }
      else
      {
        old = getDouble(np);
      }
      // BDouble.equals is used, not ==, so equality follows that helper, including for NaN.
      if (BDouble.equals(old, val))  return;

      // if we are under a transaction, then we cannot
      // set the property, but rather must add it to the
      // transaction
      if (cx instanceof Transaction)
      {
        setTransaction(np, BDouble.make(val), (Transaction)cx);
        return;
      }

      // if we are using a component space, then we must
      // set the property in the space and spin-validate
      // on the component in the space; the space set() will
      // then recursively call here under commit()
      TrapCallbacks space = getSpaceTrap();
      if (space != null && space.isTrapEnabled())
      {
        if (space.trapSets())
        {
          if (cx != Context.commit)
          {
            BDouble newVal = BDouble.make(val);
            if (needs_validation)
              validate(np, newVal, cx);
            if (!setSpace(space, np, newVal, cx))
              return;
          }
        }
      }

      // get permissions
      BUser user = null;
      ComponentBase base = null;
      String oldActivityMsg = null;
      if (cx != null && cx.getUser() != null)
      {
        user = cx.getUser();
        base = getComponentBase(np, cx);
        if (base != null)
        {
          user.checkWrite(base.component, base.propertyPath[0]);
          oldActivityMsg = toAuditString(base, BDouble.make(old), cx);
        }
      }

      // spin-validate, then set it
      if (needs_validation && setRequiresValidation(cx))
      {
        IPropertyValidator validator = instance.getPropertyValidator(np, cx);
        if (validator != null)
        {
          BDouble newVal = BDouble.make(val);
          validator.validateSet(instance, np, newVal, cx);
        }
      }

      BDataRecoveryComponentRecorder recorder = findRecoveryData(0, np, cx);
      boolean recorderNeedsLaterReplacing = false;
      if (recorder != null)
      {
        if (instance.isComponent())
        {
          BDataRecoveryComponentEvent event = BDataRecoveryComponentEvent.makeChangeEvent(instance.asComponent(), np, BDouble.make(val));
          recorder.record(event, cx);
        }
        else
        {
          recorderNeedsLaterReplacing = true;
        }
      }

      synchronized(instance)
      {
        if (np.isFrozen)
          sd(np.index, val);
        else
          np.value = BDouble.make(val);
      }

      // fire modified
      if (recorderNeedsLaterReplacing)
        modified(np, cx, recorder);
      else
        modified(np, cx, null);

      // send activity event
      if (oldActivityMsg != null)
      {
        String newActivityMsg = toAuditString(base, BDouble.make(val), cx);
        audit(base, user, "Changed", oldActivityMsg, newActivityMsg);
      }
    }
    catch (UnhandledSlotException e)
    {
      throw new NoSuchSlotException(getType(), p);
    }
  }

  /**
   * Set a String property.
   */
  public final void setString(Property p, String val, Context cx)
  {
    setString(p, val, cx, true);
  }

  /**
   * Set a String property.
   */
  private void setString(Property p, String val, Context cx, boolean needs_validation)
  {
    try
    {
      NProperty np = (NProperty)p;
      String old;
      if (np.isFrozen)
      {
        old = gs(np.index);
      }
      else
      {
        old = getString(np);
      }
      // A null val throws a NullPointerException here, before any other step.
      if (val.equals(old))  return;

      // if we are under a transaction, then we cannot
      // set the property, but rather must add it to the
      // transaction
      if (cx instanceof Transaction)
      {
        setTransaction(np, BString.make(val), (Transaction)cx);
        return;
      }

      // if we are using a component space, then we must
      // set the property in the space and spin-validate
      // on the component in the space; the space set() will
      // then recursively call here under commit()
      TrapCallbacks space = getSpaceTrap();
      if (space != null && space.isTrapEnabled())
      {
        if (space.trapSets())
        {
          if (cx != Context.commit)
          {
            BString newVal = BString.make(val);
            if (needs_validation)
              validate(np, newVal, cx);
            if (!setSpace(space, np, newVal, cx))
              return;
          }
        }
      }

      // get permissions
      BUser user = null;
      ComponentBase base = null;
      String oldActivityMsg = null;
      if (cx != null && cx.getUser() != null)
      {
        user = cx.getUser();
        base = getComponentBase(np, cx);
        if (base != null)
        {
          user.checkWrite(base.component, base.propertyPath[0]);
          // The old string is used directly as the audit text, with no facet formatting.
          oldActivityMsg = old;
        }
      }

      // spin-validate, then set it
      if (needs_validation && setRequiresValidation(cx))
      {
        IPropertyValidator validator = instance.getPropertyValidator(np, cx);
        if (validator != null)
        {
          BString newVal = BString.make(val);
          validator.validateSet(instance, np, newVal, cx);
        }
      }

      BDataRecoveryComponentRecorder recorder = findRecoveryData(0, np, cx);
      boolean recorderNeedsLaterReplacing = false;
      if (recorder != null)
      {
        if (instance.isComponent())
        {
          BDataRecoveryComponentEvent event = BDataRecoveryComponentEvent.makeChangeEvent(instance.asComponent(), np, BString.make(val));
          recorder.record(event, cx);
        }
        else
        {
          recorderNeedsLaterReplacing = true;
        }
      }

      synchronized(instance)
      {
        if (np.isFrozen)
          ss(np.index, val);
        else
          np.value = BString.make(val);
      }

      // fire modified
      if (recorderNeedsLaterReplacing)
        modified(np, cx, recorder);
      else
        modified(np, cx, null);

      // send activity event
      if (oldActivityMsg != null)
        audit(base, user, "Changed", oldActivityMsg, val);
    }
    catch (UnhandledSlotException e)
    {
      throw new NoSuchSlotException(getType(), p);
    }
  }

  /**
   * Set the property by adding it to the transaction.
   */
  final void setTransaction(NProperty p, BValue val, Transaction tx)
  {
    ComponentBase b = getComponentBase(p, tx);
    // A transaction needs a component and path, so a struct that is not mounted under a component
    // cannot be set through one.
    if (b == null)
      throw new IllegalStateException("Cannot call set() on unmounted struct using transaction: " + instance.toDebugString());
    tx.set(b.component, b.propertyPath, val, null);
  }

  /**
   * Set the property to the component space.
   */
  final boolean setSpace(TrapCallbacks space, NProperty nprop, BValue val, Context cx)
  {
    // This assumes the map is mounted under a component. A trapped space is only found through a
    // parent, so that normally holds.
    ComponentBase base = getComponentBase(nprop, cx);
    return space.set(base.component, base.propertyPath, val, cx);
  }

  /**
   * Get the base of the component to which this simple
   * struct is mounted and the property on the component.
   * If this slot map is not mounted, then return null.
   */
  public static ComponentBase getComponentBase(BComplex c, Property p)
  {
    return getSlotMap(c).getComponentBase(p);
  }

  final ComponentBase getComponentBase(Property p)
  {
    // The path is filled from the end toward the start, so nesting deeper than 31 structs under a
    // component overflows this array. For example, with struct A in component C holding struct B
    // with property p, the path is [a, b, p].
    Property[] props = new Property[32];
    int offset = props.length - 1;
    props[offset--] = p;

    ComplexSlotMap parent = this;
    while(!(parent instanceof ComponentSlotMap))
    {
      // Running out of parents before reaching a component means the map is not mounted, and null
      // is returned.
      if (parent == null) return null;
      props[offset--] = parent.propertyInParent;
      parent = parent.parent;
    }

    // Keep only the filled tail: from offset+1 to the end.
    Property[] path = new Property[props.length - offset - 1];
    System.arraycopy(props, offset + 1, path, 0, path.length);

    ComponentBase b = new ComponentBase();
    b.component = parent.instance.asComponent();
    b.propertyPath = path;
    return b;
  }

  final ComponentBase getComponentBase(Property p, Context cx)
  {
    ComponentBase base = getComponentBase(p);
    if (base != null)
      base.cx = cx;
    return base;
  }

  void modified(NProperty p, Context cx, BDataRecoveryComponentRecorder recorder)
  {
    // Events bubble up through the parent chain and stop at a map with no parent. A
    // ComponentSlotMap is expected to end the walk.
    if (parent == null) return; //no modification to fire
    if (recorder != null)
    {
      //
      // Modify the BComponentRecorderEvent to encode potentially
      // deeply nested key/index based paths as ord slot spans, so the
      // data recovery system doesn't need to know about a property's
      // name.
      //
      int[] indexes = null;
      StringBuffer spanBuffer = null;

      // Frozen properties are addressed by index, all others by name in a "slot:" span. Once one
      // level cannot be indexed, every level above it is added to the span by name.
      boolean alreadyKnowsIndex = p.isFrozen();
      boolean parentAlreadyKnowsIndex = propertyInParent.isFrozen();
      boolean tryIndexing = (alreadyKnowsIndex && parentAlreadyKnowsIndex);
      if (tryIndexing)
      {
        try
        {
          int parentIndex = this.propertyInParent.index;
          int index = p.index;
          indexes = new int[] { parentIndex, index };
        }
        catch (Throwable t)
        {
          //bail out of trying to use the index logic
          tryIndexing = false;
          spanBuffer = new StringBuffer("slot:");
          spanBuffer.append(this.propertyInParent.getName());
        }
      }
      else if (alreadyKnowsIndex)
      {
        try
        {
          int index = p.index;
          indexes = new int[] { index };
        }
        catch (Throwable t)
        {
          tryIndexing = false;
        }
        spanBuffer = new StringBuffer("slot:");
        spanBuffer.append(this.propertyInParent.getName());
      }

      ComplexSlotMap walkSlotMap = this.parent;
      while ((walkSlotMap != null) &&
             !(walkSlotMap.instance instanceof BComponent))
      {
        boolean parentAlsoKnowsIndex = (walkSlotMap.propertyInParent.isFrozen());
        tryIndexing = (tryIndexing && parentAlsoKnowsIndex);
        if (tryIndexing)
        {
          try
          {
            int parentIndex = walkSlotMap.propertyInParent.index;
            int oldIndexesLen = indexes.length;
            int[] newIndexes = new int[oldIndexesLen + 1];
            // The parent index is put in front, so indexes run from the outermost level down to p.
            System.arraycopy(indexes, 0, newIndexes, 1, oldIndexesLen);
            newIndexes[0] = parentIndex;
            indexes = newIndexes;
          }
          catch (Throwable t)
          {
            tryIndexing = false;
          }
        }

        if ((! tryIndexing) && (spanBuffer == null))
        {
          spanBuffer = new StringBuffer("slot:");
          spanBuffer.append(walkSlotMap.propertyInParent.getName());
        }
        else if (! tryIndexing)
        {
          StringBuffer newBuf = new StringBuffer(walkSlotMap.propertyInParent.getName());
          newBuf.append('/');
          // Outer names are inserted right after "slot:", so the span reads outermost first, for
          // example slot:a/b.
          spanBuffer.insert("slot:".length(), newBuf.toString());
        }
        walkSlotMap = walkSlotMap.parent;
      }

      if (walkSlotMap != null) // the nearest enclosing component
      {
        BOrd compOrd = ((BComponent)walkSlotMap.instance).getOrdInSpace();
        BOrd buildOrd = ((spanBuffer != null) ?
                         BOrd.make(compOrd, spanBuffer.toString()) :
                         compOrd);
        BDataRecoveryComponentEvent event = BDataRecoveryComponentEvent.makeChangeEvent(instance,
                                                                                        buildOrd,
                                                                                        indexes,
                                                                                        p,
                                                                                        this.instance.get(p));
        recorder.record(event, cx);
        // The recorder is cleared after use so enclosing levels do not record the same change
        // again.
        recorder = null;
      }
    }
    this.parent.modified(this.propertyInParent, cx, recorder);
  }

  /**
   * Hook called after a batch set with the properties that were set.
   * Does nothing by default.
   */
  void batchModified(Property[] props, Context cx)
  {
  }

  /**
   * Walk up parent chain looking for a data recovery component recorder
   * to whom we can direct any of these special events.
   */
  BDataRecoveryComponentRecorder findRecoveryData(int mode, Slot slot, Context cx)
  {
    BDataRecoveryComponentRecorder recorder = null;
    if (this.parent != null)
    {
      // The recorder is resolved from the top down. Each level may drop it when its slot's change
      // is not critical, and once dropped it stays null below.
      recorder = this.parent.findRecoveryData(mode, this.propertyInParent, cx);
    }

    if ((recorder != null) && (slot != null))
    {
      int flags = getFlags(slot);
      if (! recorder.isEventCritical(mode, instance, slot, flags, cx))
      {
        //if this event is NOT critical to recovery, don't use the given recorder
        recorder = null;
      }
    }
    return recorder;
  }


  BDataRecoveryComponentRecorder findRecoveryData(int mode, Slot slot, int flags, Context cx)
  {
    BDataRecoveryComponentRecorder recorder = null;
    if (this.parent != null)
    {
      // Parent flags are passed in explicitly here, so pseudo-slots without a real NSlot can still
      // be checked.
      recorder = this.parent.findRecoveryData(mode, this.propertyInParent, this.parent.getFlags(this.propertyInParent), cx);
    }

    // specifically passing in the flags vice looking up the slotmap for them;
    // this is useful when dealing with links or other pseudo-slots

    if ((recorder != null) && (slot != null))
    {
      //if this event is NOT critical to recovery, don't use the given recorder
      if (!recorder.isEventCritical(mode, instance, slot, flags, cx))
        recorder = null;
    }
    return recorder;
  }


////////////////////////////////////////////////////////////////
// Flags
////////////////////////////////////////////////////////////////

  /**
   * Get slot flags.
   */
  public int getFlags(Slot slot)
  {
    // Flags are fixed by the type here. Casting a non-NSlot slot throws a ClassCastException.
    return ((NSlot)slot).flags;
  }

  /**
   * Set slot flags.
   */
  public void setFlags(Slot slot, int flags, Context cx)
  {
    throw new UnsupportedOperationException("setFlags() not supported on BStruct");
  }

////////////////////////////////////////////////////////////////
// Auditing
////////////////////////////////////////////////////////////////

  /**
   * Component on which a complex is mounted and the
   * property path from that component to the property.
   */
  public static final class ComponentBase
  {
    public BComponent component;
    public Property[] propertyPath;
    Context cx;
  }

  /**
   * Sniff through the specified context looking for the auditTargetSlotPath
   * to return to the auditor.  Return null if not available.
   */
  static SlotPath getSlotPathFromContext(Context cx)
  {
    try
    {
      // Facets of another type cause an exception that is swallowed, so the result is null.
      BString schemeStr = (BString) cx.getFacet("auditTargetSlotPathScheme");
      BString bodyStr = (BString) cx.getFacet("auditTargetSlotPathBody");
      if (bodyStr != null)
      {
        if (schemeStr != null)
          return new SlotPath(schemeStr.getString(), bodyStr.getString());
        else
          return new SlotPath(bodyStr.getString());
      }
    }
    catch (Throwable e) {}

    return null;
  }


  /**
   * Audit property 'slot'.'propName' per user 'user' being classified
   * as per statusAsString.
   */
  public void audit(ComponentBase base, BUser u, String statusAsString, String oldText, String newText)
  {
    BComponent component = base.component;
    Property[] path = base.propertyPath;
    SlotPath slotPath = component.getSlotPath();
    // Components without a slot path may still be audited through a slot path in the context
    // facets. With neither, nothing is audited.
    if (slotPath == null && base.cx != null)
      slotPath = getSlotPathFromContext(base.cx);
    if (slotPath == null) return;
    // The noAudit flag is read from the top property on the component, even for nested changes.
    if (Flags.isNoAudit(component, path[0])) return;

    String propName = null;
    if (path.length == 1)
    {
      propName = path[0].getName();
    }
    else
    {
      StringBuffer buf = new StringBuffer();
      for(int i=0; i<path.length; ++i)
        buf.append(path[i].getName()).append('/');
      // Remove the trailing '/', so [a, b] becomes "a/b".
      buf.setLength(buf.length()-1);
      propName = buf.toString();
    }

    audit(slotPath, u, statusAsString, propName, oldText, newText);
  }

  /**
   * Fire the AuditEvent to the system's auditor.
   */
  public void audit(SlotPath slotPath, BUser u, String statusAsString, String propName, String oldText, String newText)
  {
    try
    {
      Auditor auditor = Nre.auditor;
      if ((auditor != null) && (slotPath != null))
      {
        // For the "slot" scheme only the body is sent. Other schemes send the full path text.
        if (slotPath.getScheme().equals("slot"))
          auditor.audit(new AuditEvent(statusAsString, slotPath.getBody(), propName, oldText, newText, u.getUsername()));
        else
          auditor.audit(new AuditEvent(statusAsString, slotPath.toString(), propName, oldText, newText, u.getUsername()));
      }
    }
    catch (Throwable t) {t.printStackTrace();}


  }

  /**
   * Convert a baja value to its audit string.  This never throws
   * an exception; it returns the exception's text on failure and
   * null if "val" itself is null.
   */
  public static String toAuditString(ComponentBase base, BValue val, Context cx)
  {
    try
    {
      return toAuditString(base.component, base.propertyPath[0], val, cx);
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      return e.toString();
    }
  }

  /**
   * Convert a baja value to its audit string.  This never throws
   * an exception; it returns the exception's text on failure and
   * null if "val" itself is null.
   */
  public static String toAuditString(BComponent component, Slot slot, BValue val, Context cx)
  {
    try
    {
      if (val == null) return null;

      // format with the slot's facets if it has any
      if (component != null && slot != null)
      {
        BFacets facets = component.getSlotFacets(slot);
        // The slot's facets are layered over the caller's context so units and precision appear in
        // the audit text.
        if (facets != null && !facets.isNull())
          cx = new BasicContext(cx, facets);
      }

      return val.toString(cx);
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      return e.toString();
    }
  }

  /**
   * Get the slot map of the specified object.
   */
  public static ComplexSlotMap getSlotMap(BObject obj)
  {
    return (ComplexSlotMap)obj.fw(1, null, null, null, null);
  }

  /**
   * Get the component slot map of the specified object.
   */
  public static ComponentSlotMap getComponentSlotMap(BObject obj)
  {
    return (ComponentSlotMap)obj.fw(1, null, null, null, null);
  }


////////////////////////////////////////////////////////////////
// Containment
////////////////////////////////////////////////////////////////

  /**
   * Get slot map parent.
   */
  public BComplex getParent()
  {
    return parent == null ? null : parent.instance;
  }

  /**
   * Get the slot which this slot map is mount into its parent.
   */
  public Property getPropertyInParent()
  {
    return propertyInParent;
  }

  void parent(NProperty p, ComplexSlotMap child, Context cx, TransferListener tl, BDataRecoveryComponentRecorder recorder, BDataRecoveryComponentEvent event)
  {
    // A child may have only one parent. Attaching it a second time throws before any field
    // changes.
    if (child.parent != null)
      throw new AlreadyParentedException(p + " <- " + child.instance);
    child.parent = this;
    child.propertyInParent = p;
    if ((recorder != null) && (event != null))
      recorder.record(event, cx);
  }

  void unparent(NProperty p, ComplexSlotMap child, Context cx)
  {
    child.parent = null;
    child.propertyInParent = null;
  }

  /**
   * Get trap callbacks.
   */
  public TrapCallbacks getSpaceTrap()
  {
    // Space lookups go up to the nearest component; a chain with no component above it has no
    // space.
    return parent == null ? null : parent.getSpaceTrap();
  }

  /**
   * Get component space.
   */
  public BComponentSpace getSpace()
  {
    return parent == null ? null : parent.getSpace();
  }

////////////////////////////////////////////////////////////////
// Component Only
////////////////////////////////////////////////////////////////

  public Object getHandle() { throw notComponent(); }

  public SlotPath getSlotPath() { throw notComponent(); }

  public BValue invoke(Action a, BValue arg, Context cx) { throw notComponent(); }

  public void fire(Topic t, BValue event, Context cx) { throw notComponent(); }

  public Property add(String name, int flags, BValue v, ComplexSlotMap slotMap, BFacets f, Context cx, TransferListener tl) { throw notComponent(); }

  public BValue remove(Property p, Context cx) { throw notComponent(); }

  public void rename(Property prop, String newName, Context cx) { throw notComponent(); }

  public void setFacets(Slot slot, BFacets facets, Context cx) { throw notComponent(); }

  public void reorderToTop(Property prop, Context cx) { throw notComponent(); }

  public void reorderToBottom(Property prop, Context cx) { throw notComponent(); }

  public void reorder(Property[] props, Context cx) { throw notComponent(); }

  public void start() { throw notComponent(); }

  public void stop() { throw notComponent(); }

  public boolean isRunning() { throw notComponent(); }

  public int getKnobCount() { throw notComponent(); }

  public NKnob[] getKnobs() { throw notComponent(); }

  public int getRelationKnobCount() { throw notComponent(); }

  public NRelationKnob[] getRelationKnobs() { throw notComponent(); }

  public NRelationKnob getRelationKnob(String name) { throw notComponent(); }

  public NKnob[] getKnobs(Slot slot) { throw notComponent(); }

  public boolean isSubscribed() { throw notComponent(); }

  public Subscriber[] getSubscribers() { throw notComponent(); }

  public boolean isPermanentlySubscribed() { throw notComponent(); }

  public void setPermanentlySubscribed(boolean perm) { throw notComponent(); }

  public boolean isPendingMove() { throw notComponent(); }

  public void setPendingMove(boolean flag) { throw notComponent(); }

  public BPermissions getCachedPermissions() { throw notComponent(); }

  public BCategoryMask getAppliedCategoryMask()
  {
    throw notComponent();
  }

  public BCategoryMask getCategoryMask()
  { 
    throw notComponent();
  }
  
  public void setCategoryMask(BCategoryMask catMask, Context cx)
  {
    throw notComponent();
  }

  /**
   * Helper to create not component exception.
   */
  private IllegalStateException notComponent()
  {
    return new IllegalStateException("Not a BComponent");
  }

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////
  /** Factory for BComplex newCopy() */
  public abstract BComplex newBComplexInstance() throws NoSuchMethodError;

  /** Factory for a new slot map instance. */
  public abstract ComplexSlotMap newSlotMapInstance();

////////////////////////////////////////////////////////////////
// Frozen Properties
////////////////////////////////////////////////////////////////

  public BValue g(int index)                     { throw new UnhandledSlotException(); }
  public boolean gb(int index)                   { throw new UnhandledSlotException(); }
  public int gi(int index)                       { throw new UnhandledSlotException(); }
  public long gj(int index)                      { throw new UnhandledSlotException(); }
  public float gf(int index)                     { throw new UnhandledSlotException(); }
  public double gd(int index)                    { throw new UnhandledSlotException(); }
  public String gs(int index)                    { throw new UnhandledSlotException(); }
  public void s(int index, BValue value)         { throw new UnhandledSlotException(); }
  public void sb(int index, boolean val)         { throw new UnhandledSlotException(); }
  public void si(int index, int val)             { throw new UnhandledSlotException(); }
  public void sj(int index, long val)            { throw new UnhandledSlotException(); }
  public void sf(int index, float val)           { throw new UnhandledSlotException(); }
  public void sd(int index, double val)          { throw new UnhandledSlotException(); }
  public void ss(int index, String val)          { throw new UnhandledSlotException(); }


////////////////////////////////////////////////////////////////
// Action Invocation
////////////////////////////////////////////////////////////////

  public BValue invoke(int index, BComponent caller, BValue val, Context cx) { throw new UnhandledSlotException(); }

////////////////////////////////////////////////////////////////
// Validation
////////////////////////////////////////////////////////////////

  void validate(Property prop, BValue val, Context cx)
  {
    if (setRequiresValidation(cx))
    {
      // spin-validate, then set it
      IPropertyValidator validator = instance.getPropertyValidator(prop, cx);
      if (validator != null)
        validator.validateSet(instance, prop, val, cx);
    }
  }

  boolean setRequiresValidation(Context cx)
  {
     //check for contexts that skip validation first
     if(cx != null && (cx == Context.commit || cx == Context.decoding || cx == Context.copying || cx == Context.skipValidate)) return false;
     //always validate if flag is set
     else if (cx == Context.forceValidate) return true;
     //always validate if cx contains a user
     else if(cx != null && ((cx.getUser() != null) || (cx.getFacets() != null && cx.getFacets().gets("username", null) != null))) return true;
     // Without a user or forceValidate, validation depends on the space: proxy spaces and BogSpace
     // validate, other spaces and unmounted maps do not.
     BComponentSpace space = getSpace();
     if (space != null)
     {
       //always validate in PSS
       if (space.isProxyComponentSpace())
         return true;
       else
       {
         //always validate in BogSpace
         // Without a module that defines file:BogSpace, no space is one.
         if (BOG_SPACE_TYPE_INFO == null)
           try { BOG_SPACE_TYPE_INFO = BTypeSpec.make("file", "BogSpace").getTypeInfo(); }
           catch (TypeNotFoundException e) { return false; }
         return space.getType().is(BOG_SPACE_TYPE_INFO);
       }
     }
     //otherwise no validation is required
     return false;
   }

  static TypeInfo BOG_SPACE_TYPE_INFO = null;

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  ComplexSlotMap parent;
  /**
   * These are null while the map is unmounted. parent and unparent set and clear them together.
   */
  NProperty propertyInParent;

  BComplex instance;
}
