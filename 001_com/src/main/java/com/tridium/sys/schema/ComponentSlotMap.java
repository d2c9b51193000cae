/*
 * Holds the per-instance slot state of a component and carries out the structural changes made to
 * it: add, remove, rename, reorder, flag, facet and category edits, action invocation and topic
 * firing. That state covers frozen-slot flags, a table of dynamic properties, knobs, subscribers,
 * category masks and the space it is mounted in. The mutating methods follow a common sequence:
 * validate, divert to a Transaction or to the space's trap unless the context is Context.commit,
 * check the user's admin-write permission, and offer the change to a data-recovery recorder. They
 * then apply the change while synchronized on the component and finish with fireComponentEvent and
 * an audit entry. Subscription state is derived from permanent subscription, knob counts while
 * running and real subscribers, and transitions of it trigger subscribe or unsubscribe callbacks.
 * Mounting, starting, parenting and their reverses cascade into the slot maps of child components.
 */
package com.tridium.sys.schema;

import com.tridium.dataRecovery.BDataRecoveryComponentEvent;
import com.tridium.dataRecovery.BDataRecoveryComponentRecorder;
import com.tridium.sys.Nre;
import com.tridium.sys.engine.ComponentKnobs;
import com.tridium.sys.engine.EngineUtil;
import com.tridium.sys.engine.LocalKnob;
import com.tridium.sys.engine.LocalRelationKnob;
import com.tridium.sys.engine.NKnob;
import com.tridium.sys.engine.NRelationKnob;
import com.tridium.sys.engine.SlotKnobs;
import com.tridium.sys.station.Station;
import com.tridium.sys.transfer.TransferListener;
import com.tridium.sys.transfer.TransferStrategy;
import com.tridium.util.EscUtil;
import com.tridium.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.data.BIDataValue;
import javax.baja.naming.BOrd;
import javax.baja.naming.BasicQuery;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BNavRoot;
import javax.baja.nav.NavEvent;
import javax.baja.registry.TypeInfo;
import javax.baja.security.BIProtected;
import javax.baja.security.BPassword;
import javax.baja.security.BPermissions;
import javax.baja.security.BPermissionsMap;
import javax.baja.space.BComponentSpace;
import javax.baja.space.TrapCallbacks;
import javax.baja.sync.Transaction;
import javax.baja.sys.Action;
import javax.baja.sys.ActionInvokeException;
import javax.baja.sys.AlreadyParentedException;
import javax.baja.sys.BAction;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIService;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelation;
import javax.baja.sys.BString;
import javax.baja.sys.BTopic;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.CopyHints;
import javax.baja.sys.DuplicateSlotException;
import javax.baja.sys.Flags;
import javax.baja.sys.FrozenSlotException;
import javax.baja.sys.IllegalChildException;
import javax.baja.sys.IllegalParentException;
import javax.baja.sys.Knob;
import javax.baja.sys.NoSuchSlotException;
import javax.baja.sys.Property;
import javax.baja.sys.RelationKnob;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Topic;
import javax.baja.tag.Id;
import javax.baja.tag.TagDictionaryService;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.BTypeSpec;
import javax.baja.util.BUnrestrictedFolder;

/**
 * ComponentSlotMap is the SlotMap implementation for a BComponent.
 */
public abstract class ComponentSlotMap
    extends
      ComplexSlotMap
    implements ObjectUtil.NameContainer
{
  ///////////////////////////////////////////////////////////////
  // Constants
  ///////////////////////////////////////////////////////////////

  static final int CHANGED = 0;
  /**
   * Event kinds passed as the kind argument of fireComponentEvent; each value is also the index
   * into COMPONENT_EVENT and COMPONENT_CHILD_EVENT, so the numbering here must stay aligned with
   * the entries of both tables.
   */
  static final int ADDED = 1;
  static final int REMOVED = 2;
  static final int RENAMED = 3;
  static final int REORDERED = 4;
  /**
   * PARENTED and UNPARENTED map to -1 in both tables, so they reach only the component's own
   * callbacks and space.modified; fireComponentEvent returns before building a public event for
   * them.
   */
  static final int PARENTED = 5;
  static final int UNPARENTED = 6;
  static final int ACTION_INVOKED = 7;
  static final int TOPIC_FIRED = 8;        
  static final int FLAGS_CHANGED = 9;            
  static final int FACETS_CHANGED = 10; 
  static final int RECATEGORIZED = 11;
  static final int KNOB_ADDED = 12;
  static final int KNOB_REMOVED = 13;
  static final int STARTED = 14;
  static final int STOPPED = 15;
  static final int RELATION_KNOB_ADDED = 16;
  static final int RELATION_KNOB_REMOVED = 17;

  // component event id for each kind
  static final int[] COMPONENT_EVENT =
  {
    0,     // CHANGED
    1,     // ADDED
    2,     // REMOVED
    3,     // RENAMED
    4,     // REORDERED
    -1,    // PARENTED
    -1,    // UNPARENTED
    -1,    // ACTION_INVOKED
    5,     // TOPIC_FIRED
    6,     // FLAGS_CHANGED
    7,     // FACETS_CHANGED
    10,    // RECATEGORIZED
    8,     // KNOB_ADDED
    9,     // KNOB_REMOVED
    19,    // STARTED
    20,    // STOPPED
    17,    // RELATION_KNOB_ADDED
    18,    // RELATION_KNOB_REMOVED
  };

  // child event id for each kind
  static final int[] COMPONENT_CHILD_EVENT =
  {
    -1,    // CHANGED
    11,    // ADDED
    12,    // REMOVED
    13,    // RENAMED
    14,    // REORDERED
    -1,    // PARENTED
    -1,    // UNPARENTED
    -1,    // ACTION_INVOKED
    -1,    // TOPIC_FIRED
    15,    // FLAGS_CHANGED
    16,    // FACETS_CHANGED
    -1,    // RECATEGORIZED
    -1,    // KNOB_ADDED
    -1,    // KNOB_REMOVED
    -1,    // STARTED
    -1,    // STOPPED
    -1,    // RELATION_KNOB_ADDED
    -1,    // RELATION_KNOB_REMOVED
    -1,
    -1,
  };
  
  ///////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////  

  // fields from ComplexSlotMap:
  //   - ComplexType type
  //   - NProperty propertyInParent
  //   - ComplexSlotMap parent;

  static final int INITIALIZED      = 1<<0;
  /**
   * Bits kept in the byte-sized mask field; a byte holds at most eight such bits.
   */
  static final int MOUNTED          = 1<<1;
  static final int RUNNING          = 1<<2;
  static final int BROKER_PROPS_LOADED = 1<<3;
  static final int PENDING_MOVE     = 1<<4;
  /**
   * While set, isSubscribed reports true whatever the subscriber list or running state.
   */
  static final int PERMANENT_SUBSCRIBE = 1<<5;
  /**
   * Set by init and read by getOverride, which returns overrides only for widgets.
   */
  static final int IS_WIDGET        = 1<<6;
    
  /**
   * Used by start to log a restricted component that failed its parent check and was removed.
   */
  static final Logger serviceLog = Logger.getLogger("sys.service");

  /**
   * Resolved lazily by mount the first time a context with a user arrives, then cached in these
   * static fields for all maps.
   */
  static TypeInfo PROG_OBJ_TYPE_INFO, PROG_CODE_TYPE_INFO;

  ///////////////////////////////////////////////////////////////
  // Swizzling
  ///////////////////////////////////////////////////////////////  
  
  public static final String SWIZZLE_PREFIX = "copy-";

  ///////////////////////////////////////////////////////////////
  // ComplexSlotMap/BComponent
  ///////////////////////////////////////////////////////////////  

  /**
   * Called once after constructed.
   */
  public final void init(ComplexType type, BComplex instance)
  {
    // The superclass wires up the type and instance first; the initialized bit is then set, and
    // fireComponentEvent and findRecoveryData both return early until it is.
    super.init(type, instance);
    setInitialized(true);

    // The map takes its own copy of the type's default flags because setFlags writes frozen-slot
    // flags into this array; writing into the type's array would change the flags seen through the
    // type itself.
    int[] defaultFlags = type.defaultFlags;
    int[] actual = new int[defaultFlags.length];
    System.arraycopy(defaultFlags, 0, actual, 0, actual.length);
    frozenFlags = actual;

    // A non-null result from this fw call marks the map as a widget, which enables getOverride.
    if (instance.fw(301) != null) 
      setIsWidget(true);
  }

  public final String getName()
  {
    // A parented component is named by its slot in the parent; an unparented one asks the
    // component through fw.
    if (propertyInParent != null) return propertyInParent.getName();
    return (String)instance.fw(24);
  }

  public final String getDisplayName(Context cx)
  {
    // Preference order: the parent slot's display name, then the space's nav display name when
    // this component is the space root, then whatever fw returns.
    if (propertyInParent != null) return super.getDisplayName(cx);
    if (space != null && space.getRootComponent() == instance)
      return space.getNavDisplayName(cx);
    return (String)instance.fw(25, cx, null, null, null);
  }

  /**
   * Get the handle associated with the component.
   */
  public final Object getHandle() { return handle; }
  
  /**
   * Set the handle associated with this component.
   */
  public final void setHandle(Object val) { handle = (String)val; }
  
  /**
   * Compute the slot path from the mount root to this component.
   * If this component isn't mounted in a ComponentSpace, then
   * return null.
   */
  public final SlotPath getSlotPath()
  {
    if (space == null) return null;
    
    // Names are collected from this component upward until the space root or a component with no
    // parent, so they come out leaf-first.
    List names = new ArrayList();
    BComponent subj = instance.asComponent();
    BComponent root = space.getRootComponent();
    while(subj != null && subj != root)
    {
      names.add(subj.getName());
      subj = (BComponent)subj.getParent();
    }

    String[] path = new String[names.size()]; 
    int n = names.size();
    // Reverses the leaf-first list: for root/a/b the loop collects [b, a] and the path becomes [a,
    // b].
    for (int i=0; i<n; ++i)
      path[n-i-1] = (String)names.get(i);
    return new SlotPath("slot", path);
  }
  
  /**
   * Slot path to use for auditing.  By default this is the slot path of the BComponent.
   * If the component doesn't have a slot path, the one stored in the context is used.
   */
  SlotPath getAuditSlotPath(Context cx)
  {
    SlotPath p = instance.asComponent().getSlotPath();
    // Unmounted components have no slot path, so auditing falls back to a path carried in the
    // context, if any.
    if (p == null && cx != null)
      p = getSlotPathFromContext(cx);
    
    return p;
  }
  
  /**
   * Are the slot maps equivalent.
   */
  public final boolean equivalent(ComplexSlotMap that)
  {
    if (!super.equivalent(that))
      return false;
    
    ComponentSlotMap map = (ComponentSlotMap)that;
    // A missing table and an empty table are treated as the same, so a map that added and then
    // removed its only dynamic slot still matches one that never had a table.
    if (this.table == null || this.table.count == 0)
      return (map.table == null || map.table.count == 0);
    else
      return this.table.equivalent(map.table);
  }

  /**
   * Deep clone all the slots of the this instance recursively.
   */
  public final BComplex newCopy(CopyHints c, int copyIndex)
  {
    // Copies driven by a TransferListener report progress before any work starts.
    if (c instanceof TransferListener)
    {
      TransferListener listener = (TransferListener)c;
      listener.updateStatus("Copying \"" + TransferStrategy.toString(instance) + "\"...");
    }
    // The space's load callbacks get the first chance to produce the copy; a non-null first
    // element of their result is used as the whole copy and none of the steps below run.
    if ( space != null )
    {
      BValue[] vals = new BValue[]{instance};
      vals = space.getLoadCallbacks().newCopy(vals, c);
      if ( vals != null && vals[0] != null )
        return (BComplex)vals[0];
    }

    // The superclass copies the frozen part; the dynamic slots, handle, frozen flags and category
    // mask are added below.
    BComponent instance2 = (BComponent)super.newCopy(c, copyIndex);
    
    // Dynamic slots are added to the copy under Context.copying rather than the caller's context.
    Context cx = Context.copying;
    // True when the copy is being made on behalf of a user, either directly or through a username
    // facet; such copies leave out password properties below.
    boolean hasCxUser = c.cx != null && (c.cx.getUser() != null || c.cx.getFacets() != null && c.cx.getFacets().gets( "username", null ) != null);

    ComponentSlotMap map2 = getComponentSlotMap(instance2);
    // With swizzling, the copy gets a handle derived from copyIndex, e.g. handle "1f" with
    // copyIndex 26 becomes "copy-1a-1f"; without it the copy keeps a null handle.
    if (c.swizzleHandles && this.handle != null) 
      map2.handle = swizzle(this.handle, copyIndex);
    // Frozen flags are copied by value so later setFlags calls on either component stay
    // independent; the category mask is shared by reference.
    map2.frozenFlags = new int[this.frozenFlags.length];
    System.arraycopy(this.frozenFlags, 0, map2.frozenFlags, 0, this.frozenFlags.length);
    
    map2.cat = this.cat;
    if (table != null)
    {
      for (int i=0; i<table.count; ++i)
      {
        NProperty prop = table.slots[i];
        String name = prop.name;
        BValue val = prop.value;
        // Direct links are not copied with the component.
        if (val instanceof BLink && ((BLink)val).isDirect()) continue;
        // A name already present on the copy, for example one created by the superclass copy, is
        // not added a second time.
        if (instance2.getSlot(name) != null) continue;
        // With defaultOnClone set, slots flagged REMOVE_ON_CLONE are dropped from the copy.
        if (c.defaultOnClone && ((prop.flags & Flags.REMOVE_ON_CLONE) == Flags.REMOVE_ON_CLONE) ) continue;

        if ( hasCxUser && prop.getType().equals( BPassword.TYPE ) ) continue;
        if ( val.isComponent() && c.cx != null)
        {
          // Child components the copying user cannot read as operator are left out of the copy
          // entirely, so the user cannot obtain them through a copy.
          if(!((BComponent)val).getPermissions( c.cx ).hasOperatorRead()) continue;
          instance2.add(name, newCopy(val, c, copyIndex), prop.flags, prop.facets, cx);
        }
        
        else instance2.add(name, newCopy(val, c, copyIndex), prop.flags, prop.facets, cx);
      }
    }
    return instance2;
  }
  
  BValue getOverride(Property p)
  {
    // Only widgets consult fw for an override value; any other component returns null.
    if (isWidget())
    {
      return (BValue ) instance.fw(19, p, null, null, null);
    }
    return null;
  }


  ///////////////////////////////////////////////////////////////
  // Slots
  ///////////////////////////////////////////////////////////////

  /**
   * Get the total count of both frozen and dynamic slots.
   */
  public final int getSlotCount() 
  { 
    // Frozen slots come from the type; dynamic ones are counted only once the table exists.
    if (table == null) 
      return getType().slots.length; 
    else  
      return getType().slots.length + table.count; 
  }

  /**
   * Lookup a slot by name.
   */
  public final Slot getSlot(String name)
  {
    // Frozen slots are searched first; add rejects duplicate names, so a dynamic slot cannot
    // shadow a frozen one.
    Slot s = getType().byName.get(name);
    if (s != null) return s;
    
    if (table != null) 
      return table.get(name);
    else
      return null;
  }    

  /**
   * Return the dynamic property by index. 
   */
  public final Property getDynamicPropertyByIndex(int index)
  {
    // Out-of-range indices, including any index when no dynamic slot was ever added, yield null
    // rather than an exception.
    if (table != null && index >= 0 && index < table.count)
      return table.slots[index];
    else
      return null;
  }    
 
  /**
   * Get all frozen and dynamic slots.
   */
  public final Slot[] getSlotsArray()
  {
    // Frozen slots come first, followed by dynamic ones in their table order.
    if (table == null) return super.getSlotsArray();
    
    NSlot[] frozen = getType().slots;
    Slot[] result = new Slot[frozen.length + table.count];
    System.arraycopy(frozen, 0, result, 0, frozen.length);
    table.copyInto(result, frozen.length);
    return result;
  }

  /**
   * Get the total count of both frozen and dynamic properties.
   */
  public final int getPropertyCount() 
  { 
    if (table == null) 
      return super.getPropertyCount(); 
    else  
      return super.getPropertyCount() + table.size(); 
  }

  public final Property[] getPropertiesArray()
  {
    // Same layout as getSlotsArray: frozen properties first, then the dynamic ones appended after
    // them.
    if (table == null) return super.getPropertiesArray();
    
    NProperty[] frozen = getType().properties;
    Property[] result = new Property[frozen.length + table.count];
    System.arraycopy(frozen, 0, result, 0, frozen.length);
    table.copyInto(result, frozen.length);
    return result;
  }

  /**
   * Get all frozen properties.
   */
  public Property[] getFrozenPropertiesArray()
  {
    // The superclass sees only the type, so its array holds only frozen properties.
    return super.getPropertiesArray();
  }

  /**
   * Get all dynamic properties.
   */
  public Property[] getDynamicPropertiesArray()
  {
    // Returns only dynamic properties, in table order.
    if (table == null) return super.getDynamicPropertiesArray();

    Property[] result = new Property[table.count];
    table.copyInto(result, 0);
    return result;
  }


  public final Action[] getActionsArray()
  {
    if (table == null) return super.getActionsArray();
    
    // TODO - not efficient

    NAction[] frozen = getType().actions;
    
    // The scratch array is sized for every dynamic slot and trimmed afterwards; with 2 frozen
    // actions and 3 dynamic slots of which one is an action, the scratch length is 5 and the
    // result length 3.
    Action[] tempArray = new Action[frozen.length + table.count];
                             
    int i = frozen.length;
    System.arraycopy(frozen, 0, tempArray, 0, i);
    
    for (int j=0; j<table.count; ++j) 
    {
      if (table.slots[j].isAction())
        tempArray[i++] = table.slots[j].asAction();  
    }
    
    Action[] result = new Action[i];                         
    System.arraycopy(tempArray, 0, result, 0, i);
    return result;
  }

  public final Topic[] getTopicsArray()
  {
    if (table == null) return super.getTopicsArray();
    
    // TODO - not efficient

    NTopic[] frozen = getType().topics;
    
    // Same scratch-and-trim approach as getActionsArray, keeping only dynamic topics.
    Topic[] tempArray = new Topic[frozen.length + table.count];
                             
    int i = frozen.length;
    System.arraycopy(frozen, 0, tempArray, 0, i);
    
    for (int j=0; j<table.count; ++j) 
    {
      if (table.slots[j].isTopic())
        tempArray[i++] = table.slots[j].asTopic();  
    }
    
    Topic[] result = new Topic[i];                         
    System.arraycopy(tempArray, 0, result, 0, i);
    return result; 
  }

  public final SlotCursor<Slot> getSlots()
  {
    // Cursors are given the frozen array and the live dynamic table, so they follow the table as
    // it stands when iterated.
    return new SlotsCursor(instance, getType().slots, table);
  }
  
  public final SlotCursor<Property> getProperties()
  {
    return new PropertyCursor(instance, getType().properties, table);
  }

  public final SlotCursor<Action> getActions()
  {
    return new ActionCursor(instance, getType().actions, table);
  }

  public final SlotCursor<Topic> getTopics()
  {
    return new TopicCursor(instance, getType().topics, table);
  }

  public int getFlags(Slot slot)
  {
    NSlot s = (NSlot)slot;

    // frozen slots keep their flags in the frozen flags table,
    // dynamic slots keep them on the slot itself
    try
    {
      // A frozen slot's index selects its entry in this map's frozenFlags; dynamic slots carry
      // their flags themselves.
      if (s.isFrozen) return frozenFlags[s.index];
      return s.flags;
    }
    catch(RuntimeException e)
    {
      // On failure the slot, its declaring type, index and the sizes of the type's tables are
      // dumped to standard output before the exception is rethrown unchanged.
      System.out.println("ComponentSlotMap.getFlags: " + s);
      System.out.println("  instance.type  " + getType());
      System.out.println("  slot.type:     " + s.getDeclaringType());
      System.out.println("  slot.index:    " + s.index);
      System.out.println("  slot.isFrozen: " + s.isFrozen);
      System.out.println("  type.slots.length:        " + getType().slots.length);
      System.out.println("  type.defaultFlags.length: " + getType().defaultFlags.length);
      e.printStackTrace();
      throw e;
    }
  }

  public void setFlags(Slot slot, int flags, Context cx)
  {
    NSlot s = (NSlot)slot;

    // short circuit
    if (getFlags(s) == flags) return;   

    // The short circuit above means no check, trap, event or audit happens when the flags already
    // match.
    BComponent instance = (BComponent)this.instance;
    
    // check the flags
    instance.checkSetFlags(slot, flags, cx);

    ////////////////////////////////////////////////////
    // trap for flags change to Transaction
    ////////////////////////////////////////////////////
    
    if (cx instanceof Transaction)
    {
      // Inside a Transaction the change is only queued on it; nothing is applied or fired here.
      Transaction txn = (Transaction)cx;
      txn.setFlags(instance, s, flags, null);
      return;
    }
    
    ////////////////////////////////////////////////////
    // trap for flags change to ComponentSpace
    ////////////////////////////////////////////////////
    
    TrapCallbacks trap = getSpaceTrap();
    // An enabled trap takes the change instead of applying it locally; a call made with
    // Context.commit skips the trap and falls through to the local update.
    if (trap != null && trap.isTrapEnabled() && cx != Context.commit)
    {
      trap.setFlags(instance, s, flags, cx);
      return;
    }

    ////////////////////////////////////////////////////
    // checkpoint check
    ////////////////////////////////////////////////////

    // check permissions
    BUser user = null;
    String oldFlags = null;
    // Without a user in the context no permission check, no old-flag capture and no audit take
    // place.
    if (cx != null && cx.getUser() != null)
    {
      user = cx.getUser();
      user.check(instance, BPermissions.adminWrite);
      // A protected value held in the property needs admin write of its own, on top of admin write
      // on the component.
      if ((s instanceof NProperty) && (get( (NProperty)s ) instanceof BIProtected))
        user.check( (BIProtected)get( (NProperty)s ), BPermissions.adminWrite);
      
      oldFlags = (Flags.encodeToString( getFlags( slot ) ));
    }

    int b = getFlags(slot) & Flags.METADATA;
    int a = flags & Flags.METADATA;

    // prepare to fire data recorder
    BDataRecoveryComponentRecorder rec = findRecoveryData(6, s, flags, cx);
    // The recorder is chosen and fed with the intended new flags; the event type 6 is the same id
    // COMPONENT_EVENT gives FLAGS_CHANGED.
    if (rec != null) 
      rec.record(BDataRecoveryComponentEvent.makeFlagsChangeEvent(instance, s.getName(), flags), cx);

    ////////////////////////////////////////////////////
    // finally change the flags!
    ////////////////////////////////////////////////////
    
    synchronized(instance)
    {
      // The comparison is repeated under the lock so a change that raced in since the short
      // circuit does not fire a second event.
      if (s.isFrozen)
      {             
        if (frozenFlags[s.index] == flags) return;   
        frozenFlags[s.index] = flags;
      }
      else  
      {
        if (s.flags == flags) return;   
        s.flags = flags;
      }
    }
    
    // Events are fired after the lock is released.
    fireComponentEvent(FLAGS_CHANGED, slot, null, null, cx);
    
    //audit
    
    if (user != null)
    {
      // Audits the flags as encoded strings, old value first.
      String newFlags = Flags.encodeToString( flags );
      audit( getAuditSlotPath( cx ), user, "Flags Changed", s.name, oldFlags, newFlags );
    }
  }

  ///////////////////////////////////////////////////////////////
  // Space/Running
  ///////////////////////////////////////////////////////////////

  public final BComponentSpace getSpace()
  {
    return space;
  }
  
  public final TrapCallbacks getSpaceTrap()
  {
    // An unmounted map has no trap, so its mutators always apply changes locally.
    if (space == null) return null;
    return space.getTrapCallbacks();
  }
  
  public void loadSlots()
  {
    // Runs the space's slot loading at most once per map and only while mounted; the loaded bit is
    // set afterwards so later calls return early.
    if (space == null) return;
    if (isBrokerPropsLoaded()) return;

    space.getLoadCallbacks().loadSlots((BComponent)instance);

    // FIXME: should run property observers for broker props here

    setBrokerPropsLoaded(true);
  }
  

  ///////////////////////////////////////////////////////////////
  // Subscriptions
  ///////////////////////////////////////////////////////////////

  public final boolean isSubscribed()
  {
    // Knobs make a component count as subscribed only while it is running; permanent subscription
    // counts regardless.
    if (isPermanentlySubscribed() ||
        ((knobCount > 0 || relationKnobCount > 0) && isRunning()))
      return true;
    for (int i = 0; i < subscribers.length; i++)
    {
      Subscriber s = null;
      try
      {
        // The field is read on each pass; if the read throws, s stays null, which is not a
        // PendingSubscriber, so the method reports subscribed.
        s = subscribers[i];
      }
      catch (Exception e) {}
      // Pending subscribers receive events but never make the component count as subscribed.
      if (!(s instanceof PendingSubscriber)) return true;
    }
    return false;
  }

  public final boolean isPermanentlySubscribed()
  {
    return (mask & PERMANENT_SUBSCRIBE) != 0;
  }

  public final void setPermanentlySubscribed(boolean b)
  {
    // Setting the current value again does nothing; otherwise the before and after subscription
    // states are compared under the lock so the space callbacks run only when the state actually
    // flips.
    if (b == isPermanentlySubscribed()) return;
    synchronized(instance)
    {
      boolean isSubscribed = isSubscribed();
      if (b)
        mask |= PERMANENT_SUBSCRIBE;
      else
        mask &= ~PERMANENT_SUBSCRIBE;
      boolean newSubscribed = isSubscribed();
      if (isSubscribed != newSubscribed)
      {
        if (newSubscribed)
          subscribe(true);
        else
          unsubscribe(true);
      }
    }
  }

  public Subscriber[] getSubscribers()
  {
    // Pending subscribers are filtered out, so the returned array can be shorter than the internal
    // one.
    int len = subscribers.length;
    List nonPendingSubs = new ArrayList();
    for (int i = 0; i < len; i++)
    {
      if (!(subscribers[i] instanceof PendingSubscriber))
        nonPendingSubs.add(subscribers[i]);
    }

    return (Subscriber[])nonPendingSubs.toArray(new Subscriber[nonPendingSubs.size()]);
  }

  /** True if locally subscribed to the event id */
  public boolean isSubscribed(int eventId)
  {
    // A kind with no event id in the tables is never considered subscribed.
    if (eventId == -1) return false;

    for (int i = 0; i < subscribers.length; i++)
    {
      Subscriber subscriber = subscribers[i];
      // Pending subscribers are unwrapped so their event masks count here even though they do not
      // count for isSubscribed().
      if (subscriber instanceof PendingSubscriber)
        subscriber = ((PendingSubscriber)subscriber).subscriber;
      if (subscriber.getMask().includes(eventId)) return true;
    }
    return false;
  }

  public final void subscribe(Subscriber s)
  {
    synchronized(instance)
    {
      // The state before the change is kept so callbacks run only on a transition from
      // unsubscribed to subscribed.
      boolean isSubscribed = isSubscribed();

      ///////////////////////////////////////////////////////
      // add a subscriber
      ///////////////////////////////////////////////////////

      boolean appendIt = true;
      for (int i = 0, len = subscribers.length; i < len; i++)
      {
        Subscriber sub = subscribers[i];
        // A subscriber that was registered as pending is promoted in place, keeping its position
        // in the array.
        if (sub instanceof PendingSubscriber &&
            ((PendingSubscriber)sub).subscriber == s)
        {
          subscribers[i] = s;
          appendIt = false;
          break;
        }
      }

      // The array is replaced rather than grown in place; the same subscriber added twice without
      // a pending entry ends up listed twice.
      if (appendIt)
      {
        Subscriber[] t = new Subscriber[subscribers.length+1];
        System.arraycopy(subscribers, 0, t, 0, subscribers.length);
        t[subscribers.length] = s;
        subscribers = t;
      }

      ///////////////////////////////////////////////////////
      // notify BComponent.subscribed, BValue.subscribed
      ///////////////////////////////////////////////////////

      if (isSubscribed == isSubscribed()) return;
      // Only the component-level callbacks run here; the space subscribe callbacks are left out by
      // passing false.
      subscribe(false);
    }
  }

  public final void unsubscribe(Subscriber s)
  {
    synchronized(instance)
    {
      boolean isSubscribed = isSubscribed();

      ///////////////////////////////////////////////////////
      // remove a subscriber
      ///////////////////////////////////////////////////////

      for (int i = 0; i<subscribers.length; ++i)
      {
        // Removes the first entry that is either the subscriber itself or a pending wrapper around
        // it.
        if (subscribers[i] == s ||
            (subscribers[i] instanceof PendingSubscriber &&
            ((PendingSubscriber)subscribers[i]).subscriber == s))
        {
          Subscriber[] t = new Subscriber[subscribers.length-1];
          System.arraycopy(subscribers, 0, t, 0, i);
          if (i < subscribers.length) System.arraycopy(subscribers, i+1, t, i, subscribers.length-i-1);
          subscribers = t;
          break;
        }
      }

      // TODO - unsubscribe everything on last unsub

      ///////////////////////////////////////////////////////
      // notify BComponent.unsubscribed, BValue.unsubscribed
      ///////////////////////////////////////////////////////

      if (isSubscribed == isSubscribed()) return;
      // Runs the component-level unsubscribe callbacks only when this removal ended the subscribed
      // state.
      unsubscribe(false);
    }
  }

  public final void unsubscribeAll()
  {
    synchronized(instance)
    {
      boolean isSubscribed = isSubscribed();
      // Drops every subscriber, real and pending; the component may still be subscribed through
      // permanent subscription or knobs while running.
      subscribers = noSubscribers;
      if (isSubscribed == isSubscribed()) return;
      // Unlike subscribe(Subscriber), this transition also notifies the space's subscribe
      // callbacks.
      unsubscribe(true);
    }
  }

  public final void subscribe(boolean notifyCallbacks)
  {
    try
    {
      // Each callback step is guarded separately, so a failure in the space callback still lets
      // the component's own subscribed hook run.
      if (notifyCallbacks && space != null) space.getSubscribeCallbacks().subscribe(new BComponent[] { (BComponent)instance }, 0);
    }
    catch(Throwable e) { e.printStackTrace(); }

    try
    {
      instance.fw(17, null, null, null, null);
      // The component's subscribed hook runs directly when unmounted or when the space fires
      // direct callbacks.
      if (space == null || space.fireDirectCallbacks()) ((BComponent)instance).subscribed();
    }
    catch(Throwable e) { e.printStackTrace();}
  }

  public final void unsubscribe(boolean notifyCallbacks)
  {
    try
    {
      // Mirror of subscribe(boolean): the space is told first, then fw, then the component's
      // unsubscribed hook.
      if (notifyCallbacks && space != null)
        space.getSubscribeCallbacks().unsubscribe(new BComponent[] { (BComponent)instance });
    }
    catch(Throwable e) { e.printStackTrace();}

    try
    {
      instance.fw(18, null, null, null, null);
      if (space == null || space.fireDirectCallbacks()) ((BComponent)instance).unsubscribed();
    }
    catch(Throwable e) { e.printStackTrace();}
  }

  /**
   * Holds whatever permissions a caller stored with setCachedPermissions; this map neither
   * computes nor clears them.
   */
  public final BPermissions getCachedPermissions() { return cachedPermissions; }

  public final void setCachedPermissions(BPermissions permissions)
  {
    this.cachedPermissions = permissions;
  }

  ///////////////////////////////////////////////////////////////
  // Event Firing
  ///////////////////////////////////////////////////////////////

  final void modified(NProperty prop, Context cx, BDataRecoveryComponentRecorder rec)
  {
    // Outgoing links on the property are propagated with no argument before the CHANGED event
    // fires.
    SlotKnobs k = getSlotKnobs(prop);
    if (k != null) k.propagate(null);    
    fireComponentEvent(CHANGED, prop, null, null, cx);
  }

  void batchModified(Property[] props, Context cx)
  {
    BComponent c = instance.asComponent();

    try
    {
      // Both notifications are guarded separately, so a failing fw call does not prevent
      // batchChanged.
      c.fw(30, props, cx, null, null);
    }
    catch(Exception e) { e.printStackTrace();}

    if (space == null || space.fireDirectCallbacks())
    {
      try
      {
        c.batchChanged(props, cx);
      }
      catch(Exception e) { e.printStackTrace();}
    }
  }

  protected void fireComponentEvent(int kind, Slot slot, Object val, String oldName, Context cx)
  {
    // Events fired before init completes are dropped entirely, including space and subscriber
    // notification.
    if(!isInitialized()) return;

    BComponent associatedBComponent = instance.asComponent();

    //////////////////////////////////////////////
    // firing BComponent events
    //////////////////////////////////////////////

    try
    {
      // First stage: the component is notified through fw for the kinds listed; the remaining
      // kinds do nothing here.
      switch(kind)
      {
        case ADDED:          associatedBComponent.fw(3,  slot, cx, null, null); break;
        case REMOVED:        associatedBComponent.fw(4,  slot, val, cx, null); break;
        case REORDERED:      associatedBComponent.fw(6,  cx, null, null, null); break;
        case PARENTED:       associatedBComponent.fw(7,  slot, val, cx, null);  break;
        case UNPARENTED:     associatedBComponent.fw(8,  slot, val, cx, null); break;
        case RENAMED:        associatedBComponent.fw(5,  slot, oldName, cx, null); break;
        case CHANGED:        associatedBComponent.fw(2,  slot, cx, null, null); break;
        case ACTION_INVOKED: associatedBComponent.fw(9,  slot, val, cx, null); break;
        case TOPIC_FIRED:    associatedBComponent.fw(10, slot, val, cx, null); break;
      }
    }
    catch(Exception e) { e.printStackTrace();}

    // Second stage: the component's own hooks run only when unmounted or when the space fires
    // direct callbacks.
    if (space == null || space.fireDirectCallbacks())
    {
      try
      {
        switch(kind)
        {
          case ADDED:        associatedBComponent.added((Property)slot, cx);   break;
          case REMOVED:      associatedBComponent.removed((Property)slot, (BValue)val, cx);  break;
          case REORDERED:    associatedBComponent.reordered(cx);  break;
          case PARENTED:     associatedBComponent.childParented((Property)slot, (BValue)val, cx);  break;
          case UNPARENTED:   associatedBComponent.childUnparented((Property)slot, (BValue)val, cx);  break;
          case FACETS_CHANGED: associatedBComponent.facetsChanged(slot, cx);  break;
          case RENAMED:      associatedBComponent.renamed((Property)slot, oldName, cx); break;
          case CHANGED:      associatedBComponent.changed((Property)slot, cx); break;
  
          case KNOB_ADDED:     associatedBComponent.knobAdded((Knob)val, cx);  break;
          case KNOB_REMOVED:   associatedBComponent.knobRemoved((Knob)val, cx);  break;
          case FLAGS_CHANGED:  associatedBComponent.flagsChanged(slot, cx);  break;
          case RECATEGORIZED:  associatedBComponent.recategorized(cx);    break;
          case RELATION_KNOB_ADDED: associatedBComponent.relationKnobAdded((RelationKnob)val, cx); break;
          case RELATION_KNOB_REMOVED: associatedBComponent.relationKnobRemoved((RelationKnob)val, cx); break;
  
          case TOPIC_FIRED:
          case ACTION_INVOKED:
          case STARTED:
          case STOPPED: break;
  
          // All eighteen defined kinds are handled above, so only an undefined kind reaches this;
          // the exception is caught and printed just below.
          default: throw new IllegalStateException();
        }
      }
      catch(Exception e) { e.printStackTrace();}
    }

    //////////////////////////////////////////////
    // ComponentSpace.space (type) event
    //////////////////////////////////////////////
    
    if (space != null)
    {
      // Third stage: structural kinds mark the component modified in its space; topic, action,
      // knob and lifecycle kinds do not.
      try
      {
        switch(kind)
        {
          case CHANGED:
          case ADDED:
          case REMOVED:
          case RENAMED:
          case REORDERED:
          case PARENTED:
          case UNPARENTED:
          case FLAGS_CHANGED:
          case FACETS_CHANGED:
          case RECATEGORIZED:
            space.modified(associatedBComponent, cx);
            break;
          default: break;
        }
      }
      catch(Exception e) { e.printStackTrace();}
    }

    //////////////////////////////////////////////
    // child (type) event (might be too expensive)
    //////////////////////////////////////////////
    
    BValue childBValue = null;
    // Fourth stage: picks the child value the event concerns; for REMOVED it is the removed value
    // passed in val, for the other kinds the current value of the slot.
    switch(kind)
    {
      case ADDED:        
        if (slot.isProperty())
          childBValue = get((NProperty)slot); break;
      case REMOVED:      childBValue = (BValue)val; break;
      case RENAMED:      
        if (slot.isProperty()) 
          childBValue = get((NProperty)slot); break;
      case REORDERED:   
        childBValue = null; break;
      case FLAGS_CHANGED: 
        if (slot.isProperty())
          childBValue = get((NProperty)slot); break;
      case FACETS_CHANGED: 
        if (slot.isProperty())
          childBValue = get((NProperty)slot); break;
      case KNOB_ADDED: 
        if (slot.isProperty())
          childBValue = get((NProperty)slot); break;
      case KNOB_REMOVED: 
        if (slot.isProperty())
          childBValue = get((NProperty)slot); break;
    }
    // Only child components get child events; the child's id comes from COMPONENT_CHILD_EVENT, so
    // kinds mapped to -1 there never match the child's subscribers.
    if (childBValue != null && childBValue.isComponent())
    {
      ComponentSlotMap childSlotMap = (ComponentSlotMap)childBValue.asComponent().fw(1);
      boolean isChildSubscribed = childSlotMap.isSubscribed(COMPONENT_CHILD_EVENT[kind]);
  
      // The space is asked by the child's type, so a space subscriber can follow children of a
      // type without subscribing to each one.
      boolean isChildSpaceSubscribed = getSpace() != null && getSpace().isSubscribed(childBValue.getType(), COMPONENT_CHILD_EVENT[kind]);
      if (isChildSpaceSubscribed || isChildSubscribed)   
      {
        BComponentEvent event = null;
        switch(kind)
        {
          // Added and removed child events carry this component as the parent; facet events carry
          // the new facets, rename events the old name as a BString.
          case ADDED:        event = new BComponentEvent(11, childBValue.asComponent(), null, associatedBComponent); break;
          case REMOVED:      event = new BComponentEvent(12, childBValue.asComponent(), null, associatedBComponent); break;
          case FACETS_CHANGED: event = new BComponentEvent(16, childBValue.asComponent(), null, (BFacets)val); break;
          case RENAMED:      event = new BComponentEvent(13, childBValue.asComponent(), null, BString.make(oldName)); break;
          case FLAGS_CHANGED: event = new BComponentEvent(15, childBValue.asComponent(), null, null); break;
        }
  
        // fire event on the child's subscribers
        Subscriber[] x = ((ComponentSlotMap)childBValue.asComponent().fw(1)).subscribers;
        // Each child subscriber is guarded separately so one failing subscriber does not stop
        // delivery to the rest.
        for(int i=0; i<x.length; ++i)
        {
          try 
          { 
            Subscriber subscriber = x[i];
            if (subscriber instanceof PendingSubscriber)
              subscriber = ((PendingSubscriber)subscriber).subscriber;
            subscriber.event(event);
          } 
          catch(Exception e) { e.printStackTrace(); }
        }
  
        // fire event on space if subscribed
        if (isChildSpaceSubscribed)
          getSpace().event(event);
      }
    }
    else if (kind == REORDERED && getSpace() != null)
    {
      // A reorder concerns every child at once, so each child component whose type the space
      // follows gets a reordered event naming this component; the child's own subscribers are not
      // told.
      BComponent[] kids = associatedBComponent.getChildComponents();
      for (int i=0; i<kids.length; ++i)
        if (getSpace().isSubscribed(kids[i].getType(), 14))
          getSpace().event(new BComponentEvent(14, kids[i], null, associatedBComponent));
    }
      
    //////////////////////////////////////////////
    // component events
    //////////////////////////////////////////////

    boolean isThisComponentSubscribed = isSubscribed(COMPONENT_EVENT[kind]);
    
    
    // Fifth stage: the event goes to this component's subscribers and space when either listens
    // for the kind's COMPONENT_EVENT id.
    boolean isThisComponentSpaceSubscribed = getSpace() != null && getSpace().isSubscribed(getType(), COMPONENT_EVENT[kind]);
    
    if (isThisComponentSpaceSubscribed || isThisComponentSubscribed)
    {
      BComponentEvent event = null;
      switch(kind)
      {
        case TOPIC_FIRED:
          event = new BComponentEvent(5, associatedBComponent, slot, (BValue)val); break;
        case REMOVED: 
          event = new BComponentEvent(2, associatedBComponent, slot, (BValue)val ); break;
        case REORDERED: 
          event = new BComponentEvent(4, associatedBComponent, null, null ); break;
        case ADDED: 
          // Added and changed events carry the property's current value, read after the change was
          // applied.
          BValue newVal = get((NProperty)slot);
          event = new BComponentEvent(1, associatedBComponent, slot, newVal ); break;
        case CHANGED: 
          BValue newval = get((NProperty)slot);
          event = new BComponentEvent(0, associatedBComponent, slot, newval); break; 
        case RENAMED: 
          event = new BComponentEvent(3, associatedBComponent, slot, BString.make(oldName)); break;
        // These returns end the whole method, so no public event exists for parenting.
        case PARENTED: 
          // non-public API, don't expose on BComponentEvent
          return;
        case UNPARENTED:
          // non-public API, don't expose on BComponentEvent
          return;
        case FLAGS_CHANGED: 
          event = new BComponentEvent(6, associatedBComponent, slot, null); break;
        case FACETS_CHANGED: 
          event = new BComponentEvent(7, associatedBComponent, slot, (BFacets)val); break;
        case RECATEGORIZED: 
          event = new BComponentEvent(10, associatedBComponent, null, (BCategoryMask )val); break;
        case KNOB_ADDED:
          event = new BComponentEvent(8, associatedBComponent, (Knob)val); break;
        case KNOB_REMOVED:
          event = new BComponentEvent(9, associatedBComponent, (Knob)val); break;
        case RELATION_KNOB_ADDED:
          event = new BComponentEvent(17, associatedBComponent, (RelationKnob)val); break;
        case RELATION_KNOB_REMOVED:
          event = new BComponentEvent(18, associatedBComponent, (RelationKnob)val); break;
        case STARTED:
          event = new BComponentEvent(19, associatedBComponent, null, null); break;
        case STOPPED:
          event = new BComponentEvent(20, associatedBComponent, null, null); break;
        // ACTION_INVOKED lands here and produces no component event, although it already ran fw in
        // the first stage.
        default: return;
      }
           
      // The subscribers field is read afresh in each pass; pending subscribers are unwrapped and
      // receive the event like real ones.
      for(int i=0; i<subscribers.length; ++i)
      {
        try
        {
          Subscriber subscriber = subscribers[i];
          if (subscriber instanceof PendingSubscriber)
            subscriber = ((PendingSubscriber)subscriber).subscriber;
          subscriber.event(event);
        }
        catch(Exception e) { e.printStackTrace(); }
      }
  
      // fire on space too
      if (isThisComponentSpaceSubscribed)
        getSpace().event(event);
    }
  }

  /**
   * Determine if an BDataRecoveryComponentRecorder implementation is interested in recording the event.
   * @param eventType Int code describing the event.
   * @param slot  The property that was affected by the operation, or null if not applicable.
   * @param cx    The context that was associated with the operation, or null.
   * @return the recorder to use, or null if no recorder can be found, or
   *         it is not interested in handling the event.
   */
  BDataRecoveryComponentRecorder findRecoveryData(int eventType, Slot slot, Context cx)
  {
    // Nothing is recorded before init, matching fireComponentEvent.
    if (!isInitialized()) return null;

    BComponent associatedBComponent = instance.asComponent();

    // The recorder is looked up per call for this map's space; it is returned only if it judges
    // the event critical, using the slot's current flags or -1 when there is no slot.
    BDataRecoveryComponentRecorder rec = Nre.getServiceManager().getDataRecoveryComponentRecorder(space);

    // Check if an applicable recovery implementation can be found or not.
    boolean interested = rec != null;

    // If we found a recovery service, check it's interested in this type of event
    if(interested) interested = rec.isEventCritical(eventType, associatedBComponent, slot, slot != null ? getFlags(slot) : -1, cx);

    //If it's not, return null
    if(!interested) return null;

    //Otherwise, return the found DR implementation.
    return rec;
  }


  /**
   * Determine if an BDataRecoveryComponentRecorder implementation is interested in recording the event.
   * @param eventType     Int code describing the event.
   * @param slot          The property that was affected by the operation, or null if not applicable.
   * @param intendedFlags The intended end result flags of the slot.
   * @param cx            The context that was associated with the operation, or null.
   * @return the recorder to use, or null if no recorder can be found, or
   *         it is not interested in handling the event.
   */
  BDataRecoveryComponentRecorder findRecoveryData(int eventType, Slot slot, int intendedFlags, Context cx)
  {
    // Same as the other overload except the recorder judges criticality against flags supplied by
    // the caller, which lets add and setFlags pass the flags the slot is about to get.
    if (!isInitialized()) return null;

    BComponent associatedBComponent = instance.asComponent();

    BDataRecoveryComponentRecorder rec = Nre.getServiceManager().getDataRecoveryComponentRecorder(space);

    // Check if an applicable recovery implementation can be found or not.
    boolean interested = rec != null;

    // If we found a recovery service, check it's interested in this type of event
    if(interested) interested = rec.isEventCritical(eventType, associatedBComponent, slot, intendedFlags, cx);

    //If it's not, return null
    if(!interested) return null;

    //Otherwise, return the found DR implementation.
    return rec;
  } 
  ///////////////////////////////////////////////////////////////
  // Knobs
  ///////////////////////////////////////////////////////////////

  public final SlotKnobs getSlotKnobs(NSlot slot)
  {
    // Frozen slots share one lazily allocated array indexed by slot index; dynamic slots hold
    // their knobs themselves.
    if (slot.isFrozen)
    {
      if (frozenKnobs == null) return null;
      return frozenKnobs[slot.index];
    }
    else
    {
      return slot.knobs;
    }
  }

  /**
   * Create and install a LocalKnob for the given link.
   *
   * @return the Knob created.
   */
  public final Knob installKnob(BLink link)
  {
    // Always installs a new knob; no existing knob is reused.
    return installKnob(new LocalKnob(link), false);
  }

  /**
   * Install a knob on its source slot.  If reuse is true and a knob
   * with the same id already exists, that knob is updated and returned.
   */
  public final NKnob installKnob(NKnob knob, boolean reuse)
  {
    // synchronize on component
    synchronized(instance)
    {
      ///////////////////////////////////////////////////////
      // lookup source slot
      ///////////////////////////////////////////////////////

      NSlot source = (NSlot)knob.getSourceSlot();
      // A knob whose source slot cannot be resolved is returned as is, without being counted or
      // stored.
      if (source == null) return knob;
      SlotKnobs slotKnobs = getSlotKnobs(source);

      ///////////////////////////////////////////////////////
      // reuse an existing knob with the same id
      ///////////////////////////////////////////////////////

      if (reuse && slotKnobs != null)
      {
        // Reuse keeps the existing knob object and its place, copying state from the new one;
        // knobCount does not change on this path.
        NKnob existing = slotKnobs.get(knob.id);
        if (existing != null)
        {
          // copy ephemeral state flags
          existing.copyFrom(knob);
          return existing;
        }
      }

      ///////////////////////////////////////////////////////
      // add a new knob
      ///////////////////////////////////////////////////////

      // if our subscription state changes, then account for it
      boolean wasSubscribed = isSubscribed();
      // The count is raised before the subscription check because knobs only count toward
      // subscription while running.
      knobCount++;
      boolean isSubscribed = isSubscribed();
      // Only local knobs trigger subscribe callbacks when the state flips, though remote knobs
      // still raise the count.
      if (knob.isLocal() && wasSubscribed != isSubscribed)
        subscribe(true);

      // depending on whether frozen, then add to slot or
      // frozen slot knobs table
      if (slotKnobs != null)
      {
        slotKnobs.add(knob);
      }
      else
      {
        // The first knob on a slot creates its SlotKnobs; for frozen slots the shared array is
        // allocated on demand with one entry per frozen slot.
        slotKnobs = new SlotKnobs((BComponent)instance, source, knob);
        if (source.isFrozen)
        {
          if (frozenKnobs == null)
            frozenKnobs = new SlotKnobs[getType().slots.length];
          frozenKnobs[source.index] = slotKnobs;
        }
        else
        {
          source.knobs = slotKnobs;
        }
      }

      ///////////////////////////////////////////////////////
      // notify
      ///////////////////////////////////////////////////////

      fireComponentEvent(KNOB_ADDED, source, knob, null, null);
      // Returns the passed knob itself, now installed.
      return knob;
    }
  }

  public final void uninstallKnob(BLink link)
  {
    // The link's knob is assumed to be an NKnob installed on this component.
    NKnob knob = (NKnob)link.getKnob();
    uninstallKnob(knob);
  }

  public final void uninstallKnob(NKnob knob)
  {
    // synchronize on component
    synchronized(instance)
    {
      ///////////////////////////////////////////////////////
      // remove the knob
      ///////////////////////////////////////////////////////

      // if our subscription state changes, then account for it
      boolean wasSubscribed = isSubscribed();
      // The count falls whether or not the knob is found in its slot's list below.
      knobCount--;
      boolean isSubscribed = isSubscribed();
      // Mirror of installKnob: only local knobs trigger unsubscribe callbacks when the state
      // flips.
      if (knob.isLocal() && wasSubscribed != isSubscribed)
        unsubscribe(true);

      // lookup source
      NSlot source = (NSlot)knob.getSourceSlot();

      // depending on whether frozen, remove from slot or
      // frozen slot knobs table
      if (source != null)
      {
        // A missing source still fires KNOB_REMOVED, with a null slot.
        SlotKnobs slotKnobs = getSlotKnobs(source);
        if (slotKnobs != null) slotKnobs.remove(knob);
      }

    ///////////////////////////////////////////////////////
    // notify
    ///////////////////////////////////////////////////////

      fireComponentEvent(KNOB_REMOVED, source, knob, null, null);
    }
  }

  public final void mergeKnobs(List<NKnob> list)
  {
    synchronized(instance)
    {
      ///////////////////////////////////////////////////////
      // phase1: merge old knobs with new list
      ///////////////////////////////////////////////////////

      NKnob[] old = getKnobs();
      // Phase one pairs current knobs with incoming ones by id; matched incoming entries are
      // nulled so phase two installs only the leftovers.
      NKnob[] add = list.toArray(new NKnob[list.size()]);
      int oldLen = old.length, addLen = add.length;
      for (int i=0; i<oldLen; ++i)
      {
        boolean match = false;
        for (int j=0; j<addLen; ++j)
        {
          // For example, current ids {1, 2} and incoming {2, 3}: 2 is merged in place, 1 is
          // uninstalled, and 3 is installed in phase two.
          if (add[j] != null && old[i].id == add[j].id)
          {
            // match old to add and perform merge
            old[i].copyFrom(add[j]);
            match = true;
            add[j] = null; // signal we know how to handle it now
            break;
          }
        }

        // if no match old is stale delete it
        if (!match) uninstallKnob(old[i]);
      }

      ///////////////////////////////////////////////////////
      // phase2: sync original old list with new list
      ///////////////////////////////////////////////////////

      for (int i=0; i<addLen; ++i)
        if (add[i] != null) installKnob(add[i], false);
    }
  }

  public int getKnobCount()
  {
    return knobCount;
  }

  public NKnob[] getKnobs()
  {
    // Empty result without walking the tables when no knob is counted.
    if (knobCount == 0) return noKnobs;

    // Frozen-slot knobs are gathered first, then those on dynamic properties in table order.
    List acc = new ArrayList();
    if (frozenKnobs != null)
      for (int i=0; i<frozenKnobs.length; ++i)
        if (frozenKnobs[i] != null) frozenKnobs[i].appendTo(acc);
    if (table != null)
    {
      for (int i=0; i<table.count; ++i)
      {
        NProperty prop = table.slots[i];
        if (prop.knobs != null) prop.knobs.appendTo(acc);
      }
    }

    NKnob[] knobs = new NKnob[acc.size()];
    knobs = (NKnob[])acc.toArray(knobs);
    return knobs;
  }

  public NKnob[] getKnobs(Slot slot)
  {
    // A slot with no knobs yields a new empty array rather than null.
    SlotKnobs slotKnobs = getSlotKnobs((NSlot)slot);
    if (slotKnobs == null)
    {
      return new NKnob[0];
    }
    else
    {
      return slotKnobs.list();
    }
  }


  ///////////////////////////////////////////////////////////////
  // Relation Knobs
  ///////////////////////////////////////////////////////////////

  /**
   * Create a LocalRelationKnob with the given relation.  
   *
   * @return the Knob created.
   */
  public final RelationKnob installRelationKnob(BRelation relation)
  {
    // Always installs a new relation knob; no existing one is reused.
    return installRelationKnob(new LocalRelationKnob(relation), false);
  }

  public final NRelationKnob installRelationKnob(NRelationKnob knob, boolean reuse)
  {
    // synchronize on component
    synchronized(instance)
    {
      // Relation knobs live on the component as a whole, not on a slot, so reuse looks them up by
      // id there.
      if (reuse && componentKnobs != null)
      {
        NRelationKnob existing = componentKnobs.get( knob.id);
        if (existing != null)
        {
          // copy ephemeral state flags
          existing.copyFrom(knob);
          return existing;
        }
      }

      ///////////////////////////////////////////////////////
      // add a new knob
      ///////////////////////////////////////////////////////

      // if our subscription state changes, then account for it
      boolean wasSubscribed = isSubscribed();
      // Counting and subscription handling match installKnob, using relationKnobCount instead.
      relationKnobCount++;
      boolean isSubscribed = isSubscribed();
      if (knob.isLocal() && wasSubscribed != isSubscribed)
        subscribe(true);

      // add to the component knobs
      if (componentKnobs != null)
        componentKnobs.add(knob);
      else
        componentKnobs = new ComponentKnobs((BComponent)instance, knob);

      ///////////////////////////////////////////////////////
      // notify
      ///////////////////////////////////////////////////////

      fireComponentEvent(RELATION_KNOB_ADDED, null, knob, null, null);
      return knob;
    }
  }

  public final void uninstallRelationKnob(BRelation relation)
  {
    uninstallRelationKnob((NRelationKnob)relation.getRelationKnob());
  }

  public final void uninstallRelationKnob(NRelationKnob knob)
  {
    // synchronize on component
    synchronized(instance)
    {
      ///////////////////////////////////////////////////////
      // remove the knob
      ///////////////////////////////////////////////////////

      // if our subscription state changes, then account for it
      boolean wasSubscribed = isSubscribed();
      // Mirror of installRelationKnob; the relation knobs table is expected to exist once a
      // relation knob has been installed.
      relationKnobCount--;
      boolean isSubscribed = isSubscribed();
      if (knob.isLocal() && wasSubscribed != isSubscribed)
        unsubscribe(true);

      // remove from the map
      componentKnobs.remove( knob );

      ///////////////////////////////////////////////////////
      // notify
      ///////////////////////////////////////////////////////
      fireComponentEvent(RELATION_KNOB_REMOVED, null, knob, null, null);
    }
  }

  public final void mergeRelationKnobs(List<NRelationKnob> list)
  {
    synchronized(instance)
    {
      ///////////////////////////////////////////////////////
      // phase1: merge old knobs with new list
      ///////////////////////////////////////////////////////

      NRelationKnob[] old = getRelationKnobs();
      // Same two-phase merge as mergeKnobs, matched by id against the relation knobs.
      NRelationKnob[] add = list.toArray( new NRelationKnob[ list.size()]);
      int oldLen = old.length, addLen = add.length;
      for (int i=0; i<oldLen; ++i)
      {
        boolean match = false;
        for (int j=0; j<addLen; ++j)
        {
          if (add[j] != null && old[i].id == add[j].id)
          {
            // match old to add and perform merge
            old[i].copyFrom(add[j]);
            match = true;
            add[j] = null; // signal we know how to handle it now
            break;
          }
        }

        // if no match old is stale delete it
        if (!match) uninstallRelationKnob(old[i]);
      }

      ///////////////////////////////////////////////////////
      // phase2: sync original old list with new list
      ///////////////////////////////////////////////////////

      for (int i=0; i<addLen; ++i)
      {
        if (add[i] != null) installRelationKnob(add[i], false);
      }
    }
  }

  public int getRelationKnobCount()
  {
    return relationKnobCount;
  }

  public NRelationKnob[] getRelationKnobs()
  {
    // Shared empty array when no relation knob was ever installed.
    if (componentKnobs == null) return noRelationKnobs;
    return componentKnobs.list();
  }

  public NRelationKnob getRelationKnob(String id)
  {
    if (componentKnobs == null)
      return null;
    return componentKnobs.get(id);
  }


  ///////////////////////////////////////////////////////////////
  // Actions
  ///////////////////////////////////////////////////////////////

  public final BValue invoke(Action action, BValue arg, Context cx)
  {
    // Invocation from outside the component honours the async flag.
    return invoke(action, arg, cx, false);
  }

  public final BValue invoke(Action action, BValue arg, Context cx, boolean inThis)
  {
    BComponent instance = (BComponent)this.instance;
    Object handle;

    ////////////////////////////////////////////////////
    // trap for action invoke to ComponentSpace
    ////////////////////////////////////////////////////
    
    TrapCallbacks trap = getSpaceTrap();
    // An enabled trap performs the invocation and its result is returned; Context.commit bypasses
    // it.
    if (trap != null && trap.isTrapEnabled() && cx != Context.commit)
    {
      return trap.invoke(instance, action, arg, cx);
    }
    
    ////////////////////////////////////////////////////
    // checkpoint check
    ////////////////////////////////////////////////////

    // permission check
    BUser user = null;
    // Invoke permission is checked only when the context carries a user, and only then is the call
    // audited.
    if (cx != null && cx.getUser() != null)
    {
      user = cx.getUser();
      user.checkInvoke(instance, action);
    }

    ////////////////////////////////////////////////////
    // Fire an async action on the component's worker
    // thread rather than invoking it synchronously.
    ////////////////////////////////////////////////////

    if (Flags.isAsync(instance, action) && !inThis)   
    {                                                
      // An async action with inThis false is posted to the component and returns null at once; no
      // knob propagation, event or audit happens on this path.
      try         
      {           
        instance.post(action, arg, cx);      
      }           
      catch(Throwable e) { e.printStackTrace();}
      
      // short circuit for null return value
      return null;
    }                                                

    ////////////////////////////////////////////////////
    // we are finally ready to properly invoke action!
    ////////////////////////////////////////////////////

    BValue bvalReturn;

    try
    {
      // Frozen actions dispatch by their index; dynamic ones call the BAction held in the
      // property.
      if (action.isFrozen())  // optimized path
        bvalReturn = (BValue)invoke(((NAction)action).index, instance, arg, cx);
      else
        bvalReturn = (BValue)((BAction)((NActionProperty)action).value).invoke(instance, arg);
    }
    catch(UnhandledSlotException e)
    {
      // A frozen action the component does not handle surfaces as a missing slot.
      e.printStackTrace();
      throw new NoSuchSlotException(getType(), action);
    }
    catch(Throwable e)
    {
      // Any other failure of the action, including errors, is wrapped, so knobs, events and audit
      // are skipped.
      throw new ActionInvokeException(e);
    }
    
    ////////////////////////////////////////////////////
    // post action event for links
    ////////////////////////////////////////////////////
    
    try
    {
      // Linked targets receive the action's argument; failures there are printed and do not affect
      // the return value.
      SlotKnobs k = getSlotKnobs((NSlot)action);
      if (k != null) k.propagate(arg);
    }
    catch(Throwable e) { e.printStackTrace(); }

    ////////////////////////////////////////////////////
    // fire events
    ////////////////////////////////////////////////////

    fireComponentEvent(ACTION_INVOKED, action, arg, null, cx);

    ////////////////////////////////////////////////////
    // audit
    ////////////////////////////////////////////////////
    
    if (user != null && !Flags.isNoAudit(instance, action))
      audit(getAuditSlotPath( cx), user, "Invoked", action.getName(), null, toAuditString(instance, action, arg, cx));

    return bvalReturn;
  }

  ///////////////////////////////////////////////////////////////
  // Topics
  ///////////////////////////////////////////////////////////////

  public final void fire(Topic topic, BValue arg, Context cx)
  {
    // Topic firing has no permission check, trap or audit: links get the event value, then the
    // TOPIC_FIRED event fires.
    SlotKnobs k = getSlotKnobs((NSlot)topic);
    if (k != null) k.propagate(arg);
    fireComponentEvent(TOPIC_FIRED, topic, arg, null, cx);
  }

  ///////////////////////////////////////////////////////////////
  // Lifecycle
  ///////////////////////////////////////////////////////////////

  public final void start()
  {
    // A component whose parent slot carries the noRun flag is never started.
    if (propertyInParent != null && Flags.isNoRun(parent.instance, propertyInParent)) return;
    if (!isRunning())
    {
      // A restricted component is checked against its parent before starting; if the check fails
      // it is removed from the parent and left stopped.
      if(getParent() != null && this.instance.getType().is( BIRestrictedComponent.TYPE ))
      {
        try
        {
          ((BIRestrictedComponent)this.instance).checkParentForRestrictedComponent(getParent().asComponent(), (Context)null );
        }
        catch(Throwable e)
        {
          serviceLog.log(Level.SEVERE, "Unable to start duplicate restricted component: " + this.instance.asComponent().toDisplayPathString(null) + ". This component will be removed.", e);
          getParent().asComponent().remove(this.instance);
          return;
        }
      }
      synchronized(instance)
      {
        // if our subscription state changes, then account for it
        boolean wasSubscribed = isSubscribed();
        // Running is set before the engine starts so that knobs count toward subscription while
        // the engine works.
        setRunning(true);

        BComponent instance = (BComponent)this.instance;
        Nre.getEngineManager().start(instance);

        boolean isSubscribed = isSubscribed();
        if (wasSubscribed != isSubscribed)
          subscribe(true);

        // STARTED fires while still holding the component's lock.
        fireComponentEvent(STARTED, null, null, null, null);
      }
    }
  }

  public final void stop()
  {
    // Stopping an already stopped component does nothing.
    if (isRunning())
    {
      synchronized(instance)
      {
        // if our subscription state changes, then account for it
        boolean wasSubscribed = isSubscribed();
        setRunning(false);

        BComponent instance = (BComponent)this.instance;
        Nre.getEngineManager().stop(instance);

        boolean isSubscribed = isSubscribed();
        if (wasSubscribed != isSubscribed)
          unsubscribe(true);

        fireComponentEvent(STOPPED, null, null, null, null);
      }
    }
  }

  ///////////////////////////////////////////////////////////////
  // Tree Nav
  ///////////////////////////////////////////////////////////////

  public final BComplex getParent() 
  { 
    // Returns the parent map's instance, which may be a non-component complex.
    if (parent == null) 
      return null; 
    else  
      return (BComplex)parent.instance; 
  }

  public final Property getPropertyInParent() { return super.getPropertyInParent(); }

  ///////////////////////////////////////////////////////////////
  // Parenting
  ///////////////////////////////////////////////////////////////

  final void parent(NProperty prop, 
                    ComplexSlotMap parent, 
                    Context cx, 
                    TransferListener listener,
                    BDataRecoveryComponentRecorder recover, 
                    BDataRecoveryComponentEvent data)
  {
    // Here the second argument is the slot map of the value being added, as add passes it, so map
    // below is the child's map; recording is done here rather than by the superclass.
    super.parent(prop, parent, cx, listener, null, null);
    if (space != null)
      space.childParented((BComponent)instance, prop, parent.instance, cx);
    fireComponentEvent(PARENTED, prop, parent.instance, null, cx);

    // Child components are mounted into this space and started; links and relations are activated;
    // other values are only recorded.
    if (parent.instance.isComponent())
    {
      ComponentSlotMap map = (ComponentSlotMap)parent;

      // the child must not already be running
      if (map.isRunning()) throw new IllegalStateException("Child is running?");

      try
      {
        // If mounting the child fails, the parenting is undone and UNPARENTED fired before the
        // exception is rethrown, so add can remove the slot again.
        if (space != null) map.mount(space, cx, listener);
      }
      catch(RuntimeException e)
      {
        super.unparent(prop, parent, cx);
        if (space != null) space.childUnparented((BComponent)instance, prop, parent.instance, cx);
        fireComponentEvent(UNPARENTED, prop, parent.instance, null, cx);
        throw e;
      }
      
      //Record the parent call.
      if(recover != null && data != null) 
        recover.record(data, cx);

      // start according to context
      if (isRunning() && getContextFacet(cx, "niagaraAutoStart", true))
        map.start();
    }
    // Not a component, but a link
    else if (parent.instance instanceof BLink)
    {
      //Record the parent call.
      if(recover != null && data != null) 
        recover.record(data, cx);
      // A link is activated only while this component is running.
      if(isRunning()) EngineUtil.activate((BLink)parent.instance);
    }
    else if (parent.instance instanceof BRelation)
    {
      //Record the parent call.
      if(recover != null && data != null) 
        recover.record(data, cx);
      if(isRunning()) EngineUtil.activate((BRelation)parent.instance);
    }
    //Not a link or component
    else
    {
      //Record the parent call.
      if(recover != null && data != null) 
        recover.record(data, cx);
    }
  }

  final void unparent(NProperty prop, ComplexSlotMap parent, Context cx)
  {
    // Reverse of parent: the second argument is the child's map, which is stopped and unmounted
    // before the superclass detaches it.
    if (parent.instance.isComponent())
    {
      // stop if component
      ComponentSlotMap map = (ComponentSlotMap)parent;
      map.stop();

      // unmount if space != null
      if (space != null) map.unmount(cx);
    }
    else if (parent.instance instanceof BLink)
    {
      EngineUtil.deactivate((BLink)parent.instance);
    }
    else if (parent.instance instanceof BRelation)
    {
      EngineUtil.deactivate( (BRelation)parent.instance );
    }

    // UNPARENTED fires after the detach and space notification.
    super.unparent(prop, parent, cx);
    if (space != null)
      space.childUnparented((BComponent)instance, prop, parent.instance, cx);
    fireComponentEvent(UNPARENTED, prop, parent.instance, null, cx);
  }

  public void deactivating(BLink link)
  {
    try
    {
      // reset a frozen target property to its default value
      Slot slot = link.getTargetSlot();
      // Only frozen target properties are reset; dynamic targets and non-property slots keep their
      // values.
      if (!slot.isProperty() || !slot.isFrozen()) return;

      Property prop = slot.asProperty();
      // A new copy of the default is set, so the shared default instance is not stored in the
      // component.
      BValue v = prop.getDefaultValue().newCopy();
      instance.set(prop, v);
    }
    catch(Throwable e) { e.printStackTrace(); }
  }

  ///////////////////////////////////////////////////////////////
  // Mounting
  ///////////////////////////////////////////////////////////////

  public final void mount(BComponentSpace space, Context cx, TransferListener listener)
  {
    // Checks against the mounting user run only when the context has one; non-superusers cannot
    // mount program code, program objects, user services or category services.
    if(cx != null && cx.getUser() != null)
    {
      if(PROG_CODE_TYPE_INFO == null)
        PROG_CODE_TYPE_INFO = BTypeSpec.make("program","Code").getTypeInfo();
      if(PROG_OBJ_TYPE_INFO == null)
        PROG_OBJ_TYPE_INFO = BTypeSpec.make("program","Program").getTypeInfo();
        
      //Restrict any program code and program objects being added by non-superusers
      if((getType().is( PROG_CODE_TYPE_INFO ) || getType().is( PROG_OBJ_TYPE_INFO )) && !cx.getUser().getPermissions().isSuperUser())
        throw new IllegalChildException("baja", "RestrictedProgramObjException", null);
        
      //Restrict any services being added by non-superusers.
      if((getType().is( BUserService.TYPE ) || getType().is( BCategoryService.TYPE )) && !cx.getUser().getPermissions().isSuperUser() )
        throw new IllegalChildException("baja", "RestrictedServiceException", new Object[] {getType()});
      
      
      // A user being mounted must not hold permissions the mounting user lacks: ANDing both maps
      // must leave the new user's map unchanged.
      if(getType().is( BUser.TYPE ))
      {
        BPermissionsMap copy = cx.getUser().getPermissions();
        BPermissionsMap current = ((BUser)instance).getPermissions();
        BPermissionsMap newcurrent = copy.and(current);
        if(!current.equals(newcurrent))
          throw new IllegalChildException("baja", "RestrictedUserAddException", new Object[] {getType()});
      }
    }
    
    // Legal-child rules are rechecked on mount, not only on add.
    if (parent != null)
      ObjectUtil.checkForLegalChild(parent.instance.asComponent(), instance, cx);

    // The space is notified before this map's space field is set.
    space.fw(101, this, null, null, null);

    this.space = space;

    if (instance instanceof BIService)
    {
      // Service components are registered with the service manager as they enter a space.
      Nre.getServiceManager().register((BComponent & BIService)instance);
    }

    // Children are mounted now unless the space loads lazily and this component's slots are not
    // loaded yet.
    if (!space.getLoadCallbacks().isLazyLoad() || isBrokerPropsLoaded())
    {
      int i=0;
      for(SlotCursor c=getProperties(); c.nextComponent(); ++i)
      {
        try
        {
          getComponentSlotMap((BComponent)c.get()).mount(space, cx, listener);
        }
        catch(RuntimeException e)
        {
          // If a child fails to mount, this component is unmounted again before the exception
          // propagates.
          unmount(cx);
          throw e;
        }

        // update status every eight children we mount
        if (listener != null && i % 8 == 0)
          listener.updateStatus("Mounting \"" + TransferStrategy.toString(instance) + "\"...");
      }
    }
  }

  public final void unmount(Context cx)
  {
    // Services are unregistered as they leave the space, mirroring mount.
    if (instance instanceof BIService)
    {
      Nre.getServiceManager().unregister((BComponent & BIService)instance);
    }
    
    // By default indirect links and relations leaving with this component are removed from their
    // targets; the context facet can request deactivation instead.
    boolean removeLinks =  getContextFacet(cx, "niagaraRemoveLinks", true);
    
    // must deactivate any indirect links 
    
    NKnob[] knobs = getKnobs();
    for(int i=0; i<knobs.length; ++i)
    {
      // Only indirect links are handled here; direct links are left alone.
      BLink link = knobs[i].getLink();
      if (link != null && link.isIndirect())
      {
        try
        {
        
          // find target component
          BComponent targetComp = link.getTargetComponent();

          // Removal uses Context.commit so it bypasses traps and transactions.
          if (removeLinks)
          {
            // remove from target
            targetComp.remove(link.getPropertyInParent(), Context.commit);
          }
          else
          {
            // deactivate link
            getComponentSlotMap(targetComp);
            EngineUtil.deactivate(link);    
          }
        }
        catch(Throwable e) { e.printStackTrace(); }
      }      
    }

    //BRelation Unmount
    NRelationKnob[] relationKnobs = getRelationKnobs();
    for(int i=0; i < relationKnobs.length; ++i)
    {
      // Relations are handled the same way, using the relation's parent component as the target.
      BRelation relation =relationKnobs[i].getRelation();
      if (relation != null && relation.isIndirect())
      {
        try
        {
          
          BComponent targetComp = relation.getParent().asComponent();

          if (removeLinks)
          {
            targetComp.remove(relation.getPropertyInParent(), Context.commit);
          }
          else
          {
            getComponentSlotMap(targetComp);
            EngineUtil.deactivate( relation );
          }
        }
        catch(Throwable e) { e.printStackTrace(); }
      }
    }
    // Subscribers are dropped before leaving the space, and the space is notified before the field
    // is cleared.
    unsubscribeAll();
    if (space != null) space.fw(102, this, null, null, null);
    space = null;

    // TODO - maybe inline to avoid materializing parts of tree that not loaded?

    for(SlotCursor c=getProperties(); c.nextComponent(); )
    {
      // Children are unmounted after this map's space is cleared.
      getComponentSlotMap((BComponent)c.get()).unmount(cx);
    }
  }

  ///////////////////////////////////////////////////////////////
  // Add
  ///////////////////////////////////////////////////////////////

  public final void checkAdd(String name, int flags, BValue val, BFacets facets, Context cx)
  {
    BComponent instance = (BComponent)this.instance;

    // Null values and adding the component to itself are refused before the component's own checks
    // run.
    if (val == null)
      throw new NullPointerException();

    if (val == instance)
      throw new IllegalArgumentException("value == this");

    // check the add itself
    instance.checkAdd(name, val, flags, facets, cx);

    if ( val.isComponent() )
    {
      BComponent parent = instance;
      BComponent child = val.asComponent();
      
      // Inside an unrestricted folder the child's own parent check is skipped, but the folder's
      // child check still applies.
      boolean allowFolders = parent instanceof BUnrestrictedFolder;

      // for scope
      if (! parent.isChildLegal(child))
        throw new IllegalChildException("baja", "IllegalChildException.parentAndChild", new Object[]{ getType(), val.getType() });

      // for scope
      if (!allowFolders && !child.isParentLegal(parent) )
        throw new IllegalParentException("baja", "IllegalParentException.parentAndChild", new Object[]{ getType(), val.getType() });
    }
  }

  public final Property add(String unescaped,
                            int flags,
                            BValue val,
                            ComplexSlotMap val_map,
                            BFacets facets,
                            Context cx,
                            TransferListener listener)
  {
    BComponent instance = (BComponent)this.instance;
    // A null facets argument becomes BFacets.NULL before checks and storage.
    if (facets == null)
      facets = BFacets.NULL;
    // Validation runs before the transaction and trap diversions, so invalid adds fail in all
    // three paths.
    checkAdd(unescaped, flags, val, facets, cx);

    ////////////////////////////////////////////////////
    // trap for property add to Transaction
    ////////////////////////////////////////////////////

    if (cx instanceof Transaction)
    {
      ((Transaction)cx).add(instance, unescaped, val, flags, facets, null);
      // In a Transaction the add is only queued and no property exists yet, so null is returned.
      return null;
    }

    ////////////////////////////////////////////////////
    // trap for property add to ComponentSpace
    ////////////////////////////////////////////////////

    TrapCallbacks trap = getSpaceTrap();
    if (trap != null && trap.isTrapEnabled() && cx != Context.commit)
    {
      // The trap's property is returned in place of a locally created one.
      return trap.add(instance, unescaped, val, flags, facets, cx);
    }

    ////////////////////////////////////////////////////
    // checkpoint check
    ////////////////////////////////////////////////////

    // check permissions
    BUser user = null;
    if (cx != null && cx.getUser() != null)
    {
      user = cx.getUser();
      // Adding requires admin write on this component.
      user.check(instance, BPermissions.adminWrite);
    }

    ////////////////////////////////////////////////////
    // initialize the new property
    ////////////////////////////////////////////////////

    NProperty prop;

    synchronized(instance)
    {
      ////////////////////////////////////////////////////
      // set the property name
      ////////////////////////////////////////////////////

      String name;
      // A null name uses the escaped type name as the base; a name ending in "?" uses the escaped
      // text before it; both are made unique against this map.
      if (unescaped == null)
        name = ObjectUtil.generateUniqueSlotName(EscUtil.slot.escape(val.getType().getTypeName()), this);
      else  if (unescaped.endsWith("?"))  // special syntax for generating name base on type
      {
        unescaped = EscUtil.slot.escape(unescaped.substring(0, unescaped.length()-1));
        SlotPath.verifyValidName(unescaped);
        name = ObjectUtil.generateUniqueSlotName(unescaped, this);
      }
      else
        name = unescaped;

      // Name checks happen under the lock so two concurrent adds of one name cannot both pass.
      Slot existingSlot = getSlot(name);
      if (existingSlot != null)
        throw new DuplicateSlotException(existingSlot);

      SlotPath.verifyValidName(name);

      ////////////////////////////////////////////////////
      // a non-simple value must not already be parented
      ////////////////////////////////////////////////////

      if (!val.isSimple() && val_map.parent != null)
        throw new AlreadyParentedException(name);

      ////////////////////////////////////////////////////
      // initialize the new property
      ////////////////////////////////////////////////////

      // initialize the property object itself
      if (val instanceof BAction)
        prop = new NActionProperty(name, flags, (BAction)val, facets);
      else if (val instanceof BTopic)
          prop = new NTopicProperty(name, flags, (BTopic)val, facets);
      else
        prop = new NProperty(name, flags, val, facets);

      // Dynamic properties are declared by the component's own type.
      prop.declaringType = instance.getType();

      //conditionally record the add

      BDataRecoveryComponentRecorder rec = findRecoveryData(1, prop, flags, cx);
      BDataRecoveryComponentEvent op = null;

      // The recovery event is built now but recorded only after the slot is in place: by parent
      // for complex values, or directly for simple ones.
      if(rec != null) op = BDataRecoveryComponentEvent.makeAddEvent(instance, name, val, flags, facets);

      ////////////////////////////////////////////////////
      // add the slot to dynamic table
      ////////////////////////////////////////////////////

      // create the table object if necessary
      if (table == null)
        table = new DynamicTable(getType().slots.length);

      // register the slot in the table
      table.put(prop);

      ////////////////////////////////////////////////////
      // call parent for additional containment semantics
      ////////////////////////////////////////////////////

      if (!val.isSimple())
      {
        try
        {
          parent(prop, val_map, cx, listener, rec, op);
        }
        catch(RuntimeException e)
        {
          // A failed parenting removes the slot again so the table does not keep a half-added
          // property.
          table.remove(prop);
          throw e;
        }
      }
      else if (rec != null && op != null) rec.record(op, cx);
    }

    ////////////////////////////////////////////////////
    // finally notify about the change
    ////////////////////////////////////////////////////

    fireComponentEvent(ADDED, prop, null, null, cx);
    
    //notify the global BNavRoot object
    if (checkNavEvent(val) != null)
      BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeAdded(instance, prop.name, cx));

    // audit
    if (user != null)
    {
      // Audit text for the value comes from toAuditString.
      audit(getAuditSlotPath( cx), user, "Added", prop.name, null, toAuditString(instance, prop, val, cx));
    }


    // notify the tag dictionary of an added tag
    checkTagAdded(instance, prop, cx);

    // The actual property object is returned, whose name may differ from the requested one.
    return prop;
  }

  public boolean contains( String name )
  {
    // Lazy slots are loaded first so the name check also sees loaded properties.
    loadSlots();
    Slot s = getSlot(name);
    return s != null;
  }


  ///////////////////////////////////////////////////////////////
  // Remove
  ///////////////////////////////////////////////////////////////

  public final BValue remove(Property slot, Context cx)
  {
    // Only dynamic properties can be removed.
    if (slot.isFrozen()) throw new FrozenSlotException(slot);
    if (table == null) throw new NoSuchSlotException(getType(), slot);

    BComponent instance = (BComponent)this.instance;

    instance.checkRemove(slot, cx);

    NProperty prop = (NProperty)slot;
    // Value and flags are read before any diversion so later steps still see them after the slot
    // is gone.
    BValue val = prop.value; // grab now before calling changes
    int flags = getFlags(slot);

    ////////////////////////////////////////////////////
    // trap for remove to Transaction
    ////////////////////////////////////////////////////

    if (cx instanceof Transaction)
    {
      ((Transaction)cx).remove(instance, prop, null);
      // In a Transaction the removal is only queued and null is returned; the trap path likewise
      // returns null.
      return null;
    }

    ////////////////////////////////////////////////////
    // trap for remove to ComponentSpace
    ////////////////////////////////////////////////////

    TrapCallbacks trap = getSpaceTrap();
    if (trap != null && trap.isTrapEnabled() && cx != Context.commit)
    {
      trap.remove(instance, prop, cx);
      return null;
    }

    ////////////////////////////////////////////////////
    // checkpoint check
    ////////////////////////////////////////////////////

    // check permissions
    BUser user = null;
    if (cx != null && cx.getUser() != null)
    {
      user = cx.getUser();
      user.check(instance, BPermissions.adminWrite);
      if (val instanceof BIProtected)
        user.check((BIProtected)val, BPermissions.adminWrite);
    }
    
    
    BDataRecoveryComponentRecorder rec = findRecoveryData(2, prop, cx);
    if(rec != null)
    {
      rec.record(BDataRecoveryComponentEvent.makeRemoveEvent(instance, prop.getName()), cx);
    }

    // In a mounted, non-proxy space, removing a plain property first removes the links attached to
    // it in both directions; failures there are printed and the removal continues.
    try
    {
      // We dont use NProperty.isLink here because proxied links are not really links yet.
      if (space != null && !space.isProxyComponentSpace() && !(val instanceof BComponent) && !(val instanceof BLink))
      {
        // get target and source links that are material (active)
        NKnob[] knobs = getKnobs(prop);
        // Outgoing links are removed from their target components.
        for(int i=0; i<knobs.length; ++i) removeLink(knobs[i]);
        BLink[] links = instance.getLinks(prop);
        // Incoming links are properties of this component and are removed through remove itself.
        for(int i=0; i<links.length; ++i) removeLink(links[i]);
      }
    }
    catch(Exception e) { e.printStackTrace(); }
    synchronized(instance)
    {
      // unparent the child
      if (!val.isSimple())
      {
        // Complex values are stopped, unmounted and detached before their slot leaves the table.
        unparent((NProperty)prop, getSlotMap(val), cx);
      }

      ////////////////////////////////////////////////////
      // remove the slot dynamic table
      ////////////////////////////////////////////////////

      table.remove(prop);
      prop.index = -1;  // mark as unmounted TODO: is this necessary?
    }

    // The removed value is passed along so listeners can still inspect it.
    fireComponentEvent(REMOVED, prop, val, null, cx);
    
    //BNavRoot Event
    if (checkNavEvent(val) != null)
      BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeRemoved(instance, prop.name, cx));

    // Audit
    if (user != null)
    {
      audit(getAuditSlotPath( cx ), user, "Removed", prop.name, toAuditString(instance, slot, val, cx), null);
    }

    // notify the tag dictionary of a removed tag
    checkTagRemoved(instance, prop, cx);

    return val;
  }
  
  /**
   * Does nothing when the knob no longer resolves to a target component or link.
   */
  private void removeLink(Knob knob)
  {
    BComponent target = knob.getTargetComponent();
    BLink link = knob.getLink();
    if ( target == null || link == null ) return;
    target.remove( link );
  }
  
  /**
   * Runs with a null context, so no permission check or audit applies to this nested removal.
   */
  private void removeLink(BLink link)
  { 
    remove(link.getPropertyInParent(), null);
  }
  
  private void removeRelation(RelationKnob knob)
  {
    BComponent relationComponent = knob.getRelationComponent();
    BRelation relation = knob.getRelation();
    if(relationComponent == null || relation == null) return;
    relationComponent.remove( relation );
  }
  
  ///////////////////////////////////////////////////////////////
  // Rename
  ///////////////////////////////////////////////////////////////

  public final void rename(Property slot, String newName, Context cx)
  {
    NProperty prop = (NProperty)slot;

    // Renaming to the current name is a no-op.
    if ( newName.equals( prop.name ) ) return;

    // Checks run in this order: valid name, frozen slot, duplicate name, then a missing dynamic
    // table.
    Slot existingSlot = getSlot(newName);
    SlotPath.verifyValidName(newName);
    if ( slot.isFrozen() ) throw new FrozenSlotException(slot);
    if ( existingSlot != null )
        throw new DuplicateSlotException(existingSlot);
    if ( table == null ) throw new NoSuchSlotException(getType(), slot);

    BComponent instance = (BComponent)this.instance;

    instance.checkRename(slot, newName, cx);

    // Transaction handling
    if (cx instanceof Transaction)
    {
      Transaction txn = (Transaction) cx;
      txn.rename(instance, slot, newName, null);
      return;
    }

    // ComponentSpace Trap handling
    TrapCallbacks trap = getSpaceTrap();
    if (trap != null && trap.isTrapEnabled() && cx != Context.commit)
    {
      trap.rename(instance, slot, newName, cx);
      return;
    }

    // checkpoint check
    BUser user = null;
    if (cx != null && cx.getUser() != null)
    {
      user = cx.getUser();
      user.check(instance, BPermissions.adminWrite);
      if ( prop.value instanceof BIProtected )
        user.check( (BIProtected)prop.value, BPermissions.adminWrite);
    }

    // Value and old name are kept for the event, nav notification and audit after the rename.
    BValue val = prop.value; // grab now before calling changes
    String oldName = prop.name;

    synchronized(instance)
    {
      //conditionally record the rename

      BDataRecoveryComponentRecorder rec = findRecoveryData(3, prop, cx);
      if(rec != null)
        rec.record(BDataRecoveryComponentEvent.makeRenameEvent(instance, oldName, newName), cx);

      // The current order is saved first because removing and re-putting would otherwise move the
      // property; reorder restores its original position under the new name.
      Property[] order = (Property[])table.slots.clone();
      table.remove(prop);
      prop.name = newName;
      // The display name is reset along with the name.
      prop.displayName = null;
      table.put(prop);
      table.reorder(order);
    }

    // RENAMED carries the old name so listeners can map from it.
    fireComponentEvent(RENAMED, prop, null, oldName, cx);
    //BNavRoot Event
    if (checkNavEvent(val) != null)
      BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeRenamed(instance, oldName, newName, cx));
    
    if (user != null)
    {
      audit(getAuditSlotPath( cx ), user, "Renamed", oldName, null, newName);
    }
  }

  ///////////////////////////////////////////////////////////////
  // Slot Mgt
  ///////////////////////////////////////////////////////////////
  
  public void setFacets(Slot slot, BFacets facets, Context cx)
  {
    // A null argument is treated as BFacets.NULL, and equal facets return before any check.
    if (facets == null) facets = BFacets.NULL;
    NSlot s = (NSlot)slot;
    
    // Only dynamic slots have changeable facets.
    if (s.isFrozen()) throw new FrozenSlotException(slot);
    
    // check if the facets themselves have changed
    if (facets.equals(s.facets)) return;

    BComponent instance = (BComponent)this.instance;

    instance.checkSetFacets(slot, facets, cx);

    ////////////////////////////////////////////////////
    // trap for property change to Transaction
    ////////////////////////////////////////////////////

    if (cx instanceof Transaction)
    {
      Transaction txn = (Transaction) cx;
      txn.setFacets(instance, s, facets, null);
      return;
    }

    ////////////////////////////////////////////////////
    // trap for property change to ComponentSpace
    ////////////////////////////////////////////////////

    TrapCallbacks trap = getSpaceTrap();
    if (trap != null && trap.isTrapEnabled() && cx != Context.commit)
    {
      trap.setFacets(instance, s, facets, cx);
      return;
    }

    ////////////////////////////////////////////////////
    // checkpoint check
    ////////////////////////////////////////////////////

    // check permissions
    BUser user = null;
    String oldFacets = null;
    if (cx != null && cx.getUser() != null)
    {
      user = cx.getUser();
      user.check(instance, BPermissions.adminWrite);
      if ((s instanceof NProperty) && (((NProperty)s).value instanceof BIProtected))
        user.check( (BIProtected)((NProperty)s).value, BPermissions.adminWrite);
      // The old facets are kept as a string for the audit entry.
      oldFacets = (s.facets.toString());
    }

    //Check for BDRS Recording
    BDataRecoveryComponentRecorder rec = findRecoveryData(7, s, cx);
    if(rec != null)
      rec.record(BDataRecoveryComponentEvent.makeFacetsChangeEvent(instance, s.getName(), facets), cx);

    ////////////////////////////////////////////////////
    // finally change the facets!
    ////////////////////////////////////////////////////

    synchronized(instance)
    {
      // Facets are replaced as a whole; the new object is stored as given.
      s.facets = facets;
    }

    fireComponentEvent(FACETS_CHANGED, s, facets, null, cx);

    //Audit
    if(user != null)
    {
      String newFacets = facets.toString();
      audit( getAuditSlotPath( cx ), user, "Facets Changed", s.name, oldFacets, newFacets );
    }
  }

  ///////////////////////////////////////////////////////////////
  // Reorder
  ///////////////////////////////////////////////////////////////

  public void reorderToTop(Property prop, Context cx)
  {
    // Refuses an empty table with IllegalArgumentException, while reorderToBottom uses
    // IllegalStateException for the same case.
    if (table == null || table.count == 0)
      throw new IllegalArgumentException("No dynamic properties");
    if (prop.isFrozen())
      throw new FrozenSlotException(prop);

    Property[] order = new Property[table.count];
    table.copyInto(order, 0);

    int index = -1;
    for(int i=0; i < order.length; i++)
    {
      if (prop == order[i])
      {
        index = i;
        break;
      }
    }

    if (index == -1)
      throw new IllegalArgumentException("Property not in component");

    if (index == 0)
      return;

    // Shifts the entries before the property one place down and puts it first: for [a, b, c, d]
    // with c at index 2 the copy gives [a, a, b, d] and then [c, a, b, d].
    System.arraycopy(order, 0, order, 1, index);
    order[0] = prop;
    reorderImpl(order, cx);
  }

  public void reorderToBottom(Property prop, Context cx)
  {
    if (table == null || table.count == 0)
      throw new IllegalStateException("No dynamic properties");
    if (prop.isFrozen())
      throw new FrozenSlotException(prop);

    Property[] order = new Property[table.count];
    table.copyInto(order, 0);

    int index = -1;
    for(int i=0; i < order.length; i++)
    {
      if (prop == order[i])
      {
        index = i;
        break;
      }
    }

    if (index == -1)
      throw new IllegalArgumentException("Property not in component");

    if (index==order.length-1)
      return;

    // Shifts the entries after the property one place up and puts it last: for [a, b, c, d] with b
    // at index 1 the copy gives [a, c, d, d] and then [a, c, d, b].
    System.arraycopy(order, index+1, order, index, order.length-index-1);
    order[order.length-1] = prop;
    reorderImpl(order, cx);
  }

  public void reorder(Property[] order, Context cx)
  {
    // The order must list exactly as many properties as the dynamic table holds, and none may be
    // frozen.
    if (table == null)
      throw new ArrayIndexOutOfBoundsException("no dynamic props");

    if (table.count != order.length)
      throw new ArrayIndexOutOfBoundsException(
          "actual count "  + table.count + " != param count " + order.length);

    for(int i=0; i< order.length; i++)
      if(order[i].isFrozen())
        throw new FrozenSlotException(order[i]);

    reorderImpl(order, cx);
  }

  private void reorderImpl(Property[] order, Context cx)
  {
    // Shared by the three public reorder methods; validation by the component runs first.
    BComponent instance = (BComponent)this.instance;

    instance.checkReorder(order, cx);

    ////////////////////////////////////////////////////
    // trap for reorder to Transaction
    ////////////////////////////////////////////////////

    if (cx instanceof Transaction)
    {
      ((Transaction)cx).reorder(instance, order, null);
      return;
    }

    ////////////////////////////////////////////////////
    // trap for reorder to ComponentSpace
    ////////////////////////////////////////////////////

    TrapCallbacks trap = getSpaceTrap();
    if (trap != null && trap.isTrapEnabled() && cx != Context.commit)
    {
      trap.reorder(instance, order, cx);
      return;
    }

    ////////////////////////////////////////////////////
    // checkpoint check
    ////////////////////////////////////////////////////

    // check permissions
    BUser user = null;
    if (cx != null && cx.getUser() != null)
    {
      user = cx.getUser();
      user.check(instance, BPermissions.adminWrite);
    }

    // Check and record BDRS

    BDataRecoveryComponentRecorder rec = findRecoveryData(4, null, -1, cx);
    // Recovery for reorders passes no slot and flags of -1.
    if (rec != null)
      rec.record(BDataRecoveryComponentEvent.makeReorderEvent(instance, order), cx);

    ////////////////////////////////////////////////////
    // finally change the order!
    ////////////////////////////////////////////////////

    synchronized(instance)
    {
      table.reorder(order);
    }

    fireComponentEvent(REORDERED, null, null, null, cx);

    // BNavRoot Event
    if (instance.getNavOrd() != null)
    {
      // Nav listeners get the new name order, read from the table after the reorder.
      String[] names = new String[table.count];
      for (int i = 0; i < names.length; i++)
        names[i] = table.slots[i].name;
      BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeReordered(instance, names, cx));
    }

    //Audit
    if (user != null)
    {
      audit( getAuditSlotPath( cx ), user, "Reordered", null, null, null);
    }
  }

  ///////////////////////////////////////////////////////////////
  // Categories
  ///////////////////////////////////////////////////////////////

  public final BCategoryMask getAppliedCategoryMask()
  {
    // A component with a null mask inherits the applied mask of its nearest parent that has one.
    if (cat.isNull() && parent != null)
      return parent.getAppliedCategoryMask();
    else
      return cat;
  }

  public final BCategoryMask getCategoryMask()
  {
    return cat;
  }

  public final void setCategoryMask(BCategoryMask cat, Context cx)
  {
    BComponent instance = (BComponent)this.instance;
    // check if the mask itself has changed
    if (cat == null)
      throw new NullPointerException();
    // The comparison is by identity, so an equal but different mask object still counts as a
    // change.
    if (cat == this.cat) return;

    // Handle Transaction
    if (cx instanceof Transaction)
    {
      Transaction txn = (Transaction) cx;
      txn.setCategoryMask(instance, cat, null);
      return;
    }

    // Handle Component Space
    TrapCallbacks trap = getSpaceTrap();
    if (trap != null && trap.isTrapEnabled() && cx != Context.commit)
    {
      trap.setCategoryMask(instance, cat, cx);
      return;
    }

    // checkpoint check
    BUser user = null;
    if (cx != null && cx.getUser() != null)
    {
      user = cx.getUser();
      user.check(instance, BPermissions.adminWrite);
    }

    // handle BDRS
    BCategoryMask oldCat = this.cat;

    // The recorder gets both the new and the previous mask.
    BDataRecoveryComponentRecorder rec =  findRecoveryData(10, null, -1, cx);
    if(rec != null)
      rec.record(BDataRecoveryComponentEvent.makeRecategorizeEvent(instance, cat, oldCat), cx);

    // finally change the actual mask
    this.cat = cat;

    // The event carries the old mask; listeners can read the new one from the component.
    fireComponentEvent(RECATEGORIZED, null, oldCat, null, cx);

    if (instance.getNavOrd() != null)
      BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeRecategorized(instance, oldCat, cat, cx));

    if (user != null)
    {
      audit( getAuditSlotPath( cx ), user, "Recategorized", null, oldCat.encodeToString(), cat.encodeToString());
    }
  }

  public final BCategoryMask getDeepOrCategoryMask()
  {
    return catDeepOr;
  }

  public void updateDeepOr(BCategoryMask[] deepOr, int i)
  {
    // deepOr is indexed by depth: children accumulate into the slot one below i, which becomes
    // this component's descendant mask, and this component ORs its own mask and that into slot i.
    deepOr[i+1] = BCategoryMask.NULL;

    // descend my children
    for(SlotCursor c=getProperties(); c.nextComponent();)
    {
      ComponentSlotMap map = (ComponentSlotMap)((BComponent)c.get()).fw(1, null, null, null, null);
      map.updateDeepOr(deepOr, i+1);
    }

    // accumulate
    catDeepOr = deepOr[i+1];
    // For example, a component with mask A whose only child has mask B and no children: the child
    // leaves B in the slot below, so catDeepOr becomes B and slot i gains A or B.
    deepOr[i] = BCategoryMask.or(BCategoryMask.or(deepOr[i], cat), catDeepOr);
  }
    
  ///////////////////////////////////////////////////////////////
  // Misc Tree Ops
  ///////////////////////////////////////////////////////////////

  public static boolean getContextFacet(Context cx, String facetName, boolean defFacet)
  {
    // A null context or an absent facet yields the default; a present facet must be a BBoolean.
    if ( cx == null ) return defFacet;
    BBoolean facet = (BBoolean)cx.getFacet(facetName);
    if ( facet == null)
      return defFacet;
    
    return facet.getBoolean();
    
  }

  final BOrd checkNavEvent(BValue v)
  {
    // Nav events are fired only for nav children, and only when this component has a nav ord.
    if (v instanceof BComponent && ((BComponent)v).isNavChild())
      return ((BComponent)instance).getNavOrd();
    else
      return null;
  }

  ///////////////////////////////////////////////////////////////
  // Swizzling
  ///////////////////////////////////////////////////////////////

  /**
   * Swizzle the handle in the specified ord.
   */
  public static BOrd swizzle(BOrd ord, int id)
  {
    try
    {
      // Only handle ords are rewritten; for any other ord, or if parsing fails, the ord comes back
      // unchanged.
      if (!ord.toString().startsWith("h:")) return ord;
      OrdQuery[] queries = ord.parse();
      // Only the first query's body is swizzled: "h:1f" with id 2 becomes "h:copy-2-1f".
      queries[0] = new BasicQuery("h", swizzle(queries[0].getBody(), id));
      return BOrd.make(queries);
    }
    catch(Exception e) { e.printStackTrace(); }
    return ord;
  }

  /**
   * Swizzle the handle.
   */
  public static String swizzle(String handle, int id)
  {
    // The id is written in hexadecimal between the prefix and the handle: handle "abc" with id 26
    // gives "copy-1a-abc".
    String prefix = Integer.toHexString(id);
    return SWIZZLE_PREFIX + prefix + "-" + handle;
  }

  /**
   * If swizzled, then unswizzle this handle.
   */
  public static String unswizzle(String handle)
  {
    if (!handle.startsWith(SWIZZLE_PREFIX)) return handle;
    // Searches for the dash after the hex id and keeps what follows: "copy-1a-abc" yields "abc"; a
    // prefixed handle with no such dash is returned as is.
    int last = handle.indexOf('-', SWIZZLE_PREFIX.length()+1);
    if (last < 0) return handle;
    return handle.substring(last+1);
  }

  public String generateUniqueSlotName(String name)
  {
    // This map is passed as the name container, so the generated name is checked against its
    // frozen and dynamic slots.
    return ObjectUtil.generateUniqueSlotName(name, this);
  }

  /**
   * Notify the tag dictionary service if a tag value was added.
   */
  private void checkTagAdded(BComponent component, Property prop, Context cx)
  {
    // tag should be installed?
    if( !component.isRunning() || !Station.atSteadyState || (cx != null && cx.equals( Context.decoding )))  return;
    
    // Only metadata-flagged properties holding data values are reported as tags, and only while
    // running, at steady state and not during decoding.
    if((component.getFlags(prop) & Flags.METADATA)!=0)
    {    
      BObject obj = component.get(prop);
      if(obj instanceof BIDataValue)
      {
        // The tag dictionary service may be absent, in which case nothing is reported.
        TagDictionaryService tds = component.getComponentSpace().getTagDictionaryService();
        if(tds != null)
          tds.tagAdded( component, Id.newId( prop.getName()) );
      }
    }
  }
  
  /**
   * Notify the tag dictionary service if a tag value was removed.
   */
  private void checkTagRemoved(BComponent component, Property prop, Context cx)
  {
    // tag should be/was installed?
    if( !component.isRunning() || !Station.atSteadyState || (cx != null && cx.equals( Context.decoding ))) return;
    
    // Same conditions as checkTagAdded.
    if((component.getFlags(prop) & Flags.METADATA) != 0)
    {
      BObject obj = component.get(prop);
      if(obj instanceof BIDataValue)
      {
        TagDictionaryService tds = component.getComponentSpace().getTagDictionaryService();
        if(tds != null)
          tds.tagRemoved( component, Id.newId( prop.getName() ) );
      }
    }
  }

  //////////////////////////////////////////////////////////////////////////
  // Flags
  //////////////////////////////////////////////////////////////////////////

  public final boolean isInitialized()
  {
    // The mask bits are read and written without locking in these accessors.
    return (mask & INITIALIZED) != 0;
  }

  public final void setInitialized(boolean b)
  {
    if (b)
      mask |= INITIALIZED;
    else
      mask &= ~INITIALIZED;
  }

  public final boolean isRunning()
  {
    return (mask & RUNNING) != 0;
  }

  public final void setRunning(boolean b)
  {
    if (b)
      mask |= RUNNING;
    else
      mask &= ~RUNNING;
  }

  public final boolean isBrokerPropsLoaded()
  {
    return (mask & BROKER_PROPS_LOADED) != 0;
  }

  public final void setBrokerPropsLoaded(boolean b)
  {
    if (b)
      mask |= BROKER_PROPS_LOADED;
    else
      mask &= ~BROKER_PROPS_LOADED;
  }

  public final boolean isPendingMove()
  {
    return (mask & PENDING_MOVE) != 0;
  }

  public final void setPendingMove(boolean b)
  {
    if (b)
      mask |= PENDING_MOVE;
    else
      mask &= ~PENDING_MOVE;
  }
  
  public final boolean isWidget()
  {
    return (mask & IS_WIDGET) != 0;
  }
  
  public final void setIsWidget(boolean b)
  {
    if (b)
      mask |= IS_WIDGET;
    else
      mask &= ~IS_WIDGET;
  }

  public final void setPendingSubscribe(Subscriber s) 
  { 
    // Pending subscribers are recorded only in a proxy space; elsewhere the call does nothing.
    if (space == null || !space.isProxyComponentSpace())
      return;
    
    synchronized(instance)
    {
      // add a pending subscriber
      boolean appendIt = true;
      // A subscriber already pending is not wrapped a second time.
      for (int i = 0, len = subscribers.length; i < len; i++)
      {
        Subscriber sub = subscribers[i];
        if (sub instanceof PendingSubscriber &&
            ((PendingSubscriber)sub).subscriber == s)
        {
          appendIt = false;
          break;
        }
      }

      if (appendIt)
      {
        Subscriber[] t = new Subscriber[subscribers.length+1];
        System.arraycopy(subscribers, 0, t, 0, subscribers.length);
        t[subscribers.length] = new PendingSubscriber(s);
        subscribers = t;
      }
    }
    
  }
  
  public final void clearPendingSubscribe(Subscriber s)
  {
    synchronized(instance)
    {
      // remove the pending subscriber
      for (int i = 0; i < subscribers.length; i++)
      {
        // Removes only the pending wrapper; a subscriber already promoted by subscribe stays.
        if (subscribers[i] instanceof PendingSubscriber && ((PendingSubscriber)subscribers[i]).subscriber == s)
        {
          Subscriber[] t = new Subscriber[subscribers.length - 1];
          System.arraycopy(subscribers, 0, t, 0, i);
          if (i < subscribers.length) System.arraycopy(subscribers, i+1, t, i, subscribers.length-i-1);
          subscribers = t;
          break;
        }
      }
    }
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////
  
  private static final Subscriber[] noSubscribers = new Subscriber[0];  
  /**
   * Shared empty arrays returned by getKnobs and getRelationKnobs so the empty case allocates
   * nothing.
   */
  private static final NKnob[] noKnobs = new NKnob[0];
  private static final NRelationKnob[] noRelationKnobs = new NRelationKnob[0];

  /**
   * Flags of frozen slots, indexed by slot index; copied from the type in init.
   */
  private int[] frozenFlags; // TODO - optimize namespace for dynamic
  /**
   * Dynamic properties; created on the first add and null until then.
   */
  private DynamicTable table;
  /**
   * Knob lists for frozen slots, indexed by slot index; allocated on the first knob installed on a
   * frozen slot.
   */
  private SlotKnobs[] frozenKnobs;
  /**
   * Replaced wholesale on add and remove, while subscribe also promotes a pending entry in place.
   */
  private Subscriber[] subscribers = noSubscribers;
  /**
   * Counts of installed knobs; with the component running, a non-zero count makes it subscribed.
   */
  private short knobCount;
  private short relationKnobCount;
  /**
   * Holds the bit flags defined at the top of the class.
   */
  private byte mask;  // flags defined above
  /**
   * Copied, possibly swizzled, by newCopy.
   */
  private String handle;
  /**
   * Set by mount and cleared by unmount; null means unmounted, which disables traps and lazy
   * loading.
   */
  private BComponentSpace space;
  private BPermissions cachedPermissions;
  /**
   * Never null; BCategoryMask.NULL means the mask is inherited from the parent.
   */
  private BCategoryMask cat = BCategoryMask.NULL;
  /**
   * OR of all descendants' masks as last computed by updateDeepOr.
   */
  private BCategoryMask catDeepOr = BCategoryMask.NULL;
  /**
   * Relation knobs for the whole component; created on the first install.
   */
  private ComponentKnobs componentKnobs;

  // Wraps a subscriber whose subscription is still pending.  Pending
  // subscribers receive events but don't count toward isSubscribed()
  // and are left out of getSubscribers().
  static class PendingSubscriber
    extends Subscriber
  {
    /**
     * Wraps the given subscriber without registering it; setPendingSubscribe does the registering.
     */
    public PendingSubscriber(Subscriber s)
    {
      this.subscriber = s;
    }

    /**
     * Forwards every event unchanged to the wrapped subscriber.
     */
    public void event(BComponentEvent event)
    {
      subscriber.event(event);
    }
    Subscriber subscriber;
  }
}
