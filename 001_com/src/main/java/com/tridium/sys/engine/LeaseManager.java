/*
 * Keeps components subscribed for a requested number of milliseconds. lease() subscribes them
 * through one shared subscriber with a LeaseContext that carries the deadline, and the
 * subscriber's subscribed callback records or extends that deadline in a map. A daemon thread,
 * started by the constructor, scans the map every five seconds and unsubscribes whatever has
 * expired. Deadlines are in Clock.ticks, and a renewal never moves a deadline earlier. checkLease
 * and the scan lock the map by synchronizing on it, and postInit adds a spy page listing current
 * leases.
 */
package com.tridium.sys.engine;

import com.tridium.sys.Nre;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.util.SortUtil;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Subscriber;

/**
 * LeaseManager keeps components subscribed for a limited time and
 * unsubscribes them once their lease has expired.
 */
public class LeaseManager
{

  /**
   * Each LeaseManager created starts its own scanning thread over its own map.
   */
  public LeaseManager()
  {
    new LeaseThread().start();
  }

  public long getLeaseExpiration(BComponent comp)
  {
    Entry e = map.get(comp);
    // A result of -1 means no entry is held: the component was never leased, or its lease expired
    // and was removed.
    return e == null ? -1 : e.expiration;
  }

  public void lease(BComponent comp, int mask, long millis)
  {
    // The deadline is fixed when the LeaseContext is built here, from the current Clock.ticks.
    subscriber.subscribe(comp, mask, new LeaseContext(millis));
  }

  public void lease(BComponent[] comps, int mask, long millis)
  {
    subscriber.subscribe(comps, mask, new LeaseContext(millis));
  }

  void checkLease(BComponent comp, LeaseContext cx)
  {
    synchronized(map)
    {
      Entry e = map.get(comp);
      if (e == null)
      {
        e = new Entry();
        e.component = comp;
        e.expiration = cx.expiration;
        map.put(comp, e);
        if (log.isLoggable(Level.FINE))
          log.fine("Lease new: " + comp.toPathString() + " " + cx.millis + "ms");
      }
      else
      {
        // A shorter renewal never cuts an existing lease. For example, a lease ending at tick
        // 10000 renewed with one ending at 8000 keeps 10000.
        e.expiration = Math.max(e.expiration, cx.expiration);
        if (log.isLoggable(Level.FINE))
          log.fine("Lease renew: " + comp.toPathString() + " " + cx.millis + "ms");
      }
    }
  }

  public void postInit()
  {
    Nre.spySysManagers.add("leaseManager", new SummaryPage());
  }

  static class LeaseContext extends BasicContext
  {
    LeaseContext(long millis)
    {
      this.millis = millis;
      // The expiration is the current ticks plus millis; for example, ticks 50000 with millis
      // 30000 gives 80000.
      this.expiration = Clock.ticks() + millis;
    }

    long millis;
    long expiration;
  }

  static class Entry
  {
    BComponent component;
    long expiration;
  }

  class LeaseSubscriber extends Subscriber
  {
    /**
     * This subscriber takes no events; it is used only to hold subscriptions and to record leases
     * in subscribed().
     */
    public boolean doesHandleEvent(int mask) { return false; }

    public void event(BComponentEvent event) {}

    public void subscribed(BComponent c, Context cx)
    {
      // The cast is unconditional, so every subscribe on this subscriber must pass a LeaseContext,
      // as both lease methods do.
      checkLease(c, (LeaseContext)cx);
    }
  }

  class LeaseThread extends Thread
  {
    public LeaseThread()
    {
      super(Nre.mainThreadGroup, "Nre:Lease");
      // Being a daemon, the thread does not keep the VM running.
      setDaemon(true);
    }

    @Override
    public void run()
    {
      ArrayList<BComponent> expired = new ArrayList<BComponent>();
      while(true)
      {
        try
        {
          Thread.sleep(5000);

          // loop through map checking for expired leases
          expired.clear();
          long now = Clock.ticks();
          synchronized(map)
          {
            // The values are copied first so entries can be removed from the map inside the loop
            // without disturbing iteration.
            Entry[] entries = map.values().toArray(new Entry[map.size()]);
            for(int i=0; i<entries.length; ++i)
            {
              Entry e = entries[i];
              // The test is strictly earlier than now. Because of the five-second sleep, a lease
              // can outlive its deadline by up to about five seconds.
              if (e.expiration < now)
              {
                expired.add(e.component);
                map.remove(e.component);
                if (LeaseManager.log.isLoggable(Level.FINE))
                  LeaseManager.log.fine("Expired: " + e.component.toPathString());
              }
            }
          }

          // if we found any expired leases, then unsubscribe
          // components (cannot hold lock while doing callbacks)
          for(int i=0; i<expired.size(); ++i)
          {
            BComponent comp = expired.get(i);
            try
            {
              // Each unsubscribe has its own try, so one failing component does not stop the
              // others from being unsubscribed.
              subscriber.unsubscribe(comp);
            }
            catch(Throwable e)
            {
              log.severe("Cannot unsubscribe: " + comp);
            }
          }
        }
        catch(Throwable e)
        {
          // The loop never exits on an error; the next pass comes after another five-second sleep.
          log.log(Level.SEVERE, "Error in run", e);
        }
      }
    }
  }

  public class SummaryPage extends SpyDir
  {
    @Override
    public void write(SpyWriter out) throws Exception
    {
      Entry[] entries = map.values().toArray(new Entry[map.size()]);
      String[] names = new String[entries.length];
      for(int i=0; i<names.length; ++i)
        names[i] = "" + entries[i].component.getNavOrd();
      SortUtil.sort(names, entries);

      out.startTable(true);
      out.trTitle("Lease Manager", 3);
      out.w("<tr>").th("Component").th("Type").th("Time Left").w("</tr>");
      for(int i=0; i<entries.length; ++i)
      {
        Entry e = entries[i];
        BComponent comp = e.component;
        // The time left can be negative for entries past their deadline that the scan has not
        // removed yet.
        String left = "" + (e.expiration-Clock.ticks()) + "ms";
        out.tr(names[i], comp.getType(), left);
      }
      out.endTable();
    }
  }

  /**
   * Keyed by component, so each component has at most one entry, holding the latest deadline.
   */
  HashMap<BComponent, Entry> map = new HashMap<BComponent, Entry>();
  public final Subscriber subscriber = new LeaseSubscriber();

  static final Logger log = Logger.getLogger("sys.lease");

}
