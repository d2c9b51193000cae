package javax.baja.space;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.dataRecovery.BIDataRecoverySource;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.spy.SpyWriter;
import javax.baja.sync.Transaction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeSubscriber;
import javax.baja.tag.TagDictionaryService;
import javax.baja.util.LexiconText;

import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.sys.transfer.DeleteOp;
import com.tridium.util.ObjectUtil;

/**
 * BComponentSpace is a space of components: a tree below one root
 * component, in which every mounted component has a handle, unique in
 * the space, resolved by the "h:" scheme.  Components mount and
 * unmount themselves through the space's framework calls as they
 * are added to and removed from the tree.
 */
public class BComponentSpace
  extends BSpace
  implements BIDataRecoverySource
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Make a space with its nav name, display text and ord in its session.
   */
  public BComponentSpace(String name, LexiconText lexText, BOrd ordInSession)
  {
    super(name, lexText);
    this.ordInSession = ordInSession;
  }

////////////////////////////////////////////////////////////////
// Root
////////////////////////////////////////////////////////////////

  /**
   * Get the root component, or null.
   */
  public BComponent getRootComponent()
  {
    return root;
  }

  /**
   * Make the component, which must have no parent, the root of the
   * space: the old root is unmounted and the new one mounted with
   * all its descendants.
   */
  public void setRootComponent(BComponent root)
  {
    // The parent check comes before any change, so a rejected root leaves the old root mounted.
    if (root != null && root.getParent() != null)
      throw new IllegalArgumentException("Root component has a parent: " + root);
    BComponent old = this.root;
    // Setting the current root again is a no-op rather than an unmount followed by a remount.
    if (old == root) return;
    if (old != null)
    {
      // The root is cleared before the unmount, so code run during the unmount already sees no
      // root.
      this.root = null;
      slotMap(old).unmount(null);
    }
    // The new root is set before it is mounted, so its descendants see it as the root while they
    // mount.
    this.root = root;
    if (root != null)
    {
      slotMap(root).mount(this, null, null);
    }
  }

////////////////////////////////////////////////////////////////
// Handles
////////////////////////////////////////////////////////////////

  /**
   * Get the mounted component of the handle, or null.  The flag asks
   * for a component whose handle is stable; handles of this space
   * do not change while mounted, so every lookup is stable.
   */
  public BComponent findByHandle(Object handle, boolean stable)
  {
    // The flag is ignored because every handle here is stable.
    return findByHandle(handle);
  }

  /**
   * Get the mounted component of the handle, or throw UnresolvedException.
   */
  public BComponent resolveByHandle(Object handle)
  {
    BComponent c = findByHandle(handle);
    if (c == null) throw new UnresolvedException("h:" + handle);
    return c;
  }

  /**
   * Get the slot path of the component of the handle, or null.
   */
  public SlotPath handleToSlotPath(Object handle)
  {
    BComponent c = findByHandle(handle);
    return (c == null) ? null : c.getSlotPath();
  }

  /**
   * Get the slot paths of the components of the handles; null where
   * a handle is not mounted.
   */
  public SlotPath[] handlesToSlotPaths(Object[] handles)
  {
    SlotPath[] paths = new SlotPath[handles.length];
    for (int i = 0; i < handles.length; ++i)
      paths[i] = handleToSlotPath(handles[i]);
    return paths;
  }

  /**
   * Get the number of mounted components.
   */
  public int getComponentCount()
  {
    return handles.size();
  }

  /**
   * Get the mounted components.
   */
  public BComponent[] getAllComponents()
  {
    return handles.values().toArray(new BComponent[0]);
  }

  private BComponent findByHandle(Object handle)
  {
    if (handle == null) return null;
    // Handles are keyed by their text, so any handle object whose toString gives the hex text
    // finds the component.
    return handles.get(handle.toString());
  }

  private synchronized String newHandle()
  {
    String h;
    do
    {
      // Handles count up in hex: after lastHandle 9 the next is "a". Handles still in use are
      // skipped. Past Integer.MAX_VALUE the count wraps to negative, which gives eight-digit text
      // such as "80000000".
      h = Integer.toHexString(++lastHandle);
    }
    while (handles.containsKey(h));
    return h;
  }

  private synchronized void reserveHandle(String h)
  {
    try
    {
      // A kept handle raises lastHandle, so new handles start above it. For example, "1f" sets
      // lastHandle to 31, and the next new handle is "20".
      int n = Integer.parseInt(h, 16);
      if (n > lastHandle) lastHandle = n;
    }
    catch (NumberFormatException e)
    {
      // a handle that is not a hex number cannot clash with new ones
    }
  }

  private void mounted(ComponentSlotMap map)
  {
    BComponent c = (BComponent)map.getInstance();
    String h = (String)map.getHandle();
    // A component with no handle, or whose handle is held by another mounted component, gets a new
    // one. A component that is mounted again keeps its own handle.
    if (h == null || (handles.get(h) != null && handles.get(h) != c))
    {
      h = newHandle();
      map.setHandle(h);
    }
    else
    {
      reserveHandle(h);
    }
    // The map entry is made only once the handle is final, so a lookup never finds the component
    // under a handle it drops.
    handles.put(h, c);
  }

  private void unmounted(ComponentSlotMap map)
  {
    Object h = map.getHandle();
    // The entry is removed only if it still maps to this component, so a component that took over
    // the handle keeps its entry.
    if (h != null) handles.remove(h.toString(), map.getInstance());
  }

  private static ComponentSlotMap slotMap(BComponent c)
  {
    return (ComponentSlotMap)c.fw(1);
  }

////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////

  /**
   * Get the callbacks that load the slots of components.
   */
  public LoadCallbacks getLoadCallbacks()
  {
    return loadCallbacks;
  }

  /**
   * Get the callbacks told of component subscriptions.
   */
  public SubscribeCallbacks getSubscribeCallbacks()
  {
    return subscribeCallbacks;
  }

  /**
   * Get the callbacks that trap edits, or null if edits apply directly.
   */
  public TrapCallbacks getTrapCallbacks()
  {
    return null;
  }

  /**
   * Return true if components get their subscribed, changed and
   * similar callbacks directly from their slot maps.
   */
  public boolean fireDirectCallbacks()
  {
    return true;
  }

  /**
   * Start a transaction that batches edits of this space.
   */
  public Transaction newTransaction(Context cx)
  {
    return new Transaction(this, cx) {};
  }

  /**
   * Called when a component of the space is parented under a value.
   */
  public void childParented(BComponent child, Property property, BValue parent, Context cx)
  {
    // Parenting and unparenting both count as structural changes.
    modified(child, cx);
  }

  /**
   * Called when a component of the space is unparented from a value.
   */
  public void childUnparented(BComponent child, Property property, BValue parent, Context cx)
  {
    modified(child, cx);
  }

  /**
   * Called when the structure of a component of the space changed.
   */
  public void modified(BComponent component, Context cx)
  {
    // The count is only read by spy.
    modCount++;
  }

////////////////////////////////////////////////////////////////
// Type subscriptions
////////////////////////////////////////////////////////////////

  /**
   * Subscribe the subscriber to the component events of the types.
   * The type sets are replaced, never changed, so that readers need
   * no lock.
   */
  public void subscribe(Type[] types, TypeSubscriber subscriber)
  {
    synchronized (typeSubs)
    {
      // A new set replaces the old one instead of being edited, so isSubscribed can read it while
      // another thread changes the subscription.
      Set<Type> set = new LinkedHashSet<>();
      Set<Type> old = typeSubs.get(subscriber);
      if (old != null) set.addAll(old);
      for (int i = 0; i < types.length; ++i) set.add(types[i]);
      typeSubs.put(subscriber, set);
      // The snapshot is rebuilt after every change, so event and isSubscribed iterate it without
      // the lock.
      subscribers = new ArrayList<>(typeSubs.keySet());
    }
  }

  /**
   * Unsubscribe the subscriber from the component events of the types.
   */
  public void unsubscribe(Type[] types, TypeSubscriber subscriber)
  {
    synchronized (typeSubs)
    {
      Set<Type> old = typeSubs.get(subscriber);
      // A subscriber with no types has nothing to remove.
      if (old == null) return;
      Set<Type> set = new LinkedHashSet<>(old);
      for (int i = 0; i < types.length; ++i) set.remove(types[i]);
      // A subscriber left with no types is dropped from the snapshot and gets no more events.
      if (set.isEmpty())
        typeSubs.remove(subscriber);
      else
        typeSubs.put(subscriber, set);
      subscribers = new ArrayList<>(typeSubs.keySet());
    }
  }

  /**
   * Replace the types the subscriber is subscribed to.
   */
  public void updateSubscription(Type[] types, TypeSubscriber subscriber)
  {
    synchronized (typeSubs)
    {
      // Removing first drops the old types before the new ones are added. The nested lock inside
      // subscribe is the same monitor and is re-entered.
      typeSubs.remove(subscriber);
      subscribe(types, subscriber);
    }
  }

  /**
   * Return true if a subscriber takes events of the id for
   * components of the type.
   */
  public boolean isSubscribed(Type type, int eventId)
  {
    for (TypeSubscriber s : subscribers)
    {
      if (!s.getMask().includes(eventId)) continue;
      // A subscriber removed after the snapshot was read has no set, so it is skipped.
      Set<Type> set = typeSubs.get(s);
      if (set == null) continue;
      for (Type t : set)
        if (type.is(t)) return true;
    }
    return false;
  }

  /**
   * Deliver a component event to the type subscribers.
   */
  public void event(BComponentEvent event)
  {
    // Every subscriber gets every event; types and mask are not checked here.
    for (TypeSubscriber s : subscribers)
    {
      try
      {
        s.event(event);
      }
      catch (Exception e)
      {
        // A failing subscriber is logged, and the rest still get the event.
        e.printStackTrace();
      }
    }
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the ord of the space in its session.
   */
  public BOrd getOrdInSession()
  {
    return ordInSession;
  }

  /**
   * Return true if the space holds copies of remote components.
   */
  public boolean isProxyComponentSpace()
  {
    return false;
  }

  /**
   * Return true if the components of the space may not be edited.
   */
  public boolean isSpaceReadonly()
  {
    return false;
  }

  /**
   * Get the default lease time of the space's components in ms.
   */
  public long getDefaultLeaseTime()
  {
    return 60000L;
  }

  /**
   * Get the context with which values of the space are encoded.
   */
  public Context getEncodingContext(Context cx)
  {
    return cx;
  }

  /**
   * Get the tag dictionary service cached for the space, or null.
   */
  public TagDictionaryService getTagDictionaryService()
  {
    return tagDictionaryService;
  }

  /**
   * Cache the tag dictionary service of the space.
   */
  public void setTagDictionaryService(TagDictionaryService service)
  {
    this.tagDictionaryService = service;
  }

  /**
   * Get the types of the mixins held by the mounted components.
   */
  public Type[] getEnabledMixIns()
  {
    // The set keeps each mixin type once, in the order first found.
    Set<Type> types = new LinkedHashSet<>();
    for (BComponent c : handles.values())
    {
      for (SlotCursor<Property> p = c.getProperties(); p.next(); )
      {
        if (p.get() instanceof BIMixIn) types.add(p.get().getType());
      }
    }
    return types.toArray(new Type[types.size()]);
  }

////////////////////////////////////////////////////////////////
// Framework
////////////////////////////////////////////////////////////////

  /**
   * Framework calls of the component engine: 101 mount and 102
   * unmount a component's slot map, 103 allocate a number of new
   * handles, 105 set the loading flag, 106 and 107 run a delete or
   * undelete op, 111 make a unique child name, 1002 set the data
   * recovery recorder.
   */
  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    switch (id)
    {
      case 101:
        mounted((ComponentSlotMap)a);
        return null;
      case 102:
        unmounted((ComponentSlotMap)a);
        return null;
      case 103:
        // The argument is the number of handles; 0 gives an empty array.
        Object[] hs = new Object[((Integer)a).intValue()];
        for (int i = 0; i < hs.length; ++i) hs[i] = newHandle();
        return hs;
      case 105:
        loading = ((Boolean)a).booleanValue();
        return null;
      case 106:
        return ((DeleteOp)a).doDelete();
      case 107:
        return ((DeleteOp)a).doUndelete();
      case 111:
        return ObjectUtil.generateUniqueSlotName((String)a, (ObjectUtil.NameContainer)b);
      case 1002:
        recorder = a;
        return null;
    }
    // Ids not handled here go to the superclass.
    return super.fw(id, a, b, c, d);
  }

////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////

  public void spy(SpyWriter out)
    throws Exception
  {
    super.spy(out);
    out.startProps();
    out.trTitle("ComponentSpace", 2);
    out.prop("rootComponent", root);
    out.prop("componentCount", getComponentCount());
    // Printed in hex so it matches the text of the handles.
    out.prop("lastHandle", Integer.toHexString(lastHandle));
    out.prop("loading", loading);
    out.prop("modifications", modCount);
    out.prop("recorder", recorder);
    out.prop("proxy", isProxyComponentSpace());
    out.endProps();
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponentSpace.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final BOrd ordInSession;
  private volatile BComponent root;
  private final Map<String, BComponent> handles = new ConcurrentHashMap<>();
  /**
   * Changed only inside the synchronized newHandle and reserveHandle.
   */
  private int lastHandle;
  private final LoadCallbacks loadCallbacks = new LoadCallbacks();
  private final SubscribeCallbacks subscribeCallbacks = new SubscribeCallbacks(this);
  private final Map<TypeSubscriber, Set<Type>> typeSubs = new ConcurrentHashMap<>();
  /**
   * A snapshot that is replaced and never changed.
   */
  private volatile List<TypeSubscriber> subscribers = new ArrayList<>();
  private volatile TagDictionaryService tagDictionaryService;
  private volatile boolean loading;
  private volatile Object recorder;
  private volatile long modCount;
}
