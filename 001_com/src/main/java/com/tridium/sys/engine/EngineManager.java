package com.tridium.sys.engine;

import com.tridium.sys.Nre;
import com.tridium.sys.net.NetworkInterfaceManager;
import com.tridium.sys.resource.ResourceReport;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.util.SortUtil;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BRelation;
import javax.baja.sys.BStation;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;

/**
 * Coordinates anything the system that happens with
 * a periodic scan frequency.  Usually these are used
 * by components as heartbeat to do something like
 * poll reads across the network.
 *
 */
public class EngineManager
{
  static DecimalFormat timeFormat = new DecimalFormat("#.000 ms");
  public static final Logger log = Logger.getLogger("sys.engine");

  // Amount of time a system clock must be 'off' before it is declared changed
  private static final int SYSTEM_CLOCK_CHANGE_TOLERANCE = 1000;

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public EngineManager()
  {
    // startTicks is the zero point for the runtime and usage figures. The first clock gap is
    // sampled here as the baseline for warp detection.
    this.startTicks = Clock.ticks();
    this.lastMillisVsTicksDelta = getMillisVsTicksDelta();

    // this is main entry point for starting the engine manager,
    // but we need to be careful about not touching any orb apis
    // with the calling thread, instead we start a differnt system thread
    // which can commence with normal invocation of the orb, etc...
    EngineThread t = new EngineThread();
    // Starting the thread here means scans can run once the constructor returns, and scans run
    // without waiting for postInit.
    t.start();
  }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  /**
   * This method is called to put this component in an
   * on-line steady state.  That is all the components
   * are resolved that make up this graph are ready to be
   * used in a consistant manner with any other component
   * in the system.  It is guarented that all components under
   * this graph are also running.
   */
  public void start(BComponent obj)
  {
    // The component must already be running. Links and relations are activated before started() so
    // its callbacks see working links, and children start before descendantsStarted().
    if (!obj.isRunning())
      throw new IllegalStateException();

    activateLinks(obj);
    activateRelations(obj);
    EngineUtil.started(obj);

    // walk my kids
    SlotCursor<Property> c = obj.getProperties();
    while (c.nextComponent())
    {
      // NoRun children are skipped at start, but stop() still calls stop() on every child.
      if (Flags.isNoRun(obj, c.property())) continue;

      BComponent kid = c.get().asComponent();
      kid.start();
    }

    EngineUtil.descendantsStarted(obj);
  }

  private void activateLinks(BComponent obj)
  {
    // walk my links
    SlotCursor<Property> c = obj.getProperties();
    while (c.nextObject())
    {
      BValue val = c.get();
      if (val instanceof BLink)
      {
        BLink link = (BLink)val;
        EngineUtil.activate(link);
      }
    }
  }

  /**
   * This method is called to activate the non-link
   * relations.
   */
  private void activateRelations(BComponent obj)
  {
    // walk my relations
    SlotCursor<Property> c = obj.getProperties();
    while (c.nextObject())
    {
      BValue val = c.get();
      // Links are also relations and were already handled by activateLinks, so they are skipped
      // here to avoid activating them twice.
      if (val instanceof BLink) continue;
      if (val instanceof BRelation)
      {
        BRelation r = (BRelation)val;
        EngineUtil.activate(r);
      }
    }
  }


  /**
   * This method is called by the nre after the station has been
   * asked to shutdown, but before the persistence step.  The implmentation
   * of EngineThread should begin its shutdown process and perist if it wants to.
   */
  public void stop(BComponent obj)
  {
    // The component must already be marked stopped. Links and relations are deactivated before
    // stopped() is called.
    if (obj.isRunning())
      throw new IllegalStateException();

    deactivateLinks(obj);
    EngineUtil.stopped(obj);

    // walk my kids
    SlotCursor<Property> c = obj.getProperties();
    while (c.nextComponent())
    {
      BComponent kid = c.get().asComponent();
      kid.stop();
    }

    EngineUtil.descendantsStopped(obj);
  }

  private void deactivateLinks(BComponent obj)
  {
    // walk my kids
    SlotCursor<Property> c = obj.getProperties();
    while (c.nextObject())
    {
      BValue val = c.get();
      if (val instanceof  BLink)
      {
        BLink link = (BLink)val;
        EngineUtil.deactivate(link);
      }
      else if (val instanceof BRelation)
      {
        BRelation r = (BRelation)val;
        EngineUtil.deactivate(r);
      }
    }
  }

  /**
   * Called after the station is up and running.
   */
  public void stationStarted(BComponent obj)
  {
    EngineUtil.stationStarted(obj);

    // recurse
    SlotCursor<Property> c = obj.getProperties();
    while (c.nextComponent())
    {
      BComponent kid = c.get().asComponent();
      stationStarted(kid);
    }
  }

  /**
   * Called when components can assume the station has reached
   * a steady state in processing.
   */
  public void atSteadyState(BComponent obj)
  {
    // A component that is not running is logged and skipped together with its whole subtree.
    if (!obj.isRunning())
    {
      log.warning("Not running: " + obj);
      return;
    }

    EngineUtil.atSteadyState(obj);

    // recurse
    SlotCursor<Property> c = obj.getProperties();
    while (c.nextComponent())
    {
      BComponent kid = c.get().asComponent();
      atSteadyState(kid);
    }
  }

////////////////////////////////////////////////////////////////
// Sys Thread
////////////////////////////////////////////////////////////////

  void execute()
  {
    long t1 = Clock.ticks();

    // did we sleep for too long?
    final long inter = t1 - endScanTicks;
    // The peak interscan list is kept sorted in descending order with a fixed length. Comparing
    // against the smallest entry first skips the lock for ordinary gaps. The first pass is skipped
    // because endScanTicks is still 0, and startup is ignored until steady state.
    if (scanCount != 0 && Sys.atSteadyState() && inter > peakInterscanStats.getLast().getTicks())
    {
      synchronized (peakInterscanStats)
      {
        ListIterator<EngineStats> li = peakInterscanStats.listIterator();
        while (li.hasNext())
        {
          if (inter < li.next().getTicks())
            continue;

          if (log.isLoggable(Level.FINE))
            log.fine("New Peak Delta entry " + inter + " (peak " + peakInterscanStats.getFirst().getTicks() + ") ms");

          // next() has already moved past the first smaller-or-equal entry. Stepping back puts the
          // new record in front of it, which keeps the list in descending order. For example, with
          // [50, 30, 10] and inter = 40, the result is [50, 40, 30, 10].
          li.previous();
          li.add(new EngineStats(inter, BAbsTime.now()));
          break;
        }
        // Exactly one entry was added, so dropping the tail returns the list to engineStateCount
        // entries and discards the smallest peak.
        if (peakInterscanStats.size() > engineStateCount)
          peakInterscanStats.removeLast();
      }
    }

    // Check for modified system clock
    checkIfSystemClockChanged();

    // Check for changes in the network interface?
    long lastCheckTime = t1 - lastNetworkInterfaceCheckTicks;
    // The network interfaces are checked only about every 10 s of ticks, no matter how often the
    // engine scans.
    if (lastCheckTime > NETWORK_INTERFACE_CHECK_TICKS) // every 10 seconds or so
    {
      checkIfNetworkInterfacesChanged();
      lastNetworkInterfaceCheckTicks = t1;
    }


    // process clock tickets
    shortTimers.check();
    mediumTimers.check();
    longTimers.check();

    // process action queue
    checkAsyncActions();

    // figure time in scan
    endScanTicks = Clock.ticks();
    long t3 = endScanTicks - t1;
    // The unlocked getLast() read is only a fast filter. The sorted insert, with the same rules as
    // the interscan list, runs under the list lock because the spy pages and initStats read or
    // rebuild the list from other threads.
    if (t3 > peakScanStats.getLast().getTicks() && Sys.atSteadyState())
    {
      synchronized (peakScanStats)
      {
        // This logic inserts into the sorted list
        ListIterator<EngineStats> li = peakScanStats.listIterator();
        while (li.hasNext())
        {
          if (t3 < li.next().getTicks())
            continue;

          if (log.isLoggable(Level.FINE))
            log.fine("New Peak Scan entry " + t3 + " (peak " + peakScanStats.getFirst().getTicks() + ") ms");

          li.previous();
          // setup a new Scan Stats to manage this new scan record.
          li.add(new EngineStats(t3, BAbsTime.now()));
          break;
        }
        if (peakScanStats.size() > engineStateCount)
          peakScanStats.removeLast();
      }
    }
    totalTicksInsideScan += t3;
    // Every 10th scan, deltaTicksInsideScan takes the time spent in those 10 scans, and the
    // readers divide it by 10 to get an average. For example, a total that grows from 1000 to 1150
    // gives 150, which reads as 15 ms per scan.
    if (++scanCount % 10 == 0)
    {
      deltaTicksInsideScan = totalTicksInsideScan - lastTotalTicksInsideScan;
      lastTotalTicksInsideScan = totalTicksInsideScan;
    }
  }

////////////////////////////////////////////////////////////////
// Network Interfaces
////////////////////////////////////////////////////////////////

  private void checkIfNetworkInterfacesChanged()
  {
    NetworkInterfaceManager nim = (NetworkInterfaceManager)
      AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {return Nre.getNetworkInterfaceManager(); }});
    if (nim != null)
    {
      if (nim.checkNetworkInterfaces())
        ; // do nothing
    }
  }

////////////////////////////////////////////////////////////////
// Clock
////////////////////////////////////////////////////////////////

  private void checkIfSystemClockChanged()
  {
    long delta = getSystemClockWarp();
    if (delta != 0)
    {
      log.warning("System clock modified: " + delta + "ms");
      clockChanged(Sys.getStation(), BRelTime.make(delta));
    }
  }

  /**
   * This returns the absolute gap between the tick counter and the wall clock. It returns 0 when
   * the two tick samples are more than SYSTEM_CLOCK_CHANGE_TOLERANCE apart, and callers treat 0 as
   * "no reading".
   */
  private long getMillisVsTicksDelta()
  {
    // sample Clock.ticks()/millis()/ticks()
    long t0 = Clock.ticks();
    long t1 = Clock.millis();
    long t2 = Clock.ticks();

    // if the difference between t0 and t2 is greater
    // than 1 sec, then we have something really bad like
    // a GC pause and we can't measure everything
    if (t2 - t0 > SYSTEM_CLOCK_CHANGE_TOLERANCE)
      return 0L;

    long delta = t2 - t1;

    // fix to ensure delta always positive
    if (delta < 0L) delta = -delta;

    return delta;
  }

  /**
   * Compare the system clock versus the cpu
   * clock to see if the clock has changed.  You
   * can modify the system clock using OS tools like "date"
   * or "ntpdate".
   */
  private long getSystemClockWarp()
  {
    // sample time warp initial value
    long delta = getMillisVsTicksDelta();
    if (delta == 0) return 0L;

    // workout diff between deltas, if above
    // tolerance, then we assume the a time warp
    // has been applied from lastMillisVsTicksDelta
    long warp = delta - lastMillisVsTicksDelta;

    // A change smaller than one second counts as drift. For example, with a baseline of 5000 and a
    // new gap of 5600, no warp is reported and the baseline stays put. With a new gap of 8000, a
    // warp of 3000 is reported.
    if (Math.abs(warp) < SYSTEM_CLOCK_CHANGE_TOLERANCE)
      return 0L;

    // assume time warp now
    lastMillisVsTicksDelta = delta;

    return warp;
  }

  public void clockChanged(BComponent obj, BRelTime warp)
  {
    try 
    {
      // There is no station before startup completes, so a clock change found then is ignored.
      if (obj == null) return;
      
      // walk tree setting new warp
      EngineUtil.clockChanged(obj, warp);
      
      // recurse
      SlotCursor<Property> c = obj.getProperties();
      while (c.nextComponent())
      {
        BComponent kid = c.get().asComponent();
        clockChanged(kid, warp);
      }
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
  }

////////////////////////////////////////////////////////////////
// Action Queue
////////////////////////////////////////////////////////////////

  public void enqueueAction(BComponent comp, Action a, BValue arg)
  {
    synchronized (actionQueue)
    {
      // don't duplicate current running action
      if (comp == currentComponent && a == currentAction) return;

      actionQueue.enqueue(comp, a, arg);
    }
  }

  void checkAsyncActions()
  {
    // grab the first record off our queue
    ActionQueue.Entry rec = null;
    synchronized (actionQueue)
    {
      // The whole pending chain is taken under the lock and then run without it. This lets actions
      // enqueue new actions without deadlock, and those new actions run on the next scan.
      rec = actionQueue.reset();
    }

    // while chainging all ready records
    while (rec != null)
    {
      currentComponent = rec.component;
      currentAction = rec.action;
      EngineUtil.doInvoke(rec.component, rec.action, rec.arg, null);
      ActionQueue.Entry next = rec.next;
      // The link is cut before moving on so an entry that is processed no longer refers to the
      // rest of the chain.
      rec.next = null;
      rec = next;
    }

    currentComponent = null;
    currentAction = null;
  }

////////////////////////////////////////////////////////////////
// Timers
////////////////////////////////////////////////////////////////

  public NClockTicket schedule(BComponent obj, BRelTime time, Action a, BValue arg)
  {
    if (!obj.isRunning()) throw new NotRunningException();
    if (a == null) throw new NullPointerException("Null action");
    long millisTime = time.getMillis();
    if (millisTime <= 0L) throw new IllegalArgumentException("time <= 0");

    NClockTicket t = new NClockTicket(obj, a, arg);
    // A negative nextUpdate marks a deadline on the tick counter, which a wall clock change does
    // not move. A positive value is an absolute wall clock time, as the spy "mode" column shows.
    t.nextUpdate = -(Clock.ticks() + millisTime);
    t.period = 0L;

    enqueueTicket(t);
    return t;
  }

  public NClockTicket schedule(BComponent obj, BAbsTime time, Action a, BValue arg)
  {
    if (!obj.isRunning()) throw new NotRunningException();
    if (a == null) throw new NullPointerException("Null action");
    long millisTime = time.getMillis();
    if (millisTime <= 0L) throw new IllegalArgumentException("time <= 0");

    NClockTicket t = new NClockTicket(obj, a, arg);
    t.nextUpdate = millisTime;
    t.period = 0L;

    enqueueTicket(t);
    return t;
  }

  public NClockTicket schedulePeriodically(
    BComponent obj, BRelTime period, Action a, BValue arg)
  {
    if (!obj.isRunning()) throw new NotRunningException();
    if (a == null) throw new NullPointerException("Null action");
    long millisPeriod = period.getMillis();
    if (millisPeriod <= 0L) throw new IllegalArgumentException("period <= 0");

    NClockTicket t = new NClockTicket(obj, a, arg);
    t.nextUpdate = -(Clock.ticks() + millisPeriod);
    t.period = millisPeriod;

    enqueueTicket(t);
    return t;
  }

  public NClockTicket schedulePeriodically(
    BComponent obj, BAbsTime start, BRelTime period, Action a, BValue arg)
  {
    if (!obj.isRunning()) throw new NotRunningException();
    if (a == null) throw new NullPointerException("Null action");
    long millisStart = start.getMillis();
    long millisPeriod = period.getMillis();
    if (millisStart <= 0L) throw new IllegalArgumentException("start <= 0");
    if (millisPeriod <= 0L) throw new IllegalArgumentException("period <= 0");

    NClockTicket t = new NClockTicket(obj, a, arg);
    t.nextUpdate = millisStart;
    t.period = millisPeriod;

    enqueueTicket(t);
    return t;
  }

  void enqueueTicket(NClockTicket ticket)
  {
    long sched = ticket.period;
    // A one-shot ticket is sorted into a queue by the time left, and a periodic one by its period.
    // For example, a 5 s period goes to the medium queue because 2100 <= 5000 < 61000.
    if (sched <= 0L) sched = ticket.millisLeft();

    // The queue is chosen once, when the ticket is enqueued, so the thresholds apply only to newly
    // enqueued tickets.
    if (sched < shortTimerThreshold)
      shortTimers.enqueue(ticket);
    else if (sched < mediumTimerThreshold)
      mediumTimers.enqueue(ticket);
    else
      longTimers.enqueue(ticket);
  }

////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////

  public void reportResources(ResourceReport r)
  {
    // Both averages are NaN before the first scan, when scanCount is 0.
    double lifetime = (double)totalTicksInsideScan / (double)scanCount;
    double lastSec = (double)deltaTicksInsideScan / 10.0d;
    double runtime = Clock.ticks() - startTicks;
    double usage = ((double)totalTicksInsideScan / runtime) * 100.0d;

    // engine stats
    r.put("engine.scan.lifetime", timeFormat.format(lifetime));

    EngineStats sts = peakScanStats.getFirst();
    r.put("engine.scan.peak", timeFormat.format(sts.getTicks()));
    r.put("engine.scan.timeOfPeak", sts.getTime().toString());

    sts = peakInterscanStats.getFirst();
    r.put("engine.scan.peakInterscan", timeFormat.format(sts.getTicks()));
    r.put("engine.scan.timeOfPeakInterscan", sts.getTime().toString());

    r.put("engine.scan.recent", timeFormat.format(lastSec));
    r.put("engine.scan.usage", (int)usage + "%");

    // action queues stats
    r.put("engine.queue.shortTimers", shortTimers.size + " (Peak " + shortTimers.peak + ")");
    r.put("engine.queue.mediumTimers", mediumTimers.size + " (Peak " + mediumTimers.peak + ")");
    r.put("engine.queue.longTimers", longTimers.size + " (Peak " + longTimers.peak + ")");
    r.put("engine.queue.actions", actionQueue.size() + " (Peak " + actionQueue.peak() + ")");
  }

////////////////////////////////////////////////////////////////
// Init
////////////////////////////////////////////////////////////////

  public void postInit()
  {
    // register under spy as "engineManager"
    SummaryPage p = new SummaryPage();
    Nre.spySysManagers.add("engineManager", p);
    p.add("shortTimers", new TicketQueuePage(shortTimers));
    p.add("mediumTimers", new TicketQueuePage(mediumTimers));
    p.add("longTimers", new TicketQueuePage(longTimers));
    p.add("asyncQueue", new AsyncQueuePage());
    p.add("hogs", new HogsPage());
    p.add("resetHogs", new ResetHogsPage());
    p.add("resetPeakScanTime", new ResetPeakScanTime());
  }

  // util
  static String timeStr(long time)
  {
    return "" + time + "ms [" + BRelTime.toString(time) + "]";
  }

////////////////////////////////////////////////////////////////
// Admin
////////////////////////////////////////////////////////////////

  /** suspend() temporarily suspends the board. */
  public void suspend()
  {
    suspended = true;
  }

  /** resume() unsuspends the board. */
  public void resume()
  {
    suspended = false;
  }

  /**
   * Get the number of cycles this board has executed.
   * @return the number of cycles this board has executed.
   */
  public int getCycles()
  {
    return this.scanCount;
  }

  /**
   * Get the total number of ticks inside all cycles executed.
   * @return the total number of ticks.
   */
  public long getTotalTicksInsideCycle()
  {
    return totalTicksInsideScan;
  }

  /**
   * Get the average number of ticks in the last 10 scans.
   * <p>
   * This will do for now!!!
   * @return The average cycle duration.
   */
  public float getAverageTicks()
  {
    return (float) (deltaTicksInsideScan / 10.0d);
  }

  /**
   * Get the peak number of ticks spent inside a single scan.
   * @return the peak scan duration.
   */
  public long getPeakTicksInsideScan()
  {
    return peakScanStats.getFirst().getTicks();
  }

  /**
   * Clear all the engineStatistics. This will effectively reset all engine stats.
   */
  public void resetEngineStats()
  {
    initStats();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /**
   * Handle referencing a single record of Engine Stats. An instance of this will have
   * how long a particular engine tick took, and the point in time it occurred.
   */
  public class EngineStats
  {
    private long ticks;
    private BAbsTime time;

    public EngineStats(long ticks, BAbsTime time)
    {
      this.ticks = ticks;
      this.time = time;
    }

    public long getTicks() { return ticks; }
    public BAbsTime getTime() { return time; }

    public String toString()
    {
      return new StringBuilder().append(getTicks()).append(" @ ").append(getTime()).toString();
    }

  }

  class EngineThread extends Thread
  {
    public EngineThread()
    {
      super(Nre.mainThreadGroup, "Nre:Engine");
      // This is a daemon thread, so it does not keep the VM alive. initStats runs here, before
      // start(), so the peak lists are filled before the first scan.
      setDaemon(true);

      initStats();
    }

    public void run()
    {
      while (true)
      {
        try
        {
          // The sleep comes before each scan, so the time between scans is at least
          // engineSleepPeriod plus the time the scan itself takes.
          Thread.sleep(engineSleepPeriod);
          if (suspended) continue;
          EngineManager.this.execute();
        }
        catch(Throwable e)
        {
          log.log(Level.SEVERE, "Error in run", e);
        }
      }
    }
  }

  public class ResetHogsPage extends Spy
  {
    public void write(SpyWriter out) throws Exception
    {
      BStation station = Sys.getStation();
      if (station == null) { out.w("Not station VM"); return; }
      BComponent[] comps  = station.getComponentSpace().getAllComponents();
      // reset the per-component hog statistics
      for (int i=0; i<comps.length; ++i) comps[i].fw(32);
      out.w("Hogs data reset");
    }
  }

  public class ResetPeakScanTime extends Spy
  {
    public void write(SpyWriter out) throws Exception
    {
      if (Sys.getStation() == null) { out.w("Not station VM"); return; }
      resetEngineStats();
      out.w("Peak Scan Time reset");
    }
  }

  public class HogsPage extends Spy
  {
    public void write(SpyWriter out) throws Exception
    {
      BStation station = Sys.getStation();
      if (station == null) { out.w("Not station VM"); return; }

      BComponent[] comps = station.getComponentSpace().getAllComponents();
      Long[] times = new Long[comps.length];
      Long zero = 0L;
      for (int i=0; i<comps.length; ++i)
      {
        // total hog time of the component
        times[i] = (Long)comps[i].fw(22);
        // A component with no recorded hog time sorts as zero, and the listing stops at the first
        // zero.
        if (times[i]  == null) times[i] = zero;
      }

      SortUtil.sort(times, comps, false);

      out.startTable(true);
      out.trTitle("Engine Hogs", 4);
      out.w("<tr>");
      out.th("Rank");
      out.th("Component");
      out.th("Type");
      out.th("Total Time");
      out.th("Total Count");
      out.th("Avg time");
      out.w("</tr>\n");

      for (int i=0; i<100 && i<comps.length; ++i)
      {
        BComponent comp = comps[i];
        if (Objects.equals(times[i], zero)) break;
        long totalTime = times[i];
        // total hog count of the component
        Long foo = (Long)comps[i].fw(31);
        long totalCount = foo;
        // This guards against dividing by zero when a component has time but no count. The
        // division by 1000 shows the average in microseconds, and totalTime/1000000 changes it to
        // milliseconds.
        long avgTime = totalCount == 0 ? 0 : (totalTime/totalCount);

        out.tr(""+i, comp.toPathString(), comp.getType(), timeStr(totalTime/1000000L),
               foo.toString(), avgTime/1000 + " us");
      }

      out.endTable();
    }
  }

  public class AsyncQueuePage extends Spy
  {
    public void write(SpyWriter out) throws Exception
    {
      out.startTable(true);
      out.trTitle("Async Action Queue", 2);
      out.w("<tr>");
      out.th("Component");
      out.th("Action");
      out.w("</tr>\n");

      synchronized(actionQueue)
      {
        // don't render more than 1000 queue entries
        int count = 0;
        Iterator it = actionQueue.iterator();
        while (it.hasNext())
        {
          // The listing is capped at 1000 rows so a very large queue cannot make the page
          // unbounded while the queue lock is held.
          if (++count > 1000) { out.tr("more...", ""); break; }
          ActionQueue.Entry e = (ActionQueue.Entry)it.next();
          out.tr(e.component.toDebugString(), e.action);
        }
      }
      out.endTable();
    }
  }

  public class TicketQueuePage extends Spy
  {
    TicketQueue q;
    TicketQueuePage(TicketQueue q) { this.q = q; }

    public void write(SpyWriter out) throws Exception
    {
      out.startTable(true);
      out.trTitle("Timer Clock.Ticket Queue: " + BAbsTime.make(), 6);
      out.w("<tr>");
      out.th("Mode");
      out.th("Next Update");
      out.th("Period");
      out.th("Component");
      out.th("Action");
      out.th("ActionArg");
      out.w("</tr>\n");

      int count = 0;
      NClockTicket t = q.head;
      while (t != null)
      {
        long millisLeft = t.millisLeft();
        if (++count > 1000) { out.tr("more...", "", "", "", "", ""); break; }

        String mode = (t.nextUpdate < 0L ? "ticks" : "millis");
        out.tr(mode, timeStr(millisLeft),""+t.period,
               t.component.toDebugString(), t.action, t.arg);
        t = t.next;
      }
      out.endTable();
    }
  }


  public class SummaryPage extends SpyDir
  {
    public Spy find(String name)
    {
      // The reset pages are reached only when a valid CSRF token comes with the request, and the
      // summary page builds its links with that token.
      if (SpyWriter.verifyNameAndCsrfToken(name, "resetHogs"))
        return super.find("resetHogs");
      if (SpyWriter.verifyNameAndCsrfToken(name, "resetPeakScanTime"))
        return super.find("resetPeakScanTime");

      return super.find(name);
    }

    public void write(SpyWriter out) throws Exception
    {
      double lifetime = (double)totalTicksInsideScan/(double)scanCount;
      double lastSec = ((double)deltaTicksInsideScan)/10.0d;

      BComponent comp = currentComponent;
      Action action = currentAction;
      out.startProps();

      out.prop("atSteadyState", Sys.atSteadyState());
      out.prop("suspended", suspended+"");
      out.prop("scanCount", scanCount+"");
      out.prop("runtime", timeStr(Clock.ticks()-startTicks));
      out.prop("totalTicksInsideScan", timeStr(totalTicksInsideScan));
      out.prop("averageTime/scan", lifetime+"ms");
      out.prop("averageTimeLast10Scan", lastSec+"ms");

      out.trTitle("Peak Scan Stats (time in scan)", 2);
      BFacets facets = BFacets.make("showMilliseconds", true);
      int count = 0;
      synchronized (peakScanStats)
      {
        for (EngineStats record : peakScanStats)
        {
          out.prop("engine.scan.peak" + "[" + count + "]",
                   timeStr(record.getTicks()) + " @ " + record.getTime().toString(facets));
          count++;
        }
      }

      out.trTitle("Peak Interscan Stats (time in between scans)", 2);
      count = 0;
      synchronized (peakInterscanStats)
      {
        for (EngineStats record : peakInterscanStats)
        {
          out.prop( "engine.scan.peakInterscan" + "[" + count + "]",
                    timeStr(record.getTicks()) + " @ " + record.getTime().toString(facets));
          count++;
        }
      }

      out.trTitle("Actions", 2);
      out.prop("currentComponent", comp == null ? "null" : comp.toDebugString());
      out.prop("currentAction", action);
      out.prop("<a href='"+out.href("asyncQueue") +"'>Async Action Queue</a>",
                                actionQueue.size() + " (Peak " + actionQueue.peak() + ")");

      out.prop("<a href='"+out.href("hogs")+"'>Engine Hogs</a>", "");
      out.prop("<a href='"+out.href(SpyWriter.addCsrfToken("resetHogs"))+"'>Reset Engine Hogs</a>", "");
      out.prop("<a href='"+out.href(SpyWriter.addCsrfToken("resetPeakScanTime"))+"'>Reset Peak Scan Time</a>", "");

      out.trTitle("Short Timers (" + shortTimerThreshold + "ms or less)", 2);
      shortTimers.writeSummary(out, "shortTimers");

      out.trTitle("Medium Timers (" + shortTimerThreshold + "ms to " + mediumTimerThreshold + "ms)", 2);
      mediumTimers.writeSummary(out, "mediumTimers");

      out.trTitle("Long Timers (" + mediumTimerThreshold + "ms or greater)", 2);
      longTimers.writeSummary(out, "longTimers");

      out.endProps();
    }
  }

  public static long engineSleepPeriod = 20;

  private final long startTicks;

  private volatile int scanCount;
  private long totalTicksInsideScan;
  private long lastTotalTicksInsideScan = 0;
  private long deltaTicksInsideScan = 0;
  private long endScanTicks = 0;

  private long lastMillisVsTicksDelta;

  private final ActionQueue actionQueue = new ActionQueue();
  private BComponent currentComponent;
  private Action currentAction;

  private final static int NETWORK_INTERFACE_CHECK_TICKS = 10000;
  private long lastNetworkInterfaceCheckTicks = Clock.ticks();

  private boolean suspended = false;

  /** This is how many engine stats to track. */
  private int engineStateCount = 10;

  private final LinkedList<EngineStats> peakScanStats = new LinkedList<EngineStats>();

  private final LinkedList<EngineStats> peakInterscanStats = new LinkedList<EngineStats>();

  public static long shortTimerThreshold = 2100L;
  public static long mediumTimerThreshold = (60L * 1000L) + 1000L;

  public TicketQueue shortTimers = new TicketQueue(100, 1000);
  public TicketQueue mediumTimers = new TicketQueue(1000, 10000);
  public TicketQueue longTimers = new TicketQueue(1000, 30000);

/**
 * Initialize the engine stats, so each record is initialized, so the peak is -1 ms @ END_OF_TIME for each record
 * The initialization reads system parameters for setting how many records can be determined.
 */
  private void initStats()
  {
    engineStateCount = AccessController.doPrivileged(new PrivilegedAction<Integer>()
    {
      public Integer run()
      {
        // The stat count comes from the "niagara.engineStatCount" system property and defaults to
        // 10. It is read on every reset, so a changed property takes effect at the next reset.
        return Integer.getInteger("niagara.engineStatCount", 10);
      }
    });
    synchronized (peakScanStats)
    {
      peakScanStats.clear();
      // The lists are filled with -1 placeholders so getFirst() and getLast() never fail on an
      // empty list, and any real duration of zero or more beats a placeholder. With a count of 10,
      // the first ten measured scans replace placeholders before a real minimum forms.
      while (peakScanStats.size() < engineStateCount)
        peakScanStats.add(new EngineStats(-1, BAbsTime.END_OF_TIME));
    }
    synchronized (peakInterscanStats)
    {
      peakInterscanStats.clear();
      while (peakInterscanStats.size() < engineStateCount)
        peakInterscanStats.add(new EngineStats(-1, BAbsTime.END_OF_TIME));
    }
  }

  public LinkedList<EngineStats> getPeakScanStats()
  {
    // This returns copies, so callers cannot change the live lists. The copies are taken without
    // the lock.
    return new LinkedList<EngineStats>(peakScanStats);
  }
  public LinkedList<EngineStats> getPeakInterscanStats()
  {
    return new LinkedList<EngineStats>(peakInterscanStats);
  }
}
