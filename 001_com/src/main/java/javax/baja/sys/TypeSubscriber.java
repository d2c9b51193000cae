package javax.baja.sys;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import javax.baja.space.BComponentSpace;
import javax.baja.spy.SpyWriter;

/**
 * TypeSubscriber is a utility which manages a list of
 * component type subscriptions in a component space.
 */
public abstract class TypeSubscriber
{

  protected TypeSubscriber(BComponentSpace space)
  {
    this.space = space;
  }
  
  ////////////////////////////////////////////////////////////
  //  Subscription Management
  ////////////////////////////////////////////////////////////
    
  /**
   * @return true if subscribed to specified type.
   */
  public final synchronized boolean isSubscribed(Type t) 
  { 
    // Linear lookup in a list; duplicates are kept out only by the contains check in subscribe.
    return subscriptions.contains(t);
  }

  /**
   * @return true if subscribed to all the specified types.
   */
  public final synchronized boolean isSubscribed(Type[] t)
  {
    for(int i=0; i<t.length; ++i)
      if (!isSubscribed(t[i])) return false;
    return true;
  }

  /**
   * @return the number of active subscriptions
   */
  public final int getSubscriptionCount()
  {
    // Not synchronized; the size may race with concurrent changes.
    return subscriptions.size();
  }

  /**
   * @return array of active subscriptions
   */
  public final synchronized Type[] getSubscriptions()
  {
    return new ArrayList<Type>(subscriptions).toArray(new Type[subscriptions.size()]);
  }

  ////////////////////////////////////////////////////////////
  // Subscribe
  ///////////////////////////////////////////////////////////

  /**
   * Subscribe to the specified type.  If this subscriber
   * is already subscribed to the type, then this method has
   * no affect. Subscribers can expect to receive BComponentEvents 
   * for the types to which it has subscribed
   * <p>
   * Note that the type must be a BComponent type, if not
   * an InvalidParameterException is thrown.
   * 
   * @param t required
   * @param cx optional subscription context
   */
  public final synchronized void subscribe(Type t, Context cx)
  {
    // Validates before delegating so the single-type call throws with this type's name.
    if (!t.is(BComponent.TYPE))
      throw new InvalidParameterException(t + " is not a BComponent type");
    subscribe(new Type[] {t}, cx); 
  }

  /**
   * Subscribe to the specified types.  If this subscriber
   * is already subscribed to a type, then it is skipped.
   * Subscribers can expect to receive BComponentEvents for 
   * the types it has subscribed.
   *
   * @param t required
   * @param cx optional subscription context
   */
  public final synchronized void subscribe(Type[] t, Context cx)
  { 
    // no-op
    if (t.length == 0) return;

    // check each is component
    for(int i=0; i<t.length; ++i)
    {
      if (!t[i].is(BComponent.TYPE))
        throw new InvalidParameterException(t[i] + " is not a BComponent type");
    }

    // update the space subscription
    updateSpaceSubscription(t, true);

    // update each type in subscriptions
    for(int i=0; i<t.length; ++i)
    {
      if (subscriptions.contains(t[i])) continue;

      // add this subscription
      subscriptions.add(t[i]);

      // callback hook
      try
      {
       subscribed(t[i], cx);
      }
      catch(Throwable err)
      {
        err.printStackTrace();
      }
    }
  }  

  ////////////////////////////////////////////////////////////
  // Unsubscribe
  ///////////////////////////////////////////////////////////

  /**
   * Unsubscribe this subscriber from the type.  If 
   * subscriber is not subscribed to the specified type, then
   * this method has no affect.  
   * 
   * @param t required
   */
  public final synchronized void unsubscribe(Type t)
  { 
    unsubscribe(t, null); 
  }
  
  /**
   * Unsubscribe this subscriber from the type.  If 
   * subscriber is not subscribed to the specified type, then
   * this method has no affect.
   * 
   * @param t required
   * @param cx optional subscription context
   */
  public final synchronized void unsubscribe(Type t, Context cx)
  { 
    unsubscribe(new Type[] {t}, cx);
  }
  
  /**
   * Unsubscribe this subscriber from the specified types.  If 
   * subscriber is not subscribed to the specified type, then
   * this method has no affect.
   * 
   * @param t required
   * @param cx optional subscription context
   */
  public final synchronized void unsubscribe(Type[] t, Context cx)
  {
    // protect against no-op 
    if (t.length == 0) return;
    
    // update the space subscription
    updateSpaceSubscription(t, false);
    
    // unsubscribe
    for(int i=0; i<t.length; ++i)
    {  
      // remove the subscription
      subscriptions.remove(t[i]);
      
      // hook, note that we apply to all subscriptions,
      // even those that this.subscriber never actually
      // was subscribed to
      try 
      { 
        unsubscribed(t[i], cx); 
      }
      catch(Throwable err) 
      { 
        err.printStackTrace(); 
      }
      
    }    
  }

  /**
   * Unsubscribe from all current type subscriptions.
   */
  public final synchronized void unsubscribeAll()
  {
    unsubscribe(getSubscriptions(), null);
  }

  /**
   * Update the component Space subscription in a batch manner.
   */
  private void updateSpaceSubscription(Type[] compTypes, boolean subscribe)
  {
    // A subscriber built with a null space only tracks types locally.
    if (space == null)
      return;
    if (subscribe)
      space.subscribe(compTypes, this);
    else
      space.unsubscribe(compTypes, this);
  }
  
  /**
   * Subscriber hooks for event handler.
   */
  public abstract void event(BComponentEvent e);

  /**
   * Subclasses can override to be informed when the specified type
   * has been subscribed to.  The default is no-op.
   */
  protected void subscribed(Type t, Context cx) {}

  /**
   * Subclasses can override to be informed when the specified type
   * has been unsubscribed from.  The default is no-op.
   */
  protected void unsubscribed(Type t, Context cx) {}
  
  /**
   * Get the event mask which determines which types
   * of events received by this subscriber.  This is a 
   * performance tweak to allow subscribers to selectively
   * receive certain types of events.  The default value
   * is always SELF_EVENTS.
   * @see javax.baja.sys.BComponentEventMask
   */
  public final BComponentEventMask getMask() { return mask; }

  /**
   * Set the event mask which determines which types
   * of events received by this subscriber.  This is a 
   * performance tweak to allow subscribers to selectively
   * receive certain types of events.  The default value
   * is always SELF_EVENTS.
   * @see javax.baja.sys.BComponentEventMask
   */
  public final synchronized void setMask(BComponentEventMask mask) 
  { 
    this.mask = mask; 
    // Pushes the new mask to the space for the current types; with no subscriptions nothing is
    // sent.
    if (space != null && subscriptions.isEmpty() == false) {
      space.updateSubscription(getSubscriptions(), this);
    }
  }
  
  public void spy(SpyWriter out)
  {
    out.startTable(true);

    Type[] types = getSubscriptions();
    out.trTitle("Subscriptions (" + types.length + " Types)", 1);
    for(int i=0; i<types.length; ++i)
    {  
      out.tr(types[i].getTypeSpec().toString());
    }

    out.endTable();
  }

  private List<Type> subscriptions = new ArrayList<Type>();
  private BComponentEventMask mask = BComponentEventMask.SELF_EVENTS;
  
  private BComponentSpace space;
}
