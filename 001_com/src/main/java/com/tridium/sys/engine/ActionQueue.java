package com.tridium.sys.engine;

import com.tridium.sys.schema.NSlot;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;

//////////////////////////////////////////////////////////////////////////
// ActionQueue
//////////////////////////////////////////////////////////////////////////

public final class ActionQueue
{

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
  
  public int size() { return map.size(); }
  public int peak() { return peak; }
  
////////////////////////////////////////////////////////////////
// Enqueue
////////////////////////////////////////////////////////////////
  
  public void enqueue(BComponent component, Action action, BValue arg)
  {
    // wrap argument and try to add it to queue
    Entry in = temp;
    in.init(component, action, arg);
    // The reused temp entry serves as a probe, so a duplicate component/action pair costs no
    // allocation; the first queued arg is kept and the new arg is dropped.
    Object prev = map.get(in); 
    if (prev != null) return;

    // we don't have a duplicate so replace temp entry
    // instance with new one and add it to our map
    temp = new Entry();
    // Only the key matters; the value is a placeholder, non-null so that get() can signal a
    // duplicate.
    map.put(in, this);
    
    // add to head/tail of our linked list
    if (tail == null)
    {
      tail = head = in;
    }
    else
    {
      tail.next = in;
      tail = in;
    }
    
    // update peak statistic
    if (map.size() > peak) peak = map.size();
  }

////////////////////////////////////////////////////////////////
// Iterator
////////////////////////////////////////////////////////////////

  /**
   * Reset the queue back to its initial state and return
   * head of the entry linked list. 
   */
  public Entry reset()
  {
    // The detached list stays walkable through next, while the queue is free to accept new
    // entries; peak is not reset.
    Entry head = this.head;
    map.clear();
    this.head = tail = null;
    return head;
  }

  /**
   * Iterator to walk all the entries in the queue.
   */
  public Iterator<Entry> iterator() {return map.keySet().iterator(); }
  
////////////////////////////////////////////////////////////////
//Entry
////////////////////////////////////////////////////////////////
  
  /**
   * Entry is an instance wrapper used to queue actions.
   * Two entries are equal when they refer to the same
   * component and the same action instance.
   */
  public static final class Entry
  {
    public void init(BComponent component, Action action, BValue arg)
    {
      this.component = component;
      this.action    = action;
      this.arg       = arg;
      // Equal entries need equal hashes: same component and same action give the same index.
      this.hashCode = component.hashCode() ^ ((NSlot)action).index;
    }
    
    public final int hashCode() { return hashCode; }
    
    public final boolean equals(Object obj)
    {
      if (obj == null) return false;
      else if (this == obj) return true;
      if (obj instanceof Entry)
      {
        Entry that = (Entry)obj;
        // Identity comparison matches the identity-based hash only if component.hashCode is not
        // overridden to differ from equality by reference.
        return this.component == that.component && this.action == that.action;
      }
      return false;
    }
    
    public BComponent component;
    public Action action;
    public BValue arg;
    public int hashCode;  
    public Entry next;      
  }
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private Entry temp = new Entry();
  /**
   * Map keys preserve no order; head through next gives insertion order.
   */
  private Map<Entry, ActionQueue> map = new HashMap<>();
  private Entry head;
  private Entry tail;
  private int peak;  
  
}
