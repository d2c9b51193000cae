package javax.baja.sys;

import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.baja.naming.BOrd;
import javax.baja.naming.BatchResolve;
import javax.baja.space.BComponentSpace;
import javax.baja.spy.SpyWriter;
import javax.baja.virtual.BVirtualComponent;

/**
 * Subscriber manages a set of component subscriptions and
 * receives {@link BComponentEvent}s for the subscribed components.
 * The Subscriber maintains the list of subscriptions internally.
 * <p>
 * Factory methods are provided to create a Subscriber from
 * event, subscribed and unsubscribed handlers.
 */
public abstract class Subscriber
{

  //////////////////////////////////////////////////////////////
  // Factory Methods
  //////////////////////////////////////////////////////////////
  
  /**
   * As a convenience, return an anonymous subscriber.
   *
   * @param eventHandler required
   */
  public static final Subscriber make(final Consumer<BComponentEvent> eventHandler)
  {
    // Fails fast here rather than on the first event delivery.
    Objects.requireNonNull(eventHandler);
    return new Subscriber()
    {
      public void event(BComponentEvent event)
      {
        eventHandler.accept(event);
      }
    };
  }
  
  /**
   * As a convenience, return an anonymous subscriber with
   * implementations of the event, subscribed and unsubscribed
   * handlers.
   *
   * @param eventHandler required
   * @param subscribedHandler required
   * @param unsubscribedHandler required
   */
  public static final Subscriber make(final Consumer<BComponentEvent> eventHandler,
                                      final BiConsumer<BComponent, Context> subscribedHandler,
                                      final BiConsumer<BComponent, Context> unsubscribedHandler )
  {
    // All three handlers are checked up front so a later callback never meets a null handler.
    Objects.requireNonNull(eventHandler);
    Objects.requireNonNull(subscribedHandler);
    Objects.requireNonNull(unsubscribedHandler);
    
    return new Subscriber()
    {
      public void event(BComponentEvent event)
      {
        eventHandler.accept(event);
      }

      protected void subscribed(BComponent component, Context context)
      {
        subscribedHandler.accept(component, context);
      }

      protected void unsubscribed(BComponent component, Context context)
      {
        unsubscribedHandler.accept(component, context);
      }

    };
  }


  ////////////////////////////////////////////////////////////////
  // Event Mask
  ////////////////////////////////////////////////////////////////
  
  /**
   * Get the event mask which determines which types
   * of events received by this subscriber.  This is a 
   * performance tweak to allow subscribers to selectively
   * receive certain types of events.  The default value
   * is always {@code BComponentEventMask.PROPERTY_EVENTS}.
   */
  public final BComponentEventMask getMask() { return mask; }
  
  /**
   * Set the event mask which determines which types
   * of events received by this subscriber.  This is a 
   * performance tweak to allow subscribers to selectively
   * receive certain types of events.  The default value
   * is always {@code BComponentEventMask.PROPERTY_EVENTS}.
   *
   * @param mask one of the values defined by {@link BComponentEventMask}
   * @see javax.baja.sys.BComponentEventMask
   */
  public final void setMask(BComponentEventMask mask) { this.mask = mask; }
  
  
  ////////////////////////////////////////////////////////////
  //  Subscription Management
  ////////////////////////////////////////////////////////////
    
  /**
   * @return true if subscribed to specified component.
   */
  public final synchronized boolean isSubscribed(BComponent c) 
  { 
    // The map is keyed and valued by the same component, so a present key always has a non-null
    // value.
    return subscriptions.get(c) != null;
  }

  /**
   * @return true if subscribed to all specified Components
   */
  public final synchronized boolean isSubscribed(BComponent[] c)
  {
    for(int i=0; i<c.length; ++i)
      if (subscriptions.get(c[i]) == null) return false;
    return true;
  }

  /**
   * @return the number of active subscriptions
   */
  public final int getSubscriptionCount()
  {
    return subscriptions.size();
  }

  /**
   * @return array of active subscriptions
   */
  public final synchronized BComponent[] getSubscriptions()
  {
    Collection<BComponent> s = subscriptions.values();
    return s.toArray(new BComponent[s.size()]);
  }

  
  ////////////////////////////////////////////////////////////
  // Subscribe
  ///////////////////////////////////////////////////////////

  /**
   * Subscribe to the specified component exclusive of
   * its children.  If this subscriber is already subscribed
   * to the component, then this method has no affect. Subscribers
   * can expect to receive {@link BComponentEvent}s for
   * changes the subscribed application component's state.
   * 
   * @param c required
   */
  public final synchronized void subscribe(BComponent c)
  { 
    subscribe(c, 0, null); 
  }

  /**
   * 
   * Subscribe to the specified component and all descendants
   * {@code depth} number of levels down.  If this subscriber
   * is already subscribed to a component, then it is skipped
   * and child components are still traversed.  Subscribers can 
   * expect to receive {@link BComponentEvent}s for changes
   * property changes on subscribed application components. 
   * <p>
   * The depth value must be one of:
   *   0: subscribe to component only
   *   1: subscribe to component and its direct children
   *   2: subscribe through two levels
   *   ....
   *
   * @param c required
   * @param depth relative depth of subscription
   */
  public final synchronized void subscribe(BComponent c, int depth)
  { 
    subscribe(c, depth, null); 
  }
  
  /**
   * 
   * Subscribe to the specified component and all descendants
   * {@code depth} number of levels down.  If this subscriber
   * is already subscribed to a component, then it is skipped
   * and child components are still traversed.  Subscribers can 
   * expect to receive {@link BComponentEvent}s for changes
   * property changes on subscribed application components. 
   * <p>
   * The depth value must be one of:
   *   0: subscribe to component only
   *   1: subscribe to component and its direct children
   *   2: subscribe through two levels
   *   ....
   *
   * @param c required
   * @param depth relative depth of subscription
   * @param cx optional subscription context
   */
  public final synchronized void subscribe(BComponent c, int depth, Context cx)
  { 
    subscribe(new BComponent[] {c}, depth, cx);
  }

  /**
   *
   * Subscribe to the specified components and all descendants
   * {@code depth} number of levels down.  If this subscriber
   * is already subscribed to a component, then it is skipped
   * and child components are still traversed.  Subscribers can
   * expect to receive {@link BComponentEvent}s for changes
   * property changes on subscribed application components.
   * <p>
   * The depth value must be one of:
   *   0: subscribe to component only
   *   1: subscribe to component and its direct children
   *   2: subscribe through two levels
   *   ....
   *
   * @param c[] required
   * @param depth relative depth of subscription
   * @param cx optional subscription context
   */
  public final synchronized void subscribe(BComponent[] c, int depth, Context cx)
  {
    // protect against no-op 
    if (c.length == 0) return;

    // mark all components pending subscribe while subscribing,
    // and always clear the mark afterwards
    try
    {
      for(int i=0; i<c.length; ++i)
        if (subscriptions.get(c[i]) == null)
          ((ComponentSlotMap)c[i].getSlotMap()).setPendingSubscribe(this);
      // The space is told first, with the full depth, before the local tree walk registers
      // listeners.
      updateSpaceSubscription(c, true, depth);
      doSubscribe(c, depth, cx);
    }
    finally
    {
      for(int i=0; i<c.length; ++i)
      {
        ((ComponentSlotMap)c[i].getSlotMap()).clearPendingSubscribe(this);
      }
    }
  }
  
  /**
   * Resolve the ords in the specified space and subscribe to the
   * resulting components.
   *
   * @return the resolved components
   */
  public final BComponent[] subscribe(BComponentSpace compSpace, BOrd[] ords, int depth, Context cx)
  {
    // Any ord that fails to resolve to a BComponent raises a ClassCastException at the cast below
    // before anything is subscribed.
    BatchResolve br = new BatchResolve(ords).resolve(compSpace, cx);
    BComponent[] c = new BComponent[ords.length];
    for(int i=0; i<c.length; ++i)
      c[i] = (BComponent)br.get(i);
    
    subscribe(c, depth, cx);
    return c;
  }

  /**
   * Internal method to actually walk the component tree
   * and add the subscription structs.
   */
  private void doSubscribe(BComponent[] c, int depth, Context cx)
  {
    for(int i=0; i<c.length; ++i) 
      doSubscribe(c[i], depth, cx);
  }

  /**
   * Internal method to actually carry out subscribing for a 
   * specific component.
   */
  private void doSubscribe(BComponent c, int depth, Context cx)
  {
    // Re-subscribing is idempotent for the map and slot map, but the subscribed hook still fires
    // each time.
    if (subscriptions.get(c) == null)
    {
      // add this subscription to the map
      subscriptions.put(c, c);
      
      ComponentSlotMap map = (ComponentSlotMap) c.getSlotMap();

      // register the component's slot map to me
      map.subscribe(this);
    }

    // call subclass hook
    try
    {
      subscribed(c, cx);
    }
    catch(Throwable err)
    {
      err.printStackTrace();
    }

    // virtual components only traverse their children
    // when there is remaining depth
    if (c instanceof BVirtualComponent)
    {
      if (depth > 0)
        doSubscribeChildren(c, depth, cx);
    }
    else
    {
      // traverse children
      doSubscribeChildren(c, depth, cx);
    }
  }

  private void doSubscribeChildren(BComponent c, int depth, Context cx)
  {
    // always ensure that children slots are loaded
    // regardless of how deep we drill through this tree
    c.loadSlots();

    for(BComponent child : c.getChildComponents())
    {
      // always subscribe to namespace components, and
      // continue drilling through other comps based on
      // remaining depth
      if (child instanceof BNamespace)
      {
        doSubscribe(child, 0, cx);
      }
      else
      {
        if (depth > 0)
          doSubscribe(child, depth-1, cx);
      }
    }
  }
  
  ////////////////////////////////////////////////////////////
  // Unsubscribe
  ///////////////////////////////////////////////////////////  

  /**
   * Unsubscribe this subscriber from the component.  If 
   * subscriber is not subscribed to the component, then
   * this method has no affect (although it does recurse
   * through the children).
   * 
   * @param c required
   */
  public final synchronized void unsubscribe(BComponent c)
  { 
    unsubscribe(c, null); 
  }

  /**
   * Unsubscribe this subscriber from the component.  If
   * subscriber is not subscribed to the component, then
   * this method has no affect (although it does recurse
   * through the children).
   *
   * @param c[] required
   * @param cx optional subscription context for callbacks
   */
  public final synchronized void unsubscribe(BComponent[] c, Context cx)
  {
    // protect against no-op
    if (c.length == 0) return;
    
    doUnsubscribe(c, cx);
  }
  
  /**
   * Unsubscribe this subscriber from the component.  If
   * subscriber is not subscribed to the component, then
   * this method has no affect (although it does recurse
   * through the children).
   *
   * @param c required
   * @param cx optional subscription context for callbacks
   */
  public final synchronized void unsubscribe(BComponent c, Context cx)
  {
    unsubscribe(new BComponent[] {c}, cx);
  }
  
  /**
   * Unsubscribe from all current Component subscriptions.
   */
  public final synchronized void unsubscribeAll()
  {
    // Takes a snapshot first, so removing entries during the walk does not disturb the iteration.
    unsubscribe(getSubscriptions(), null);
  }
  
  private void doUnsubscribe(BComponent[] c, Context cx)
  {
    // recurse so namespace children are unsubscribed first
    for(int i=0; i<c.length; ++i)
    {
      // do recursive unsubscribe
      unsubscribe(c[i].getChildren(BNamespace.class), cx);
      
      if (isSubscribed(c[i]))
      {
        // remove the subscription
        subscriptions.remove(c[i]);
      
        // remove ourselves as a listener
        ((ComponentSlotMap) c[i].getSlotMap()).unsubscribe(this);
      }
    }
    
    // Runs after local removal so comp.isSubscribed() reflects whether any other subscriber still
    // holds each component.
    updateSpaceSubscription(c, false, 0);
    
    // Hooks fire for every given component, including ones never subscribed here.
    for(int i=0; i<c.length; ++i)
    {
      // hook, note that we apply to all subscriptions,
      // even those that this.subscriber never actually
      // was subscribed to
      try 
      { 
        unsubscribed(c[i], cx); 
      }
      catch(Throwable err) 
      { 
        err.printStackTrace(); 
      }
    }    
  }
  
  /**
   * Update the space subscription in a batch manner.
   */
  private void updateSpaceSubscription(BComponent[] c, boolean subscribe, int depth)
  {
    HashMap spaceMap = new HashMap();
    
    // Register by component space, so that we group a list of components
    // per space to subscribe/unsubscribe efficiently
    for(int i = 0; i < c.length; i++)
    {
      BComponent comp = c[i];
      
      // If unsubscribing, then make sure that no other subscribers
      // are still subscribed to this component before 
      // actually doing the space unsubscribe.
      if (subscribe || !comp.isSubscribed())
      {
        BComponentSpace space = comp.getComponentSpace();
        List arrayList = (List)spaceMap.get(space);
        if (arrayList == null)
        {
          arrayList = new ArrayList();
          spaceMap.put(space, arrayList);
        }
        arrayList.add(comp);
        
      }
    }
   
    Set keys = spaceMap.keySet();
    for (Object key : keys)
    {
      BComponentSpace space = (BComponentSpace)key;
      
      // Components without a component space are grouped under a null key and skipped.
      if (space == null)
        continue;
      
      List arrayList = (List)spaceMap.get(space);
      BComponent[] comps = (BComponent[])arrayList.toArray(new BComponent[arrayList.size()]);
      if (subscribe)
        space.getSubscribeCallbacks().subscribe(comps, depth);
      else
        space.getSubscribeCallbacks().unsubscribe(comps);
    } 
  }
  
  /**
   * Subscriber hooks for event handler.
   */
  public abstract void event(BComponentEvent e);

  /**
   * Subclasses can override to be informed when the specified component
   * has been subscribed to.  The default is no-op.
   */
  protected void subscribed(BComponent c, Context cx) {}

  /**
   * Subclasses can override to be informed when the specified component
   * has been unsubscribed from.  The default is no-op.
   */
  protected void unsubscribed(BComponent c, Context cx) {}

  /**
   * GC any components from subscribe list that are not
   * mounted in the namespace.
   */
  public synchronized void gc()
  {
    int count = 0;
    // Works on a snapshot because unsubscribe mutates the map; count is tallied but not returned.
    BComponent[] cs = getSubscriptions();
    for(int i=0; i<cs.length; ++i)
    {  
      if (!cs[i].isMounted())
      {
        // forcibly unsubscribe
        unsubscribe(cs[i], null);

        ++count;
      }
    }
  }

  public void spy(SpyWriter out)
  {
    out.startTable(true);

    BComponent[] cs = getSubscriptions();
    out.trTitle("Subscriptions (" + cs.length + " Components)", 1);
    for(int i=0; i<cs.length; ++i)
    {  
      out.tr("<a href='" + ObjectUtil.toSpyRelative(cs[i]) + "'>" + cs[i].toPathString() + "</a>");
    }

    out.endTable();
  }
  
  private HashMap<BComponent, BComponent> subscriptions = new HashMap<BComponent, BComponent>();
  private BComponentEventMask mask = BComponentEventMask.PROPERTY_EVENTS;

}
