package javax.baja.virtual;

import com.tridium.sys.schema.ComponentSlotMap;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;

/**
 * Hooks for the virtual cache management of a virtual component space.
 * <br><br>
 * Two kinds of shared threads are used: cleanup threads, which automatically remove
 * expired virtual components, and a threshold thread, which removes virtual components
 * when the total number of virtual components of all managed spaces exceeds the threshold.
 * <br><br>
 * Each space has its own VirtualCacheCallbacks object.
 * Each VirtualCacheCallbacks object registers with the shared threads that service the spaces.
 * Each cleanup thread services up to SPACES_PER_THREAD spaces, beyond that another thread of the pool is used.
 * <br><br>
 * Each thread does whatever work is needed and then sleeps till the next work is needed.
 */
public class VirtualCacheCallbacks
{
  /** Time an inactive virtual component is kept before it is auto-removed. */
  public static final BRelTime MAX_CACHE_LIFE = BRelTime.make(
      ((Long)AccessController.doPrivileged((PrivilegedAction)() -> {
        // Value is in milliseconds; the default 45000 keeps an idle virtual for 45 seconds. Read
        // inside doPrivileged so a security manager does not block the property lookup.
        return Long.getLong("niagara.virtual.cache.maxLifeDefault", 45000L);
      })).longValue());
  
  /** Time an inactive virtual component is kept before it may be removed if over threshold. */
  public static final BRelTime MIN_CACHE_LIFE = BRelTime.make(
      ((Long)AccessController.doPrivileged((PrivilegedAction)() -> {
        // Milliseconds; the default 25000 means that once the threshold is exceeded, virtuals idle
        // for 25 seconds or more may be removed early.
        return Long.getLong("niagara.virtual.cache.minLifeDefault", 25000L);
      })).longValue());

  /** Threshold: if the number of virtual components in all managed spaces exceeds this value, components whose min life time has expired are removed */
  public static final int VIRTUAL_THRESHOLD = ((Integer)AccessController.doPrivileged((PrivilegedAction)() -> {
      // The count covers every registered space together, not each space alone; with 1000 and 1200
      // virtuals found, one scan tries to remove up to 200.
      return Integer.getInteger("niagara.virtual.cache.threshold", 1000);
    })).intValue();
  
  /** Threshold Thread:  milliseconds to sleep between scans.  <br><br>
   * Set to zero to disable the threshold thread.
   */
  public static final long VIRTUAL_THRESHOLD_SCAN_RATE = ((Long)AccessController.doPrivileged((PrivilegedAction)() -> {
    // A value of zero or less makes the threshold thread's run return at once, but the thread is
    // still created and spaces still register with it.
    return Long.getLong("niagara.virtual.cache.thresholdScanRate", 1000L);
  })).longValue();
  
  /** CleanupThreads: maximum number of cleanup threads. */
  public static final int THREAD_POOL_SIZE = ((Integer)AccessController.doPrivileged((PrivilegedAction)() -> {
    return Integer.getInteger("niagara.virtual.cache.threadPoolSize", 10);
  })).intValue();

  /** CleanupThreads:  determines maximum number of Spaces per thread.  beyond this another thread will be used.  if all THREAD_POOL_SIZE threads are full, then the existing thread with the smallest number of spaces is used. */
  public static final int SPACES_PER_THREAD = ((Integer)AccessController.doPrivileged((PrivilegedAction)() -> {
    return Integer.getInteger("niagara.virtual.cache.spacesPerThread", 5);
  })).intValue();

  // controller threads
  static VirtualCleanupThread[] vcThreadPool = new VirtualCleanupThread[VirtualCacheCallbacks.THREAD_POOL_SIZE];
  /**
   * Created lazily by the first start and set back to null by stop once no spaces remain; spy
   * reads it without a null check.
   */
  static VirtualThresholdThread vThresholdThread = null;
  
  /**
   * Context passed when virtual components are auto-removed.
   */
  static Context virtualRemoveContext;
  /**
   * One shared context, so listeners can tell automatic cache removal apart from a user removal.
   */
  static
  {
    BFacets f = BFacets.make("virtualCacheRemove", BBoolean.TRUE);
    virtualRemoveContext = f;
  }
  
  /**
   * Creates a new VirtualCacheCallbacks
   * @param space the space the callback will service
   */
  public VirtualCacheCallbacks(BVirtualComponentSpace space) {
    this.space = space;
  }

  /**
   * enables auto-removal of virtual components
   * whose allowed life time has expired
   * 
   */
  public synchronized void start()
  {
    synchronized (VirtualCacheCallbacks.class) {
      // Lazily creates the shared threshold thread; the class lock is held, so starts and stops from
      // different spaces do not run here at the same time.
      if (VirtualCacheCallbacks.vThresholdThread == null) {
        VirtualCacheCallbacks.vThresholdThread = new VirtualThresholdThread();
        VirtualCacheCallbacks.vThresholdThread.start();
        log.fine("Virtual:Threshold Thread started");
      }
      VirtualCacheCallbacks.vThresholdThread.register(space, this);
    
      // minIndex and minValue track the least loaded thread in case every thread already holds
      // SPACES_PER_THREAD spaces.
      int minIndex = 0;
      int minValue = Integer.MAX_VALUE;
      for (int i=0; i<THREAD_POOL_SIZE; i++)
      {
        // Pool slots are filled in order, and the first slot below capacity wins, so spaces pack
        // into low indexes.
        if (VirtualCacheCallbacks.vcThreadPool[i] == null) {
          VirtualCacheCallbacks.vcThreadPool[i] = new VirtualCleanupThread(i);
          VirtualCacheCallbacks.vcThreadPool[i].start();
          log.fine("Virtual:Cleanup" + i + " Thread started");
        }
        int size = vcThreadPool[i].size();

        // With the default of 5 spaces per thread and 10 threads, the 51st space goes to the thread
        // with the fewest spaces, which was first found in pool order.
        if (size < SPACES_PER_THREAD)
        {
          VirtualCacheCallbacks.vcThreadPool[i].register(space, this);
          return;
        }
        else if (size < minValue) {
          minIndex = i;
          minValue = size;
        }
      }   

      // if no space, then to map into the smallest size
      VirtualCacheCallbacks.vcThreadPool[minIndex].register(space, this);
    }
  }

  /**
   * unregister this space from any cache management threads
   * can get called multiple times w/o any ill effects
   */
  public synchronized void stop()
  {
    synchronized (VirtualCacheCallbacks.class) {
      // A space sits in at most one cleanup thread, so the loop stops at the first match.
      int i;
      for (i=0; i<THREAD_POOL_SIZE; i++)
      {
        if (VirtualCacheCallbacks.vcThreadPool[i] != null && vcThreadPool[i].contains(space))
        {
          int size = VirtualCacheCallbacks.vcThreadPool[i].unregister(space);
          // A cleanup thread with no spaces left is killed and its slot is cleared, so a later start
          // builds a new thread there.
          if (size <= 0)
          {
            VirtualCacheCallbacks.vcThreadPool[i].kill();
            VirtualCacheCallbacks.vcThreadPool[i] = null; 
            log.fine("Virtual:Cleanup" + i + " Thread stopped");
         }
        
          break;
        }
      }   
    
      // The threshold thread is killed only when its last space leaves; a repeat stop just removes a
      // space that is already gone.
      if (vThresholdThread != null)
      {
        int size = vThresholdThread.unregister(space);
        if (size <= 0)
        {
          vThresholdThread.kill();
          VirtualCacheCallbacks.vThresholdThread = null;
          log.fine("Virtual:Threshold Thread stopped");
        }
      }
    }
  }

  /**
   * @return BRelTime in milliseconds before a virtual 
   *          is unloaded from memory.
   */
  public BRelTime getMaxVirtualCacheLife()
  {
    return MAX_CACHE_LIFE;
  }
  
  /**
   * @return BRelTime in milliseconds before a virtual 
   *          is unloaded from memory if threshold reached.
   */
  public BRelTime getMinVirtualCacheLife()
  {
    return MIN_CACHE_LIFE;
  }
  
  /**
   * Method for spying.
   */
  public BVirtualComponentSpace getSpace()
  {
    return space;
  }  

  /**
   * Method for spying.
   */  
  public void spy(SpyWriter out) throws Exception
  {   
    // Statistics are read under each thread's own lock, which is the lock the thread holds when it
    // writes them, so each group of values is consistent.
    out.startProps();
    out.trTitle("VirtualCacheCallbacks", 2);
    out.prop("MAX_CACHE_LIFE", MAX_CACHE_LIFE);
    out.prop("MIN_CACHE_LIFE", MIN_CACHE_LIFE);
    out.prop("THREAD_POOL_SIZE", THREAD_POOL_SIZE);
    out.prop("SPACES_PER_THREAD", SPACES_PER_THREAD);
    out.prop("VIRTUAL_THRESHOLD", VIRTUAL_THRESHOLD);
    if (VIRTUAL_THRESHOLD_SCAN_RATE <= 0)
      out.prop("VIRTUAL_THRESHOLD_SCAN_RATE", VIRTUAL_THRESHOLD_SCAN_RATE + " (disabled)");
    else
      out.prop("VIRTUAL_THRESHOLD_SCAN_RATE", VIRTUAL_THRESHOLD_SCAN_RATE + " (" + BRelTime.make(VIRTUAL_THRESHOLD_SCAN_RATE) + ")");
    out.prop("maxVirtualCacheLife", getMaxVirtualCacheLife());
    out.prop("minVirtualCacheLife", getMinVirtualCacheLife());
    // Assumes the threshold thread exists, which is only true while at least one space is started.
    out.prop("vThresholdThread", vThresholdThread.toString());
    out.prop("__totalSpacesManaged", "" + vThresholdThread.size());
    synchronized (vThresholdThread) {
      out.prop("__numScans", "" + vThresholdThread.numScans);
      out.prop("__lastScanTicks", vThresholdThread.lastScanTicks + " (" + BRelTime.make(vThresholdThread.lastScanTicks) + ")");
      out.prop("__minScanTicks", vThresholdThread.minScanTicks + " (" + BRelTime.make(vThresholdThread.minScanTicks) + ")");
      out.prop("__maxScanTicks", vThresholdThread.maxScanTicks + " (" + BRelTime.make(vThresholdThread.maxScanTicks) + ")");
      // Averages are skipped before the first scan to avoid dividing by zero.
      if (vThresholdThread.numScans > 0) {
        double x = (double)vThresholdThread.sumScanTicks / (double)vThresholdThread.numScans;
        out.prop("__avgScanTicks", x + " (" + BRelTime.make((long)x) + ")");
      }
    }    
    for (int i=0; i<THREAD_POOL_SIZE; i++)
    {
      if (VirtualCacheCallbacks.vcThreadPool[i] != null)
      {
        out.prop("Thread '" + VirtualCacheCallbacks.vcThreadPool[i].getName() + "'", "Spaces managed: " + VirtualCacheCallbacks.vcThreadPool[i].size()
          + (VirtualCacheCallbacks.vcThreadPool[i].contains(space) ? " (includes this space)" : ""));
        StringBuffer buffer = new StringBuffer();
        Object[] spaces = null;
        // The map is copied under its own lock, so gateways are resolved without holding the lock
        // that register and unregister use.
        synchronized(VirtualCacheCallbacks.vcThreadPool[i].map) {
          spaces = (VirtualCacheCallbacks.vcThreadPool[i].map.values()).toArray(new VirtualCacheCallbacks[VirtualCacheCallbacks.vcThreadPool[i].map.size()]);
        }
        if (spaces != null) {
          for (int j=0; j<spaces.length; j++)
          {
            BVirtualGateway gateway = ((VirtualCacheCallbacks)spaces[j]).space.getVirtualGateway();
            if (gateway != null) {
              // The separator is keyed on the index, so if the first space has no gateway the list
              // starts with "; ".
              if (j > 0)
                buffer.append("; ");
              buffer.append(gateway.getSlotPath().getBody());
            }
          }
        }
        out.prop("__spaces", buffer.toString());

        synchronized(VirtualCacheCallbacks.vcThreadPool[i]) {
          out.prop("__numScans", "" + VirtualCacheCallbacks.vcThreadPool[i].numScans);
          out.prop("__lastScanTicks", VirtualCacheCallbacks.vcThreadPool[i].lastScanTicks + " (" + BRelTime.make(VirtualCacheCallbacks.vcThreadPool[i].lastScanTicks) + ")");
          out.prop("__minScanTicks", VirtualCacheCallbacks.vcThreadPool[i].minScanTicks + " (" + BRelTime.make(VirtualCacheCallbacks.vcThreadPool[i].minScanTicks) + ")");
          out.prop("__maxScanTicks", VirtualCacheCallbacks.vcThreadPool[i].maxScanTicks + " (" + BRelTime.make(VirtualCacheCallbacks.vcThreadPool[i].maxScanTicks) + ")");
          if (VirtualCacheCallbacks.vcThreadPool[i].numScans > 0) {
            double x = (double)VirtualCacheCallbacks.vcThreadPool[i].sumScanTicks / (double)VirtualCacheCallbacks.vcThreadPool[i].numScans;
            out.prop("__avgScanTicks", x + " (" + BRelTime.make((long)x) + ")");
          }
          out.prop("__lastSleepTicks", VirtualCacheCallbacks.vcThreadPool[i].lastSleepTicks + " (" + BRelTime.make(VirtualCacheCallbacks.vcThreadPool[i].lastSleepTicks) + ")");
          if (VirtualCacheCallbacks.vcThreadPool[i].numScans > 0) {
            double x = (double)VirtualCacheCallbacks.vcThreadPool[i].sumSleepTicks / (double)VirtualCacheCallbacks.vcThreadPool[i].numScans;
            out.prop("__avgSleepTicks", x + " (" + BRelTime.make((long)x) + ")");
          }
        }
      }
    }
    out.endProps();
  }

  /**
   * Recursively scans the children of childCheck and auto-removes the virtual
   * components whose cache life has expired.
   * @param subRoot the root of the scan, it is never removed
   * @param childCheck the component whose children are scanned; if null nothing is scanned
   * @param minVirtualCacheLife ticks a virtual must be inactive before it is removed
   * @return ticks until the next virtual will be ready to be auto-removed,
   * a value of -1 indicates none. Also returns boolean indicating
   * if any children have active or pending virtual components.
   */
  private static VirtualChildInfo cleanupExpiredVirtuals(BComponent subRoot, BComponent childCheck, long minVirtualCacheLife) 
  {
    // -1 means no virtual below is waiting to expire; any other value is the smallest wait in
    // ticks among the descendants.
    long cleanupInTicks = -1;
    boolean hasVirtualChildren = false;


    BComponent[] children = null;
    if (childCheck != null)
     children = childCheck.getChildComponents();

    if (children != null && children.length > 0)
    {
      for (int i=0; i < children.length; i++)
      {
        BComponent child = children[i];      

        // Children are handled before their parent, so a parent only sees virtuals that survived
        // removal.
        VirtualChildInfo info = cleanupExpiredVirtuals(subRoot, child, minVirtualCacheLife);

        long cTicks = info.cleanupTicks;
        hasVirtualChildren |= info.hasActiveChildren;
        if (cTicks >= 0)
          cleanupInTicks = (cleanupInTicks<0) ? cTicks : Math.min(cleanupInTicks, cTicks);

        // an unsubscribed auto-removal virtual without active children is removed once expired
        if (!child.isSubscribed())
        {
          // A subscribed child, or a child that still has active virtual descendants, is kept and
          // marks this subtree as having virtuals.
          if (child != subRoot && (child instanceof BVirtualComponent) &&
              ((BVirtualComponent)child).performAutoRemoval() && !info.hasActiveChildren)
          {
            // Time idle, taken from the last active tick; for example, if it was last active 30000
            // ticks ago and the limit is 45000, the node waits 15000 more.
            long ticks = Clock.ticks() - ((BVirtualComponent)child).getLastActiveTicks();
            if (ticks >= minVirtualCacheLife)
            {
              try
              {
                BComponent p = child.getParent().asComponent();
                if (p != null)
                {
                  log.fine("Virtual cache max life expired, auto removing " + child.getNavOrd());
                  // Removal failures are silently ignored; the next scan sees the component again.
                  p.remove(child.getPropertyInParent(), virtualRemoveContext);
                  ((ComponentSlotMap)p.fw(1)).setBrokerPropsLoaded(false);
                }
              }
              catch (Exception e)
              {
              }
            }
            else if (ticks >= 0)
            {
              // The remaining wait; a negative idle time, meaning last active is after now, is
              // skipped and reported as no wait.
              long ct = minVirtualCacheLife - ticks;
              cleanupInTicks = (cleanupInTicks<0) ? ct : Math.min(ct, cleanupInTicks);
              hasVirtualChildren = true;
            }
          }
          else
          {
            if (child instanceof BVirtualComponent)         
              hasVirtualChildren = true;
          }
        }
        else
        {
          hasVirtualChildren = true;
        }
      }
    }
    // Reports the earliest pending expiry plus whether anything virtual stays active or pending
    // below childCheck.
    return new VirtualChildInfo(cleanupInTicks, hasVirtualChildren);
  }

  /**
   * Recursively puts the virtual components below subRoot into buckets keyed
   * by their tier (the height of their subtree, leaves are tier 0).
   * @return the tier of childCheck and the number of virtuals found
   */
  private static VirtualThresholdInfo mapVirtualsIntoTierBuckets(HashMap<Integer, Array<VirtualComponentInfo>> buckets, BComponent subRoot, BComponent childCheck, long minVirtualCacheLife) 
  {
    // Tier is the height of the subtree: a leaf is 0, and a node whose deepest child is tier 2 is
    // tier 3.
    int tier = 0;

    int size = 0;

    BComponent[] children = null;
    if (childCheck != null)
      children = childCheck.getChildComponents();

    if (children != null && children.length > 0)
    {
      int maxTier = 0;
      tier++;

      for (int i=0; i < children.length; i++)
      {
        VirtualThresholdInfo info = mapVirtualsIntoTierBuckets(buckets, subRoot, children[i], minVirtualCacheLife);
        maxTier = Math.max(maxTier, info.tier);
        size += info.size;
      }     
      tier += maxTier;
    }

    // The root is never bucketed or counted, even if it is itself virtual.
    if ((childCheck instanceof BVirtualComponent) && (childCheck != subRoot)) 
    {
      BVirtualComponent v = (BVirtualComponent)childCheck;

        size++;

        Array<VirtualComponentInfo> array = buckets.get(tier);
        if (array == null)
        {
          array = new Array<VirtualComponentInfo>(VirtualComponentInfo.class);
          buckets.put(tier, array);
        }

        // Every virtual is bucketed here regardless of subscription; eligibility is checked later
        // in the threshold thread.
        array.add(new VirtualComponentInfo(v, minVirtualCacheLife));
    }

    return new VirtualThresholdInfo(tier, size);
  }

  static class VirtualThresholdInfo
  {
    int tier;
    int size;

    VirtualThresholdInfo(int tier, int size)
    {
      this.tier = tier;
      this.size = size;
    }
  }

  static class VirtualComponentInfo
  {
    BVirtualComponent vComp;
    long minLife;

    VirtualComponentInfo(BVirtualComponent vComp, long minLife)
    {
      this.vComp = vComp;
      this.minLife = minLife;
    }
  }

  /**
   * class containing a node's lowest time and whether it or its children have at least one active child
   */
  static class VirtualChildInfo
  {
    long cleanupTicks;
    boolean hasActiveChildren;

    /**
     * ctor
     * @param cleanupTicks number of ticks this virtual needs to wait before cache cleanup can happen
     * @param hasActiveChildren does a child have a virtual node
     */
    VirtualChildInfo(long cleanupTicks, boolean hasActiveChildren)
    {
      this.cleanupTicks = cleanupTicks;
      this.hasActiveChildren = hasActiveChildren;
    }
  }
  
  /**
   * shared thread that looks for expired virtual components in the managed spaces
   * will delete those virtuals found
   * <br><br>
   * register a space before doing any real work
   *
   */
  class VirtualCleanupThread extends Thread
  {
    /**
     * Cleared by kill under this thread's lock; the run loop reads it without that lock.
     */
    boolean alive = true;
    final HashMap<BVirtualComponentSpace, VirtualCacheCallbacks> map = new HashMap<>();
    long lastScanTicks = 0;
    long minScanTicks = Long.MAX_VALUE;
    long maxScanTicks = Long.MIN_VALUE;
    long sumScanTicks = 0;
    long numScans = 0;
    long lastSleepTicks = 0;
    long sumSleepTicks = 0;
    
    /**
     * @param num index of the thread in the pool
     */
    VirtualCleanupThread(int num) {
      super("Virtual:Cleanup" + num);
    }

    void kill() {

      synchronized (this) {
        if (alive)
        {
          alive = false; 
          this.interrupt();

          // Waits up to 5 seconds for run to exit and call notifyAll; interrupt wakes the thread
          // out of sleep.
          try {this.wait(5000);} catch (Exception e) {}
        }
      }
    }

    void register(BVirtualComponentSpace space, VirtualCacheCallbacks callbacks) {
      log.fine(this.getName() + " registering " + space.getNavOrd());
      synchronized(map) {
        map.put(space, callbacks );
      }
    }
    
    int unregister(BVirtualComponentSpace space) {
      log.fine(this.getName() + " unregistering " + space.getNavOrd());
      synchronized(map) {
        map.remove(space);
        return map.size();
      }      
    }
    
    int size() {
      synchronized(map) {    
        return map.size();
      }
    }

    boolean contains(BVirtualComponentSpace space) {
      synchronized(map) {    
        return map.containsKey(space);
      }
    }

    /**
     * main doer of the vc checker
     */
    public void run()
    {
      // The first sleep before any space has been scanned; after that each scan sets it again.
      long sleepTime = 1000;
      while (alive)
      {
        try
        {
          long start = Clock.ticks();

          VirtualCacheCallbacks[] spaces = null;
          synchronized(map) {
            spaces = map.values().toArray(new VirtualCacheCallbacks[map.size()]);
          }
          long min = -1;
          if (spaces != null)
          {
            for (int i=0; i<spaces.length; i++)
            {
              BComponent root = spaces[i].space.getRootComponent();
              // Named minLife but this is the max cache life; the cleanup thread expires virtuals
              // on the max life.
              long minLife = spaces[i].getMaxVirtualCacheLife().getMillis();

              // With no pending expiry, the thread sleeps for the smallest max life among its
              // spaces.
              if (i > 0)
                sleepTime = Math.min(minLife, sleepTime);
              else
                sleepTime = minLife;
              
              VirtualCacheCallbacks.VirtualChildInfo info = cleanupExpiredVirtuals(root, root, minLife);
              
              long res = info.cleanupTicks;
              if (res >= 0)
                min = (min >= 0) ? Math.min(min, res) : res;

              else
              // no pending or active virtuals left below the root
              {
                // When nothing virtual remains below the root, the root's broker properties are
                // marked unloaded so they are loaded again on demand.
                if (!info.hasActiveChildren) {
                  ((ComponentSlotMap)root.fw(1)).setBrokerPropsLoaded(false);
                }
              }
            }
          }
          // Wakes 1000 ticks after the earliest pending expiry, so that virtual is past its limit
          // on the next scan.
          if (min >= 0)
            sleepTime = min + 1000L;
          
          synchronized(this) {
            lastScanTicks = Clock.ticks() - start;
            minScanTicks = Math.min(lastScanTicks, minScanTicks);
            maxScanTicks = Math.max(lastScanTicks, maxScanTicks);
            sumScanTicks += lastScanTicks;
            lastSleepTicks = sleepTime;
            sumSleepTicks += lastSleepTicks;
            numScans++;
          }

          // Sleeps outside the lock; kill interrupts this sleep, and the loop then checks alive
          // again.
          Thread.sleep(sleepTime);
          
        }
        catch (InterruptedException e) {  }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }

      // wake up kill(), which waits for the thread to finish
      synchronized (this)
      {
        notifyAll();
      }
    }
 }


  /**
     * shared thread that checks if the managed spaces together have too many virtual
     * components, and if so, will auto remove virtuals whose min life
     * has expired to reduce the virtual count.
     * <br><br>
     * register a space before doing any real work
     *
     */
  class VirtualThresholdThread extends Thread
  {
    boolean alive = true;
    final HashMap<BVirtualComponentSpace, VirtualCacheCallbacks> map = new HashMap<>();
    long lastScanTicks = 0;
    long minScanTicks = Long.MAX_VALUE;
    long maxScanTicks = Long.MIN_VALUE;
    long sumScanTicks = 0;
    long numScans = 0;

    /**
     * default ctor
     */
    VirtualThresholdThread() {
      super("Virtual:Threshold");
    }

    void kill() {
      synchronized (this) {
        if (alive)
        {
          alive = false; 
          this.interrupt();

          try {this.wait(5000);} catch (Exception e) {}
        }
      }
    }

    void register(BVirtualComponentSpace space, VirtualCacheCallbacks callbacks) {
      log.fine(this.getName() + " registering " + space.getNavOrd());
      synchronized(map) {
        map.put(space, callbacks );
      }
    }

    int unregister(BVirtualComponentSpace space) {
      log.fine(this.getName() + " unregistering " + space.getNavOrd());
      synchronized(map) {
        map.remove(space);
        return map.size();
      }      
    }

    int size() {
      synchronized(map) {    
        return map.size();
      }
    }

    boolean contains(BVirtualComponentSpace space) {
      synchronized(map) {    
        return map.containsKey(space);
      }
    }

    public void run()
    {
      // Disabled mode: the thread ends right away, but kill still works because the notifyAll is
      // skipped and kill's wait just times out after 5 seconds.
      if (VIRTUAL_THRESHOLD_SCAN_RATE <= 0)
        return;

      while (alive)
      {
        try
        {
          long start = Clock.ticks();

          VirtualCacheCallbacks[] spaces = null;
          synchronized(map) {
           spaces = map.values().toArray(new VirtualCacheCallbacks[map.size()]);
          }

          if (spaces != null)
          {
            HashMap<Integer, Array<VirtualComponentInfo>> buckets = new HashMap<>();
            int maxTierFound = -1;
            int totalVirtualsFound = 0;

            for (int i=0; i<spaces.length; i++)
            {
              BComponent root = spaces[i].space.getRootComponent();
              VirtualCacheCallbacks.VirtualThresholdInfo info = mapVirtualsIntoTierBuckets(
                  buckets, root, root, spaces[i].getMinVirtualCacheLife().getMillis());

              totalVirtualsFound += info.size;
              maxTierFound = Math.max(info.tier, maxTierFound);
            }

            // Only the amount over the threshold is removed; removal stops once the total is back
            // at the threshold.
            int removeCount = totalVirtualsFound - VirtualCacheCallbacks.VIRTUAL_THRESHOLD;

            if (removeCount > 0 && maxTierFound >= 0)
            {        
              // Tiers are processed lowest first, so leaves go before their parents; the top tier,
              // maxTierFound, is never scanned because the loop bound is exclusive.
              for (int i=0; i<maxTierFound; i++)
              {
                // tiers without virtual components have no bucket
                Array<VirtualComponentInfo> bucket = buckets.get(i);
                if (bucket == null)
                  continue;
                VirtualComponentInfo[] array = bucket.trim();

                Long[] timeArray = new Long[array.length];
                for (int k=0; k<timeArray.length; k++)
                {
                  // -1 marks something that cannot be removed now; a candidate gets its last
                  // active tick, so older virtuals sort first.
                  long cleanupInTicks = -1;
                  if (!array[k].vComp.isSubscribed() && array[k].vComp.performAutoRemoval() && 
                    Clock.ticks() - array[k].vComp.getLastActiveTicks() >= array[k].minLife)
                  {
                    // Only virtuals with no children qualify, so removing one never drops a
                    // subtree.
                    BComponent[] children = array[k].vComp.getChildComponents();
                    if (children == null || children.length == 0)
                      cleanupInTicks = array[k].vComp.getLastActiveTicks();
                  }

                  timeArray[k] = new Long(cleanupInTicks);
                }

                // sort by time from min to max, array is reordered along with timeArray
                SortUtil.sort(timeArray, array);

                // remove the candidates with a non-negative time, oldest first
                for (int k=0; k<array.length; k++)
                {
                  // isRunning skips components already removed earlier in this scan.
                  if (timeArray[k] >= 0 && array[k].vComp.isRunning())
                  {
                    try
                    {
                      BComponent p = array[k].vComp.getParent().asComponent();
                      if (p != null)
                      {
                        log.fine("Virtual cache min life expired, auto removing " + array[k].vComp.getNavOrd());
                        p.remove(array[k].vComp.getPropertyInParent(), virtualRemoveContext);
                        ((ComponentSlotMap)p.fw(1)).setBrokerPropsLoaded(false);

                        // Each removal counts toward the excess even if the parent later becomes
                        // removable too.
                        removeCount--;
                        if (removeCount <= 0)
                          break;               

                        // did deleting the child cause the parent to also now be deleteable
                        // if so, add it to the sorted list

                        BComponent[] children = p.getChildComponents();
                        // A parent left empty and already expired is put in this bucket in sorted
                        // order, so it can be removed in the same pass even though its tier is
                        // higher.
                        if (p instanceof BVirtualComponent && !p.isSubscribed() && ((BVirtualComponent)p).performAutoRemoval() && 
                            (children == null || children.length == 0) && Clock.ticks() - ((BVirtualComponent)p).getLastActiveTicks() >= array[k].minLife)
                        {
                          // The insert position is the first later entry with a newer time; if
                          // none is newer the parent is appended at the end.
                          int insertIndex = array.length;
                          int newArraySize = array.length + 1;

                          long ticks = ((BVirtualComponent)p).getLastActiveTicks();
                          for (int s=k+1; s<array.length; s++)
                          {
                            if (timeArray[s] > ticks)
                            {
                              insertIndex = s;
                              break;
                            }
                          }

                          VirtualComponentInfo[] newArrayInfo = new VirtualComponentInfo[newArraySize];
                          Long[] newArrayTimes = new Long[newArraySize];
                          int j=0;
                          for (j=0; j<insertIndex; j++)
                          {
                            newArrayInfo[j] = array[j];
                            newArrayTimes[j] = timeArray[j];
                          }
                          newArrayInfo[j] = new VirtualComponentInfo((BVirtualComponent)p, array[k].minLife);
                          newArrayTimes[j] = new Long(ticks);
                          // Entries from the insert point on shift one place right; if the insert
                          // point is at or before k, entry k+1 becomes the same node again, and
                          // isRunning then skips it.
                          for (j=j; j < newArraySize-1 ; j++)
                          {
                            newArrayInfo[j+1] = array[j];
                            newArrayTimes[j+1] = timeArray[j];
                          }

                          array = newArrayInfo;
                          timeArray = newArrayTimes;
                        }
                      }
                    }
                    catch (Exception e) {}
                  }
                }
                // Stops scanning higher tiers once the excess is gone.
                if (removeCount <= 0)
                  break;               
              }                
            }
          }

          synchronized(this) {            
            lastScanTicks = Clock.ticks() - start;
            minScanTicks = Math.min(lastScanTicks, minScanTicks);
            maxScanTicks = Math.max(lastScanTicks, maxScanTicks);
            sumScanTicks += lastScanTicks;
            numScans++;
          }

          // A fixed scan period, unlike the cleanup thread, which sleeps until the next expiry.
          Thread.sleep(VIRTUAL_THRESHOLD_SCAN_RATE);
        }
        catch (InterruptedException e) { }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }

      // wake up kill(), which waits for the thread to finish
      synchronized (this)
      {
        notifyAll();
      }
    }
  } 


  BVirtualComponentSpace space;  
  static final Logger log = Logger.getLogger("virtual.cache");

  }
