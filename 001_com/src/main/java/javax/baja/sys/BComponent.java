package javax.baja.sys;

import com.tridium.sys.Nre;
import com.tridium.sys.engine.EngineUtil;
import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.sys.schema.NAction;
import com.tridium.sys.schema.NTopic;
import com.tridium.sys.tag.ComponentRelations;
import com.tridium.sys.tag.ComponentTags;
import com.tridium.util.PxUtil;

import java.lang.reflect.Array;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.BAbstractPxView;
import javax.baja.category.BCategoryMask;
import javax.baja.category.BICategorizable;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.registry.Registry;
import javax.baja.registry.TypeInfo;
import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.space.BComponentSpace;
import javax.baja.space.BISpaceNode;
import javax.baja.space.BSpace;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BStatus;
import javax.baja.tag.BIEntity;
import javax.baja.tag.DataPolicy;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;
import javax.baja.tag.Relations;
import javax.baja.tag.Tag;
import javax.baja.tag.TagDictionaryService;
import javax.baja.tag.Tags;
import javax.baja.tag.util.ImpliedRelations;
import javax.baja.tag.util.ImpliedTags;
import javax.baja.tag.util.SmartRelationSet;
import javax.baja.tag.util.SmartTagSet;
import javax.baja.util.BConverter;
import javax.baja.util.BFolder;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;
import javax.baja.util.BServiceContainer;
import javax.baja.util.IFuture;

/**
 * BComponent is the baja type for components.
 */
public class BComponent
    extends BComplex
    implements BISpaceNode, BIProtected, BICategorizable, BIPropertyContainer, BIEntity
{

  public Object fw(int x, Object a, Object b, Object c, Object d)
  {
    switch(x)
    {
      // Case 404 is forwarded to the session when the session is a BObject, and yields null
      // otherwise. Every other code goes to the superclass.
      case 404:
        BISession session = getSession();
        if (session instanceof BObject)
          return ((BObject)session).fw(x, a, b, c, d);
        else
          return null;
    }
    return super.fw(x, a, b, c, d);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Ontology
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Get the tag dictionary service of the containing space, or look up
   * the first one in the first service container of the root component.
   * Return null if none is found or its status is not valid.
   */
  public TagDictionaryService getTagDictionaryService()
  {
    BComponentSpace space = getComponentSpace();
    if(space == null) return null;
    // The service cached on the space is returned only while its status is valid. Otherwise the
    // lookup falls through to the service container and may replace the cached value.
    TagDictionaryService tds = space.getTagDictionaryService();
    if(tds != null)
    {
      BStatus status = BStatus.ok;
      // A missing or non-status "status" slot, or a service that is not a BComponent, leaves the
      // status at ok, so such a service counts as valid.
      try{status = (BStatus) ((BComponent)tds).get("status");}catch(Exception e){}
      if(status.isValid())
      {
        return tds;
      }
    }
    {
      // Only the first service container of the root, and within it only the first dictionary
      // service, are considered. A second container or dictionary is never searched.
      BServiceContainer[] containers = space.getRootComponent().getChildren(BServiceContainer.class);
      if (containers == null || containers.length == 0)
      {
        return null;
      }
      BServiceContainer serviceContainer = containers[0];
      TagDictionaryService[] dicts = serviceContainer.getChildren(TagDictionaryService.class);
      if(dicts == null || dicts.length == 0)
      {
        return null;
      }
      // a component service must have a valid status
      if (dicts[0] instanceof BComponent)
      {
        BStatus status = BStatus.ok;
        // A dictionary that is not a component keeps the ok status and is accepted without a
        // status check.
        try{status = (BStatus) ((BComponent)dicts[0]).get("status");}catch(Exception e){}
        if (!status.isValid())
        {
          return null;
        }
      }
      // remember the first one found on the space
      space.setTagDictionaryService(dicts[0]);
      tds = dicts[0];
    }
    return tds;
  }

  /** {@inheritDoc} */
  @Override
  public Tags tags()
  {
    TagDictionaryService tds = getTagDictionaryService();
    if (tds != null)
    {
      // Implied tags come from the dictionary service and direct tags from the component. Without
      // a valid service, only the direct tags are visible.
      return new SmartTagSet(new ImpliedTags(tds, this), new ComponentTags(this));
    }
    return new ComponentTags(this);
  }

  /** {@inheritDoc} */
  @Override
  public Relations relations()
  {
    TagDictionaryService tds = getTagDictionaryService();
    if (tds != null)
    {
      // Mirrors tags(): implied relations are merged in only when a valid dictionary service
      // exists.
      return new SmartRelationSet(new ImpliedRelations(tds, this), new ComponentRelations(this));
    }
    return new ComponentRelations(this);
  }

  /** {@inheritDoc} */
  @Override
  public Optional<BOrd> getOrdToEntity()
  {
    return Optional.ofNullable(getAbsoluteOrd());
  }

  ////////////////////////////////////////////////////////////////
  // Handles
  ////////////////////////////////////////////////////////////////

  /**
  * Get the handle associated with this component.
  *
  * @see BOrd
  * @see #getHandleOrd
  */
  public Object getHandle()
  {
    return slotMap.getHandle();
  }

  /**
  * Get the absolute slot path for this component
  */
  public SlotPath getSlotPath()
  {
    return slotMap.getSlotPath();
  }

  /**
  * Clear the handles of this component and all descendants.
  * If component is mounted an exception is thrown.
  */
  public void clearHandles()
  {
    // Handles may only be cleared while unmounted, since a mounted component's handle is in use by
    // its space. The clear then recurses through every descendant component.
    if (isMounted())
    {
      throw new IllegalStateException("Component is mounted");
    }

    ((ComponentSlotMap)slotMap).setHandle(null);

    BComponent[] kids = getChildComponents();
    for (int i = 0; i < kids.length; ++i)
    {
      kids[i].clearHandles();
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Get the type info for this component
   */
  public Type getType()
  {
    return TYPE;
  }

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

  /**
   * Is this component currently running?
   */
  public final boolean isRunning()
  {
    return slotMap.isRunning();
  }

  /**
   * Start this component.
   */
  public final void start()
  {
    slotMap.start();
  }

  /**
   * Stop this component.
   */
  public final void stop()
  {
    slotMap.stop();
  }

  /**
   * Callback invoked when this component is started.
   */
  public void started() throws Exception
  {
  }

  /**
   * Callback invoked when the descendants of this component
   * have been started.
   */
  public void descendantsStarted() throws Exception
  {
  }

  /**
   * Callback invoked when this component is stopped.
   */
  public void stopped() throws Exception
  {
  }

  /**
   * Callback invoked when the descendants of this component
   * have been stopped.
   */
  public void descendantsStopped() throws Exception
  {
  }

  /**
   * Callback invoked when the station has started.
   */
  public void stationStarted() throws Exception
  {
  }

  /**
   * Callback invoked when the space this component is a part of
   * has reached steady state.
   */
  public void atSteadyState() throws Exception
  {
  }

  /**
   * Callback invoked when the clock has changed.
   */
  public void clockChanged(BRelTime relTime)
    throws Exception
  {
  }

  /**
  * Is this component currently subscribed?
  */
  public final boolean isSubscribed()
  {
    return slotMap.isSubscribed();
  }

  /**
   * Get the current subscribers of this component.
   */
  public final Subscriber[] getSubscribers()
  {
    return slotMap.getSubscribers();
  }

  /**
   * Callback invoked when this component becomes subscribed.
   */
  public void subscribed()
  {
  }

  /**
   * Callback invoked when this component becomes unsubscribed.
   */
  public void unsubscribed()
  {
  }

  /**
   * Return if is permanently subscribed
   */
  public final boolean isPermanentlySubscribed()
  {
    return slotMap.isPermanentlySubscribed();
  }

  /**
   * Set whether this component is permanently subscribed.
   */
  protected final void setPermanentlySubscribed(boolean on)
  {
    slotMap.setPermanentlySubscribed(on);
  }

  /**
   * Return the time at which the lease on this component expires.
   */
  public final long getLeaseExpiration()
  {
    return Nre.getLeaseManager().getLeaseExpiration(this);
  }

  /**
   * Lease this component for the default lease time.
   *
   * @see #getLeaseExpiration
   */
  public final void lease()
  {
    lease(0, getDefaultLeaseTime());
  }

  /**
   * Lease this component for the default lease time.
   *
   * @see #lease()
   */
  public final void lease(int flags)
  {
    lease(flags, getDefaultLeaseTime());
  }

  /**
   * Lease this component.
   *
   * @param leaseTime lease time in ms
   * @see #getLeaseExpiration
   */
  public final void lease(int flags, long leaseTime)
  {
    Nre.getLeaseManager().lease(this, flags, leaseTime);
  }

  /**
   * Lease the given components.
   * Lease time is the default lease time of the first component's
   * space, or 60000 ms if it is not in a space.
   *
   * @see #lease()
   */
  public static void lease(BComponent[] c, int flags)
  {
    // With no components, a null first element or an unmounted first component, the lease time
    // stays 60000 ms. The first component's space decides the time for the whole array.
    long leaseTime = 60000;
    if (c != null && c.length > 0)
    {
      BComponent comp = c[0];
      if (comp != null)
      {
        BComponentSpace space = comp.getComponentSpace();
        if (space != null)
        {
          leaseTime = space.getDefaultLeaseTime();
        }
      }
    }
    BComponent.lease(c, flags, leaseTime);
  }

  /**
   * Lease the given components.
   *
   * @see #lease()
   */
  public static void lease(BComponent[] c, int flags, long leaseTime)
  {
    Nre.getLeaseManager().lease(c, flags, leaseTime);
  }

  /**
   * Return default lease time.
   */
  private long getDefaultLeaseTime()
  {
    BComponentSpace space = getComponentSpace();
    if (space != null)
    {
      return space.getDefaultLeaseTime();
    }
    else
    {
      // An unmounted component falls back to the same 60000 ms default as the static lease().
      return 60000;
    }
  }

////////////////////////////////////////////////////////////////
// Space
////////////////////////////////////////////////////////////////

  /**
   * getSpace override calls getComponentSpace.
   */
  public final BSpace getSpace()
  {
    return getComponentSpace();
  }

  /**
   * Get the component space which contains this
   * component.  Null is returned if not currently
   * mounted.
   */
  public final BComponentSpace getComponentSpace()
  {
    // slotMap may be null, in which case there is no space.
    return (slotMap == null ? null : slotMap.getSpace());
  }

////////////////////////////////////////////////////////////////
// Security
////////////////////////////////////////////////////////////////

  /**
   * Return if the containing space is readonly.
   * False is returned if not in a space.
   */
  public boolean isComponentReadonly()
  {
    BComponentSpace space = getComponentSpace();
    if (space == null) return false;
    return space.isSpaceReadonly();
  }

////////////////////////////////////////////////////////////////
// Navigation
////////////////////////////////////////////////////////////////

  /**
   * Get the session relative ord to this component.
   * Example "station:|slot:/Dashboards".  A null
   * is returned if not currently in a space.
   *
   * @see #getHandleOrd
   * @see #getSlotPathOrd
   */
  public BOrd getOrdInSession()
  {
    BComponentSpace space = getComponentSpace();
    // Both the space and the space's session ord must exist. Otherwise there is no
    // session-relative ord and null is returned.
    if (space == null) return null;

    BOrd spaceOrd = space.getOrdInSession();
    if (spaceOrd == null) return null;


    return BOrd.make(spaceOrd, getOrdInSpace());
  }

  /**
   * Get the space relative ord to this component,
   * which is the handle ord.
   *
   * @see #getHandleOrd
   * @see #getSlotPathOrd
   */
  public BOrd getOrdInSpace()
  {
    return getHandleOrd();
  }

  /**
   * Get handle ord to this component.
   *
   * @see #getOrdInSpace
   */
  public BOrd getHandleOrd()
  {
    Object h = getHandle();
    // A component without a handle, typically an unmounted one, has no handle ord.
    if (h == null) return null;
    return BOrd.make("h:" + h);
  }

  /**
   * Get slot path relative ord to this component.
   *
   * @see #getOrdInSpace
   */
  public BOrd getSlotPathOrd()
  {
    SlotPath sp = getSlotPath();
    if (sp == null) return null;
    return BOrd.make(sp);
  }

  /**
   * Is this component currently set pending
   * move.
   */
  public final boolean isPendingMove()
  {
    return slotMap.isPendingMove();
  }

  /**
   * Sets the pending move flag.
   */
  public void setPendingMove(boolean flag)
  {
    slotMap.setPendingMove(flag);
  }

  /**
   * Return absolute lookup path to this component
   * as a string.
   *
   * @see #toDisplayPathString
   */
  public String toPathString()
  {
    SlotPath sp = getSlotPath();
    // An unmounted component without a slot path is rendered as its type between question marks,
    // so a path string is never null.
    if (sp == null) return "?" + getType() + "?";
    return sp.getBody();
  }

  /**
   * Return absolute lookup path to this component
   * as a user readable string.
   *
   * @see #toPathString
   */
  public String toDisplayPathString(Context cx)
  {
    SlotPath sp = getSlotPath();
    // Same fallback as toPathString() when there is no slot path.
    if (sp == null) return "?" + getType() + "?";
    return sp.toDisplayString();
  }

////////////////////////////////////////////////////////////////
// BINavNode
////////////////////////////////////////////////////////////////

  /**
   * Get the external name used for navigation.
   * Default implementation is "getName", if we
   * are root component then "getNavName" is called
   * on space.  Otherwise null is returned.
   */
  public String getNavName()
  {
    // A named component uses its own name. Only the unnamed root of a space takes the space's nav
    // name, and any other unnamed component has none.
    String name = getName();
    if (name != null) return name;

    BComponentSpace space = getComponentSpace();
    if (space != null)
    {
      BComponent root = space.getRootComponent();
      if (root == this) return space.getNavName();
    }
    return null;
  }

  /**
   * Get the user friendly display text for this object
   * to use in navigation tree and hyperlinks.
   * Default is to call getDisplayName.
   */
  public String getNavDisplayName(Context cx)
  {
    return getDisplayName(cx);
  }

  /**
   * Get the parent node for this node or if
   * we have no parent then our component space.
   */
  public BINavNode getNavParent()
  {
    // The root component has no parent, so its nav parent is the space. An unmounted orphan yields
    // null.
    BComponent parent = (BComponent)getParent();
    if (parent != null) return parent;
    return getComponentSpace();
  }

  /**
   * Component always has navigation children.
   */
  public boolean hasNavChildren()
  {
    return true;
  }

  /**
   * Return a navigation child by name or null if not found.
   */
  public BINavNode getNavChild(String name)
  {
    // Only child values that are nav nodes are returned; plain values and missing slots give null.
    BValue val = get(name);
    if (val instanceof BINavNode)
      return (BINavNode)val;
    return null;
  }

  /**
   * Resolve a navigation child by name
   * or throw UnresolvedException.
   */
  public BINavNode resolveNavChild(String name)
  {
    BINavNode child = getNavChild(name);
    if (child != null) return child;
    throw new UnresolvedException(name);
  }

  /**
   * Return an array of child navigation nodes.
   * If there are none, return an array of length 0.
   */
  public BINavNode[] getNavChildren()
  {
    // Slots are loaded first so the slot count and cursor reflect all children before counting.
    loadSlots();
    // Hidden child properties and children whose isNavChild() returns false are skipped. The
    // result is trimmed, so it may hold fewer entries than the component has children.
    BComponent[] temp = new BComponent[getSlotCount()];
    SlotCursor<Property> c = getProperties();
    int n = 0;
    while(c.nextComponent())
    {
      BComponent kid = (BComponent)c.get();
      // don't store the children whose settings say "Hidden", or whose "navChild" returns false
      if(!Flags.isHidden(this, c.property()) && kid.isNavChild())
      {
        temp[n++] = kid;
      }
    }
    BComponent[] data = new BComponent[n];
    System.arraycopy(temp, 0, data, 0, n);
    return data;
  }

  /**
   * Return false to exclude this component from its
   * parent's getNavChildren().
   */
  public boolean isNavChild()
  {
    return true;
  }

  /**
   * Get the short description.  Default implementations
   * return "getType().toString", but subclasses can override
   * to return a non-null short description string.
   */
  public String getNavDescription(Context cx)
  {
    return getType().toString();
  }

  /**
   * Get navigation ord for this object.
   * Example ord is "station:|slot:/Services/UserService".
   *
   * Null is returned if not in a space or without a slot path.
   *
   * @see #getNavName
   * @see #getNavParent
   */
  public BOrd getNavOrd()
  {
    BComponentSpace space = getComponentSpace();
    if (space == null) return null;

    BOrd spaceOrd = space.getAbsoluteOrd();
    if (spaceOrd == null) return null;

    SlotPath sp = getSlotPath();
    if (sp == null) return null;

    return BOrd.make(spaceOrd, sp);
  }

  /**
   * Get the navigation icon for this node.
   * Default implementation we return this objects icon.
   *
   * @see #getNavOrd
   * @see #getNavName
   */
  public BIcon getNavIcon()
  {
    return getIcon();
  }

  ////////////////////////////////////////////////////////////////
// Component Slot Management
////////////////////////////////////////////////////////////////

  /**
   * Add a new child with the specified facets.
   *
   * @param name Name of the new property.
   * @param kid The new child value to add.
   * @param flags Flags of the new property.
   * @param facets Initial facets for the new
   *   property or null for no facets.
   * @param cx The context for this operation.
   *   This parameter is optional and a null may be passed.
   * @return the new property instance.
   */
  public final Property add(String name, BValue kid, int flags, BFacets facets, Context cx)
  {
    return slotMap.add(name, flags, kid, kid.getSlotMap(), facets, cx, null);
  }

  /**
   * Convenience for add(name, kid, flags, null, cx)
   */
  public final Property add(String name, BValue kid, int flags, Context cx)
  {
    return slotMap.add(name, flags, kid, kid.getSlotMap(), null, cx, null);
  }

  /**
   * Convenience for add(name, kid, flags, null, null)
   */
  public final Property add(String name, BValue kid, int flags)
  {
    return slotMap.add(name, flags, kid, kid.getSlotMap(), null, null, null);
  }

  /**
   * Convenience for add(name, kid, 0, null, cx)
   */
  public final Property add(String name, BValue kid, Context cx)
  {
    return slotMap.add(name, 0, kid, kid.getSlotMap(), null, cx, null);
  }

  /**
   * Convenience for add(name, kid, 0, null, null)
   */
  public final Property add(String name, BValue kid)
  {
    return slotMap.add(name, 0, kid, kid.getSlotMap(), null, null, null);
  }

  /**
   * Remove the child property with the specified name.
   *
   * @see #remove(Property,Context)
   */
  public final void remove(String name, Context cx)
  {
    Property p = getProperty(name);
    // An unknown name is an error here, not a silent no-op.
    if (p == null) throw new NoSuchSlotException(name);
    remove(p, cx);
  }

  /**
   * Remove the specified property.
   *
   * @param p The property to remove.
   * @param cx The context for this operation.
   *   This parameter is optional and a null may be passed.
   * @see #remove(String,Context)
   */
  public final void remove(Property p, Context cx)
  {
    slotMap.remove(p, cx);
  }

  /**
   * Convenience for remove(name, null)
   */
  public final void remove(String name)
  {
    remove(name, null);
  }

  /**
   * Convenience for remove(p, null)
   */
  public final void remove(Property p)
  {
    slotMap.remove(p, null);
  }

  /**
   * Convenience for remove(Property) where the specified
   * component is a child of this component.  If not
   * a child of this component, throw IllegalArgumentException.
   */
  public final void remove(BComplex child)
  {
    // Only a direct child of this component may be removed this way; any other parent is rejected
    // before the slot map is touched.
    if (child.getParent() != this)
      throw new IllegalArgumentException("Not my child");

    slotMap.remove(child.getPropertyInParent(), null);
  }

  /**
   * Remove all properties of this component
   * where Property.isFrozen() == false.
   *
   * @param cx The context for this operation.
   *   This parameter is optional and a null may be passed.
   */
  public final void removeAll(Context cx)
  {
    // The property array is a snapshot taken before removal, so removing entries does not disturb
    // the loop. Frozen properties are always kept.
    Property[] list = slotMap.getPropertiesArray();
    for (int i = 0; i < list.length; ++i)
    {
      if (list[i].isFrozen()) continue;
      remove(list[i], cx);
    }
  }

  /**
   * Convenience for removeAll(null)
   */
  public final void removeAll()
  {
    removeAll(null);
  }

  /**
   * Rename the specified property.
   *
   * @param p The child property of this component to rename.
   * @param newName The new name for the property.
   * @param cx The context for this operation.
   *   This parameter is optional and a null may be passed.
   */
  public final void rename(Property p, String newName, Context cx)
  {
    slotMap.rename(p, newName, cx);
  }

  /**
   * Convenience for rename(p, newName, null)
   */
  public final void rename(Property p, String newName)
  {
    slotMap.rename(p, newName, null);
  }

  /**
   * Retrieve the display name format for a specific property
   * from the display name map, or null.
   *
   * @see #setDisplayName
   */
  public BFormat getDisplayNameFormat(Property p)
  {
    BNameMap dmap = (BNameMap)get("displayNames");
    if (dmap == null) return null;
    return (BFormat)dmap.get(p.getName());
  }

  /**
   * Set the display name format for a specific property, or clear
   * it with a null or empty format.
   *
   * @param format The format for this property or null to clear the custom value
   * @param cx The context passed through to the callbacks for this operation
   * @see #getDisplayNameFormat
   * @see #set
   */
  public final void setDisplayName(Property p, BFormat format, Context cx)
  {
    // Get the current format map (if it exists).
    BNameMap dmap = (BNameMap)get("displayNames");

    // Copy the current format map to a local hash table.
    HashMap rawmap = new HashMap();
    if (dmap != null)
    {
      String[] keys = dmap.list();
      for (int i=0; i < keys.length; i++)
      {
        String key = keys[i];
        rawmap.put(key, (BFormat)dmap.get(key));
      }
    }

    // Based on whether we have a format, either:
    //  a) add a new name map entry for the given format
    //  b) remove the existing name map entry
    if ((format != null) && !format.getFormat().isEmpty())
    {
      rawmap.put(p.getName(), format);
    }
    else
    {
      rawmap.remove(p.getName());
    }

    // If there are still name map entries, store them,
    // else remove the name map property.
    if (rawmap.isEmpty())
    {
      if (dmap != null)
      {
        remove("displayNames", cx);
      }
    }
    else
    {
      // See if this name map exists
      boolean createNew = (dmap == null);

      // Just create or update a new name map.
      dmap = BNameMap.make(rawmap);
      // A new map is added as a hidden slot. An existing slot is replaced through set() so the
      // usual change callbacks apply.
      if (createNew) {
        add("displayNames", dmap, Flags.HIDDEN, cx);
      } else {
        set("displayNames", dmap, cx);
      }
    }
  }

  /**
   * Reorder the properties on this component.
   *
   * @param p The child properties of this component to reorder.
   * @param cx The context for this operation.
   *   This parameter is optional and a null may be passed.
   * @see #reorderToTop(Property,Context)
   * @see #reorderToBottom(Property,Context)
   */
  public final void reorder(Property[] p, Context cx)
  {
    slotMap.reorder(p, cx);
  }

  /**
   * Convenience for reorder(p, null)
   */
  public final void reorder(Property[] p)
  {
    slotMap.reorder(p, null);
  }

  /**
   * Move the property to the top of the order.
   */
  public final void reorderToTop(Property p, Context cx)
  {
    slotMap.reorderToTop(p, cx);
  }

  /**
   * Convenience for reorderToTop(p, null)
   */
  public final void reorderToTop(Property p)
  {
    slotMap.reorderToTop(p, null);
  }

  /**
   * Move the property to the bottom of the order.
   */
  public final void reorderToBottom(Property p, Context cx)
  {
    slotMap.reorderToBottom(p, cx);
  }

  /**
   * Convenience for reorderToBottom(p, null)
   */
  public final void reorderToBottom(Property p)
  {
    slotMap.reorderToBottom(p, null);
  }

  /**
   * Return the default parameter value for the action.
   * By default this is the action's own parameter default.
   */
  public BValue getActionParameterDefault(Action a)
  {
    // Subclasses may override this to supply a per-component default.
    return a.getParameterDefault();
  }

  /**
   * Invoke an action passing in its optional parameter.
   *
   * @param a The action to invoke.
   * @param arg The parameter to pass into the action
   *   or null if no parameter is being passed.
   * @param cx The context for this operation.
   *   This parameter is optional and a null may be passed.
   * @return the result of the action.
   */
  public final BValue invoke(Action a, BValue arg, Context cx)
    throws ActionInvokeException
  {
    return slotMap.invoke(a, arg, cx);
  }

  /**
   * Convenience for invoke(a, arg, null).
   */
  public final BValue invoke(Action a, BValue arg)
    throws ActionInvokeException
  {
    return slotMap.invoke(a, arg, null);
  }

  /**
   * Queue the action with its argument on the engine
   * for deferred invocation.  Always returns null.
   */
  public IFuture post(Action a, BValue arg, Context cx)
  {
    // The action only runs later on the engine. No future is handed back, so callers cannot wait
    // on the result.
    Nre.getEngineManager().enqueueAction(this, a, arg);
    return null;
  }

  /**
   * Perform the action.  This should not be called by components
   * directly.
   */
  public void doInvoke(Action a, BValue arg, Context cx)
    throws ActionInvokeException
  {
    EngineUtil.doInvoke(this, a, arg, cx);
  }

  /**
   * Fire an event for the given topic.
   *
   * @param t The topic being fired.
   * @param event The payload of the event.
   * @param cx The context for this operation.
   *   This parameter is optional and a null may be passed.
   */
  public final void fire(Topic t, BValue event, Context cx)
  {
    slotMap.fire(t, event, cx);
  }

  /**
   * Convenience for fire(t, event, null);
   */
  public final void fire(Topic t, BValue event)
  {
    slotMap.fire(t, event, null);
  }

////////////////////////////////////////////////////////////////
// Component Callbacks
////////////////////////////////////////////////////////////////

  /**
   * Callback invoked before a property is added to this component.
   */
  public void checkAdd(String name, BValue kid, int flags, BFacets facets, Context cx)
  {
  }

  /**
   * Callback invoked before a property is removed from this component.
   *
   * @see #remove(Property,Context)
   */
  public void checkRemove(Property p, Context cx)
  {
  }

  /**
   * Callback invoked before a property is renamed.
   *
   * @see #rename(Property,String,Context)
   */
  public void checkRename(Property p, String newName, Context cx)
  {
  }

  /**
   * Callback invoked before properties are reordered.
   *
   * @see #reorder(Property[],Context)
   */
  public void checkReorder(Property[] order, Context cx)
  {
  }

  /**
   * Callback invoked before the flags are changed on a slot.
   */
  public void checkSetFlags(Slot s, int flags, Context cx)
  {
  }

  /**
   * Callback invoked before the facets on a slot are modified.
   */
  public void checkSetFacets(Slot s, BFacets facets, Context cx)
  {
  }

  /**
   * Return if it is legal for this component to be parented by
   * the specified parent.
   */
  public boolean isParentLegal(BComponent p)
  {
    return true;
  }

  /**
   * Return if it is legal for this component to accept the
   * specified child.
   */
  public boolean isChildLegal(BComponent kid)
  {
    return true;
  }

  /**
   * Callback invoked when a property value has changed.
   */
  public void changed(Property p, Context cx)
  {
  }

  /**
   * Callback invoked when a property is added to this component.
   */
  public void added(Property p, Context cx)
  {
  }

  /**
   * Callback invoked when a property is removed from this component.
   */
  public void removed(Property p, BValue oldValue, Context cx)
  {
  }

  /**
   * Callback invoked when a property is renamed.
   */
  public void renamed(Property p, String name, Context cx)
  {
  }

  /**
   * Callback when properties are reordered.
   *
   * @param cx The context passed into reorder()
   */
  public void reordered(Context cx)
  {
  }

  /**
   * Callback invoked after the flags have been changed on a slot.
   */
  public void flagsChanged(Slot s, Context cx)
  {
  }

  /**
   * Callback invoked after the facets on a slot are modified.
   */
  public void facetsChanged(Slot s, Context cx)
  {
  }

  /**
   * Callback invoked when the component has been recategorized.
   */
  public void recategorized(Context cx)
  {
  }

  /**
   * Callback invoked when a child of this component is parented.
   *
   * @param p The property this child is mapped to
   */
  public void childParented(Property p, BValue kid, Context cx)
  {
  }

  /**
   * Callback invoked when a child of this component is unparented.
   *
   * @param p The property that is being removed from this parent
   */
  public void childUnparented(Property p, BValue kid, Context cx)
  {
  }

  /**
   * Callback invoked after a new knob is added.
   *
   * @see #linkTo
   */
  public void knobAdded(Knob k, Context cx)
  {
  }

  /**
   * Callback invoked after a knob is removed.
   */
  public void knobRemoved(Knob k, Context cx)
  {
  }

  /**
   * Callback invoked after a new relationKnob is added.
   *
   * @see #relateTo
   */
  public void relationKnobAdded(RelationKnob k, Context cx)
  {
  }

  /**
   * Callback invoked after a relationKnob is removed.
   */
  public void relationKnobRemoved(RelationKnob k, Context cx)
  {
  }

  /**
   * Callback for a batch of property changes on this component.
   */
  public void batchChanged(Property[] properties, Context cx)
  {
  }

////////////////////////////////////////////////////////////////
// Components
////////////////////////////////////////////////////////////////

  /**
   * Get all my properties with a value that is a component
   */
  public synchronized BComponent[] getChildComponents()
  {
    // The component children can never exceed the slot count, so that count bounds the temporary
    // array before it is trimmed.
    BComponent[] temp = new BComponent[getSlotCount()];
    SlotCursor<Property> c = getProperties();
    int n = 0;
    while(c.nextComponent())  temp[n++] = (BComponent)c.get();
    BComponent[] data = new BComponent[n];
    System.arraycopy(temp, 0, data, 0, n);
    return data;
  }

  /**
   * Get my property values of the specified class.
   */
  @SuppressWarnings("unchecked")
  public synchronized <T> T[] getChildren(Class<T> c)
  {
    List<T> list = new ArrayList<T>();
    SlotCursor<Property> z = getProperties();
    while(z.next(c))
    {
      T kid = (T)z.get();
      list.add(kid);
    }
    // A typed array of the requested class is created so the result can be returned as T[]. An
    // empty list gives a zero-length array, never null.
    T[] a = (T[])Array.newInstance(c, list.size());
    return list.toArray(a);
  }

  /**
   * Get a MixIn for specified type.  A null is returned
   * if this component doesn't support the specified type.
   */
  public BValue getMixIn(Type t)
  {
    // The mixin is stored under the type spec with ':' replaced by '_', since ':' is not used in
    // the slot name. For example "a:B" is looked up as "a_B".
    return get(t.toString().replace(':', '_'));
  }

////////////////////////////////////////////////////////////////
// Links
////////////////////////////////////////////////////////////////

  /**
   * Check if a link can be created from the specified source
   * component and slot to the target slot on this component.
   * If LinkCheck.make returns valid, the result of doCheckLink
   * is returned.
   *
   * @see #doCheckLink
   */
  public final LinkCheck checkLink(
    BComponent parent, Slot sourceSlot,
    Slot targetSlot, Context cx)
  {
    LinkCheck r = LinkCheck.make(parent, sourceSlot, this, targetSlot, cx);
    // Subclass restrictions in doCheckLink() run only when the generic check already passed, so an
    // override never sees an invalid link.
    if (r.isValid())
    {
      // give the target a chance to examine the link
      r = doCheckLink(parent, sourceSlot, targetSlot, cx);
    }
    return r;
  }

  /**
   * Check a link on this target component.  Subclasses can override
   * this method and impose their additional restrictions.
   */
  protected LinkCheck doCheckLink(
    BComponent parent, Slot sourceSlot,
    Slot targetSlot, Context cx)
  {
    return LinkCheck.makeValid();
  }

  /**
   * Make a link from the source component and slot to the target slot,
   * using a conversion link if the slot types differ and an adapter exists.
   */
  public BLink makeLink(BComponent sourceParent, Slot sourceSlot, Slot targetSlot, Context cx)
  {
    BOrd source = sourceParent.getHandleOrd();
    Type sourceType = null;
    // Each side's type is the action's parameter type, the topic's event type or the property's
    // value type. For an action without a parameter, the type may be null, and then no conversion
    // link is attempted.
    if (sourceSlot.isAction()) sourceType = sourceSlot.asAction().getParameterType();
    else if(sourceSlot.isTopic()) sourceType = sourceSlot.asTopic().getEventType();
    else if(sourceSlot.isProperty()) sourceType = sourceSlot.asProperty().getType();
    Type targetType = null;
    if (targetSlot.isAction()) targetType = targetSlot.asAction().getParameterType();
    else if(targetSlot.isTopic()) targetType = targetSlot.asTopic().getEventType();
    else if(targetSlot.isProperty()) targetType = targetSlot.asProperty().getType();

    //we want to locate a conversion link type that converts the source to the target
    if(sourceType != null && targetType != null && !sourceType.is(targetType))
    {
      Registry registry = Sys.getRegistry();
      TypeInfo[] adapters = registry.getAdapters(sourceType.getTypeInfo(), targetType.getTypeInfo());

      //check for a conversion agent for the given source/target types
      for(int i=adapters.length-1; i>=0; i--)
      {
        if(registry.isAgent(adapters[i], BConversionLink.TYPE.getTypeInfo()))
          return new BConversionLink(source, sourceSlot.getName(), targetSlot.getName(), true, (BConverter)adapters[i].getInstance());
      }
    }
    // A plain link is the fallback when the types already match, a type is unknown, or no
    // conversion agent exists between them.
    return new BLink(source, sourceSlot.getName(), targetSlot.getName(), true);
  }

  /**
   * Get all the BLink children of this component.
   * Empty array is returned if no links.
   */
  public synchronized BLink[] getLinks()
  {
    loadSlots();
    // The buffer is sized to the slot count, the upper bound on how many link children can exist.
    // The result is trimmed to the actual count n.
    BLink[] links = new BLink[getSlotCount()];
    int n = 0;
    SlotCursor<Property> c = slotMap.getProperties();
    while(c.nextObject())
    {
      BValue kid = c.get();
      if(kid instanceof BLink)
        links[n++] = (BLink)kid;
    }
    BLink[] data = new BLink[n];
    System.arraycopy(links, 0, data, 0, n);
    return data;
  }

  /**
   * Get all the BLinks under this Component for
   * the specified target slot.
   */
  public synchronized BLink[] getLinks(Slot targetSlot)
  {
    loadSlots();
    String targetName = targetSlot.getName();
    // This uses the same over-sized buffer and trim as getLinks(). Only links whose target slot
    // name equals this slot's name are kept.
    BLink[] links = new BLink[getSlotCount()];
    int n = 0;
    SlotCursor<Property> c = slotMap.getProperties();
    while(c.nextObject())
    {
      BValue kid = c.get();
      if (kid instanceof BLink)
      {
        BLink link = (BLink)kid;
        if (link.getTargetSlotName().equals(targetName))
          links[n++] = link;
      }
    }
    BLink[] data = new BLink[n];
    System.arraycopy(links, 0, data, 0, n);
    return data;
  }

  /**
   * Get the number of knobs registered on this component.
   *
   * @see #getKnobs
   */
  public synchronized int getKnobCount()
  {
    return slotMap.getKnobCount();
  }

  /**
   * Get an array of all the knobs registered on this component.
   *
   * @see #getKnobCount
   * @see #getKnobs(Slot)
   */
  public synchronized Knob[] getKnobs()
  {
    return slotMap.getKnobs();
  }

  /**
   * Get the knobs registered for the specified slot.
   *
   * @see #getKnobs()
   */
  public synchronized Knob[] getKnobs(Slot slot)
  {
    return slotMap.getKnobs(slot);
  }

  /**
   * Return if the specified slot is target for
   * at least one BLink.
   */
  public synchronized boolean isLinkTarget(Slot slot)
  {
    return getLinks(slot).length > 0;
  }
  /**
   * Convenience for linkTo(null,cTarget,sSource,sTarget)
   * @see #linkTo
   */
  public BLink linkTo(BComponent cTarget, Slot sSource, Slot sTarget)
  {
    return linkTo(null, cTarget, sSource, sTarget);
  }

  /**
   * Create a new transient link, add it to this component
   * and activate it.
   *
   * @param name The name of the new link
   *   or null to acquire unambiguous name.
   * @return The new link
   */
  public BLink linkTo(String name, BComponent cTarget, Slot sSource, Slot sTarget)
  {
    // The link is added as transient and activated only after it has been added, so it is active
    // once it has a parent.
    BLink link = new BLink(cTarget, sSource, sTarget);
    add(name, link, Flags.TRANSIENT);
    link.activate();
    return link;
  }
////////////////////////////////////////////////////////////////
// Relations
////////////////////////////////////////////////////////////////

  /**
   * Make a relation with the given id to the provided target.
   */
  public BRelation makeRelation(Id tagId, BComponent target, Context cx)
  {
    // The relation refers to the target by handle ord. An unmounted target has no handle, so the
    // ord is then null.
    BOrd target2 = target.getHandleOrd();
    return new BRelation(tagId, target2);
  }

  /**
   * Get all the BRelation children of this component.
   * Empty array is returned if no relations
   */
  public synchronized BRelation[] getComponentRelations()
  {
    loadSlots();
    // The buffer is sized to the slot count and trimmed to n, as in getLinks().
    BRelation[] relations = new BRelation[getSlotCount()];
    int n = 0;
    SlotCursor<Property> c = slotMap.getProperties();
    while(c.nextObject())
    {
      BValue kid = c.get();
      if(kid instanceof BRelation)
        relations[n++] = (BRelation)kid;
    }
    BRelation[] data = new BRelation[n];
    System.arraycopy(relations, 0, data, 0, n);
    return data;
  }

  /**
   * Get the number of relation knobs registered on this component,
   * or 0 if it cannot be determined.
   *
   * @see #getRelationKnobs
   */
  public synchronized int getRelationKnobCount()
  {
    // Any failure in the slot map is reported as zero relation knobs instead of being thrown.
    try
    {
      return slotMap.getRelationKnobCount();
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  /**
   * Get an array of all the relationKnobs registered on this component.
   *
   * @see #getRelationKnobCount
   */
  public synchronized RelationKnob[] getRelationKnobs()
  {
    return slotMap.getRelationKnobs();
  }

  /**
   * Get the RelationKnob registered on this component for the id.
   */
  public synchronized RelationKnob getRelationKnob(Id id)
  {
    return slotMap.getRelationKnob(id.getQName());
  }

  /**
   * Return if this component has at least one BRelation child.
   */
  public synchronized boolean isRelationTarget()
  {
    return getComponentRelations().length > 0;
  }

  /**
   * Convenience for relateTo(null, tagIdentifier, target).
   *
   * @param tagIdentifier Identifier of the relation
   * @param target The target component.
   * @return The new relation
   */
  public BRelation relateTo(Id tagIdentifier, BComponent target)
  {
    return relateTo(null, tagIdentifier, target);
  }

  /**
   * Create a new transient relation to the specified target component,
   * add it to this component and activate it.
   *
   * @param name The name of the new relation
   *   or null to acquire unambiguous name.
   * @param TagId the id of the relation
   * @param cTarget The target component.
   * @return The new relation
   */
  public BRelation relateTo(String name, Id TagId, BComponent cTarget)
  {
    // Added as transient and activated after it has been added, like linkTo().
    BRelation relation = new BRelation(TagId, cTarget);
    add(name, relation, Flags.TRANSIENT);
    relation.activateRelation();
    return relation;
  }

////////////////////////////////////////////////////////////////
// ICategorizable
////////////////////////////////////////////////////////////////

  /**
   * Get the applied category mask for this component.
   */
  public BCategoryMask getAppliedCategoryMask()
  {
    return slotMap.getAppliedCategoryMask();
  }

  /**
   * Get the category mask for this component.
   */
  public BCategoryMask getCategoryMask()
  {
    return slotMap.getCategoryMask();
  }

  /**
   * Set the category mask for this component.
   */
  public void setCategoryMask(BCategoryMask mask, Context cx)
  {
    slotMap.setCategoryMask(mask, cx);
  }

////////////////////////////////////////////////////////////////
// Security
////////////////////////////////////////////////////////////////

  /**
   * Get the cached permissions for this object, or else
   * the permissions of the context's user, or all permissions
   * if there is no user.
   */
  public BPermissions getPermissions(Context cx)
  {
    // Cached permissions take precedence. Without a cache, a null context or a context with no
    // user yields all permissions, so callers without a user are not restricted here.
    BPermissions p = slotMap.getCachedPermissions();
    if (p == null)
    {
      if (cx == null || cx.getUser() == null)
        p = BPermissions.all;
      else
        p = cx.getUser().getPermissionsFor(this);
    }
    return p;
  }

  /**
   * Implementation of can read checks component permissions.
   */
  public boolean canRead(OrdTarget target)
  {
    // The target must resolve to this exact component; a target for any other component is
    // rejected rather than checked against the wrong object.
    if (target.getComponent() != this)
      throw new IllegalStateException();
    Slot s = target.getSlotInComponent();
    BPermissions p = target.getPermissionsForTarget();
    // Slot-level permission bits: an operator slot needs the operator-level bit (1), anything else
    // needs the admin-level bit (16). With no slot in the target, the component itself is checked
    // at operator level.
    if (s == null) return (p.has(BPermissions.OPERATOR_READ));
    if(Flags.isOperator(this, s))
      return (p.has(BPermissions.OPERATOR_READ));
    else
      return (p.has(BPermissions.ADMIN_READ));
  }

  /**
   * Implementation of can write checks component permissions.
   */
  public boolean canWrite(OrdTarget target)
  {
    // The target must resolve to this exact component; a target for any other component is
    // rejected.
    if (target.getComponent() != this)
      throw new IllegalStateException();
    Slot s = target.getSlotInComponent();
    BPermissions p = target.getPermissionsForTarget();
    if (s == null) return (p.has(BPermissions.OPERATOR_WRITE));
    // Write permission never overrides a readonly slot, so this check must stay ahead of the
    // permission tests.
    if(Flags.isReadonly(this, s)) return false;
    if(Flags.isOperator(this, s))
      return (p.has(BPermissions.OPERATOR_WRITE));
    else
      return (p.has(BPermissions.ADMIN_WRITE));
  }

  /**
   * Implementation of can invoke checks component permissions.
   */
  public boolean canInvoke(OrdTarget target)
  {
    // The target must resolve to this exact component; a target for any other component is
    // rejected.
    if (target.getComponent() != this)
      throw new IllegalStateException();
    Slot s = target.getSlotInComponent();
    BPermissions p = target.getPermissionsForTarget();
    // Invoke follows the same split as read and write: bit 4 for operator slots or the bare
    // component, bit 64 for every other slot.
    if (s == null) return (p.has(BPermissions.OPERATOR_INVOKE));
    if(Flags.isOperator(this, s))
      return (p.has(BPermissions.OPERATOR_INVOKE));
    else
      return (p.has(BPermissions.ADMIN_INVOKE));
  }

////////////////////////////////////////////////////////////////
// Agents
////////////////////////////////////////////////////////////////

  /**
   * Get the agents for this component in display order.
   */
  @Override
  public AgentList getAgents(Context cx)
  {
    AgentList agents = super.getAgents(cx);
    // order PropertySheet and WireSheet depending on whether this is a folder
    int psIndex = agents.indexOf("workbench:PropertySheet");
    int wsIndex = agents.indexOf("wiresheet:WireSheet");
    // The reordering only happens when the PropertySheet is present. A folder gets the WireSheet
    // first; any other component gets the PropertySheet first. psIndex tracks where the
    // PropertySheet ends up after a swap.
    if (psIndex >= 0) {
      if (wsIndex >= 0) {
        if (this instanceof BFolder) {
          // Use WireSheet as the default view for BFolders,
          // by ordering the PropertySheet after the WireSheet.
          if (psIndex < wsIndex) {
            agents.swap(psIndex, wsIndex);
            psIndex = wsIndex;
          }
        } else {
          // Use PropertySheet as the default view for non-folders,
          // by ordering the PropertySheet before the WireSheet.
          if (wsIndex < psIndex) {
            agents.swap(psIndex, wsIndex);
            psIndex = wsIndex;
          }
        }
      }
      // The MultiSheet takes over the PropertySheet's position, which is why psIndex must be kept
      // current after a swap.
      if (moveMultiSheet) {
        // if MultiSheet is present, move it to the PropertySheet's position
        int msIndex = agents.indexOf("webEditors:MultiSheet");
        if (msIndex >= 0) {
          agents.remove(msIndex);
          agents.add(psIndex, "webEditors:MultiSheet");
        }
      }
    }

    // These editors are pushed to the bottom in this order, so the last one moved, PxEditor, ends
    // up lowest.
    agents.toBottom("wbutil:CategorySheet");
    agents.toBottom("workbench:SlotSheet");
    agents.toBottom("workbench:LinkSheet");
    agents.toBottom("workbench:RelationSheet");
    agents.toBottom("pxEditor:PxEditor");

    // move px views to the top
    for (int i=0; i<agents.size(); ++i)
    {
      AgentInfo ai = agents.get(i);
      if (ai.getAgentType().is(BAbstractPxView.TYPE))
      {
        agents.toTop(ai);
      }
    }

    // check if we have any Property values that hold agent references
    Property[] props = getPropertiesArray();
    // Property values that are AgentInfo are appended as extra agents. Only properties whose type
    // access equals 7 are examined.
    for (int i = props.length; --i >= 0;)
    {
      if (props[i].getTypeAccess() != 7) continue;
      BValue bAg = get(props[i]);
      if (bAg instanceof AgentInfo)
        agents.add((AgentInfo)bAg);
    }
    // explode px agents
    PxUtil.explode(agents);
    return agents;
  }

////////////////////////////////////////////////////////////////
// Presentation
////////////////////////////////////////////////////////////////

  /**
   * Get the icon from the "icon" slot, or object.png by default.
   */
  public BIcon getIcon()
  {
    // An "icon" slot holding a BIcon overrides the class default; a missing slot or any other
    // value falls back to object.png.
    BValue val = get("icon");
    if(val instanceof BIcon)
      return (BIcon)val;

    return icon;
  }

  protected static Action newAction(int flags, BValue parm, BFacets facets)
  {
    // Null facets are normalized to BFacets.NULL so every created action always has facets.
    if (facets == null) facets = BFacets.NULL;
    return new NAction(flags, parm, facets);
  }

  protected static Action newAction(int flags, BValue parm)
  {
    return newAction(flags, parm, null);
  }

  protected static Action newAction(int flags, BFacets facets)
  {
    return newAction(flags, null, facets);
  }

  protected static Action newAction(int flags)
  {
    return newAction(flags, null, null);
  }

  protected static Topic newTopic(int flags, BFacets facets)
  {
    // Null facets become BFacets.NULL, as for actions.
    if (facets == null) facets = BFacets.NULL;
    return new NTopic(flags, facets);
  }

  protected static Topic newTopic(int flags)
  {
    return newTopic(flags, null);
  }

  ////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////

  /**
   * Spy for implied and direct relations and data policies.
   */
  @Override
  protected void spyRelations(SpyWriter out)
  {
    BComponent comp = this;

    TagDictionaryService tagDictSvc = getTagDictionaryService();
    ComponentRelations cr = new ComponentRelations(this);

    // Relations Implied
    if (tagDictSvc != null)
    {
      ImpliedRelations ir = new ImpliedRelations(tagDictSvc, this);

      boolean undeclared = true;
      // Each section title is written only once, just before the first entry, so an empty section
      // prints nothing.
      for(Relation r : ir)
      {
        if (undeclared)
        {
          out.trTitle("Relations Implied", 2);
          undeclared = false;
        }
        String dir = IN;
        if (r.isOutbound()) dir = OUT;
        String navOrdStr = dir + ((BISpaceNode)r.getEndpoint()).getNavOrd();
        out.prop(r.getId(), navOrdStr);
      }

      // Relations Direct
      undeclared = true;
      for(Relation r : cr)
      {
        // Only outbound direct relations are listed.
        if (r.isOutbound())
        {
          if (undeclared)
          {
            out.trTitle("Relations Direct", 2);
            undeclared = false;
          }
          String dir = OUT;
          out.prop(r.getId(), dir + ((BISpaceNode)r.getEndpoint()).getNavOrd());
        }
      }

      // data polices
      ComponentTags ct = new ComponentTags(this);

      List<DataPolicy> policies = new ArrayList<>();
      // Policies come from two sources: the dictionary's policy for each direct tag, plus any
      // attached to this component. Only those that are components are printed, by name and slot
      // path.
      for(Tag c : ct)
      {
        Optional<DataPolicy> p = tagDictSvc.getDataPolicyForTag(c.getId());
        if (p.isPresent())
        {
          policies.add(p.get());
        }
      }
      for (DataPolicy dp: DataPolicy.getDataPolicy(this))
      {
        policies.add(dp);
      }

      if (!policies.isEmpty())
      {
        out.trTitle("DataPolicy", 2);
        for(DataPolicy policy: policies)
        {
          if (policy instanceof BComponent)
          {
            BComponent c = (BComponent)policy;
            out.prop(c.getName(), c.getSlotPath());
          }
        }
      }

    }
  }

  @Override
  protected void spyTags(SpyWriter out)
  {
    BComponent comp = this;
    TagDictionaryService tagDictSvc = getTagDictionaryService();
    ComponentTags cTags = new ComponentTags(this);
    // Without a dictionary service, no tags are shown at all, not even direct ones.
    if(tagDictSvc != null)
    {

      // Tags Implied
      boolean undeclared = true;
      for (Tag t : tagDictSvc.getImpliedTags(this))
      {
        if (undeclared)
        {
          out.trTitle("Tags Implied", 2);
          undeclared = false;
        }
        out.prop(t.getId(), t.getValue());
      }

      // Tags Direct
      undeclared = true;
      for (Tag t : cTags)
      {
        if (undeclared)
        {
          out.trTitle("Tags Direct", 2);
          undeclared = false;
        }
        out.prop(t.getId(), t.getValue());
      }

    }
  }

  //////////////////////////////////////////////////////////////////
  // Attributes
  //////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BComponent.class);

  /**
   * Whether the MultiSheet agent is moved to the PropertySheet's position,
   * read from the niagara.moveMultiSheet system property.
   */
  private static boolean moveMultiSheet =
    AccessController.doPrivileged(new PrivilegedAction<String>()
      {
        @Override
        public String run() { return System.getProperty("niagara.moveMultiSheet", "false"); }
      }
    ).equals("true");

  private static final BIcon icon = BIcon.std("object.png");
}
