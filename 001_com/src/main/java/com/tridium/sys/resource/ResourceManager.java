/*
 * Runs a low-priority daemon thread that samples CPU usage and used heap once a second into
 * 60-slot circular buffers. When more than a minute has passed since the last rebuild, it builds a
 * new ResourceReport snapshot and sets the station fault from it. The buffers, the next-slot index
 * and the snapshot are shared with callers and guarded by lock. report() copies the snapshot under
 * that lock and adds the ordered samples plus engine, uptime and time properties; the message
 * overload encodes that copy as a reply. checkLicense enforces a heap limit from a capacity
 * feature and a resource-unit limit from the given feature, ending the VM when either is exceeded,
 * and stores the unit limit that later update calls compare against. A spy page shows the limit,
 * the snapshot totals and the samples.
 */
package com.tridium.sys.resource;

import com.tridium.sys.BIPlatform;
import com.tridium.sys.Nre;
import com.tridium.sys.metrics.Metrics;
import com.tridium.sys.station.Station;
import com.tridium.util.ArrayUtil;

import java.util.logging.Logger;

import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.license.LicenseDatabaseException;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;

public class ResourceManager
  extends Thread
{
  /**
   * Constructor.
   */
  public ResourceManager()
  {
    super("Nre:ResourceManager");
    setDaemon(true);

    // One below the creating thread's priority, so the sampling thread yields to work at normal
    // priority.
    setPriority(getPriority()-1);

    snapshot = new ResourceReport();
  }

  /**
   * Generate a human readable report for the current
   * snapshot of the platform cpu, memory, and resource stats.
   */
  public ResourceReport report()
  {
    synchronized(lock)
    {
      ResourceReport report = (ResourceReport)snapshot.clone();
      // Samples are reordered starting from the next write slot, and the entry at NUM_READINGS-1
      // is the one reported below as the current heap and CPU.
      report.cpu = ArrayUtil.orderCircular(cpu, reading);
      report.mem = ArrayUtil.orderCircular(mem, reading);
      report.put("heap.used", ResourceReport.memstr(report.mem[NUM_READINGS-1]));
      report.put("cpu.usage", report.cpu[NUM_READINGS-1]+"%");

      // engine resource manager
      Nre.getEngineManager().reportResources(report);

      // uptime
      long deltaTicks = Clock.ticks() - startTicks;
      // Trims the uptime down to a whole thousand ticks, e.g. 65432 becomes 65000.
      report.put("time.uptime", BRelTime.toString(deltaTicks - (deltaTicks % 1000)));
      report.put("time.start", startTime.toString());
      report.put("time.current", Clock.time().toString());

      return report;
    }
  }

  public BAbsTime getStartTime()
  {
    return startTime;
  }

  /**
   * Generate an encoded resource report for the specified message.
   */
  public Station.Message report(Station.Message request)
    throws Exception
  {
    ResourceReport report = report();
    return new Station.Message(request.id, report.encode());
  }

  /**
   * Update cached resource charges for various containers.
   * This method gets called periodically from the run loop.
   */
  public void update()
  {
    long start = Clock.ticks();

    // generate a new report to take a snapshot of current resources
    ResourceReport r = new ResourceReport();
    // Built outside the lock because it walks the whole station; only the swap below is
    // synchronized, so report() never sees a half-built report.
    r.generate(this);

    // update snapshot of record
    synchronized(lock)
    {
      snapshot = r;
    }

    updateTime = Clock.ticks() - start;

    // check for new station faults
    String newPlatStationFault = snapshot.platStationFault();
    // A platform fault wins over the resource limit, and with neither the fault is cleared by
    // passing null.
    if (newPlatStationFault != null)
      Station.setStationFault(newPlatStationFault);
    else
    {
      // ruLimit stays -1 until checkLicense sets a limit, so no limit fault can be raised before
      // that.
      if (ruLimit >= 0 && snapshot.ruTotal() >= ruLimit)
        Station.setStationFault("stationFault.resourceLimit");
      else
        Station.setStationFault(null);
    }
  }

  /**
   * Check resource limits against Feature object contained
   * in license.
   */
  public void checkLicense(Feature f)
  {

    // check capacity-list style license
    try
    {
      Feature feature = Sys.getLicenseManager().getFeature("Tridium", "globalCapacity");

      if (feature != null && !feature.isExpired())
      {
        long maxmem = Runtime.getRuntime().maxMemory();
        // Holds the maximum heap size in MB, which the banner below prints as Used.
        long usedmem = maxmem / 1024 / 1024;

        String heapLimitStr = feature.get("heap.limit", "-1");
        int heapLimitMb = 0;

        try
        {
          // A value that is not a number leaves 0, which, like the default -1, skips the heap
          // check.
          heapLimitMb = Integer.parseInt(heapLimitStr);
        }
        catch (Exception e)
        { }

        if (heapLimitMb > 0)
        {
          // E.g. a heap.limit of 512 allows a maximum heap of up to 536870912 bytes; any larger
          // maximum ends the VM with status -3.
          if (maxmem > (heapLimitMb * 1024L *1024L))
          {
            // max heap exceeded, kill station
            System.out.println("#####################################################################");
            System.out.println("# STATION IS UNLICENSED!!!");
            System.out.println("# Licensed heap limit exceeded.");
            System.out.println("# Used = " + usedmem + "M  >  Limit = " + heapLimitMb + 'M');
            System.out.println("#####################################################################");
            System.exit(-3);
          }
        }
      }
    }
    catch (FeatureNotLicensedException e)
    {
      // do nothing
    }
    catch (LicenseDatabaseException e)
    {
      // do nothing
    }

    //
    //  Skip total resource unit checks if we are using capacity licensing
    //
    if (Metrics.isUsingCapacityLicensing())
    {
      return;
    }

    //
    //  Total resource unit checks
    //
    String resourceLimit = f.get("resource.limit", null);
    // An absent limit or "none" skips the check and leaves ruLimit as it was. Otherwise the value
    // is read as kRU, e.g. "200" gives 200000 units, and it is stored before update() so the new
    // snapshot and its fault check use it.
    if (resourceLimit == null || resourceLimit.equalsIgnoreCase("none"))
    {
      // no resource limit in effect
      return;
    }

    // convert k-rus to regular units
    ruLimit = Integer.parseInt(resourceLimit) * ResourceReport.UNITS_PER_KRU;

    // generate a snapshot of resource usage
    update();

    // check used resource units against the limit
    int used = snapshot.ruTotal();
    String usedStr = ResourceReport.rustr(used);
    String limitStr = ResourceReport.rustr(ruLimit);
    log.info("Resource license used=" + usedStr + " limit=" + limitStr);
    // Going over the limit only prints the banner; the VM ends only at 10% or more over, e.g. with
    // a limit of 200000 units, 210000 used keeps running while 230000 used exits with -3.
    if (used > ruLimit)
    {
      // resources used exceeds limit, hard kill station
      System.out.println("#####################################################################");
      System.out.println("# STATION IS UNLICENSED!!!");
      System.out.println("# Licensed resource units exceeded.");
      System.out.println("# Used = " + usedStr + "  >  Limit = " + limitStr);
      System.out.println("#####################################################################");
      if (used >= (1.1 * ruLimit))
        System.exit(-3);
    }
  }

  public void kill()
  {
    // Cleared before the interrupt so the loop, woken from its sleep, sees the flag and ends.
    isAlive = false;
    interrupt();
  }

  @Override
  public void run()
  {
    BIPlatform plat = Nre.getPlatform();
    long lastUpdateTicks = 0L; // do update first time through loop

    while(isAlive)
    {
      try
      {
        sleep(1000);
        plat.poll();
        // Heap in use, total minus free, in KB.
        long freeKb  = (Runtime.getRuntime().totalMemory() / 1024
          - Runtime.getRuntime().freeMemory() / 1024);
        synchronized(lock)
        {
          cpu[reading] = cap(plat.getCpuUsage(), 0, 100);
          mem[reading] = cap((int)freeKb, 0, Integer.MAX_VALUE);
          // Wraps 59 back to 0, so the buffers hold the most recent 60 one-second samples.
          reading = (reading + 1) % NUM_READINGS;
        }
        // Only the per-second samples run each pass; the full report is rebuilt once more than
        // 60000 ticks have passed.
        if (Clock.ticks() - lastUpdateTicks > 60000L)
        {
          update();
          lastUpdateTicks = Clock.ticks();
        }
      }
      catch (InterruptedException e) {}
      catch (Throwable e)
      {
        // Any other failure is printed and the loop goes on, so one bad poll does not stop
        // sampling.
        e.printStackTrace();
      }
    }
  }

  /**
   * Publish local spy object.
   */
  public void postInit()
  {
    Nre.spySysManagers.add("resourceManager", new Page());
  }

  /**
   * Cap value between min/max range.
   */
  public static int cap(int val, int min, int max)
  {
    // Min is checked first, e.g. cap(120, 0, 100) gives 100 and cap(-5, 0, 100) gives 0.
    if (val < min) return min;
    if (val > max) return max;
    return val;
  }


 /////////////////////////////////////////////////////////////////
 // Fields
 /////////////////////////////////////////////////////////////////

  static final Logger log = Logger.getLogger("sys.resource");

  /**
   * Size of both circular buffers: 60 samples taken one second apart.
   */
  static final int NUM_READINGS = 60;

  boolean isAlive = true;
  long startTicks = Clock.ticks();
  BAbsTime startTime = Clock.time();

  /**
   * Guards cpu, mem, reading and the swap of snapshot.
   */
  Object lock = new Object();
  int[] cpu = new int[NUM_READINGS];
  int[] mem = new int[NUM_READINGS]; // kb

  /**
   * Index of the next slot to write, kept between 0 and NUM_READINGS-1.
   */
  int reading = 0;
  ResourceReport snapshot;
  long updateTime;

  /**
   * Limit in resource units; -1 means no limit has been set.
   */
  int ruLimit = -1;


 /////////////////////////////////////////////////////////////////
 // Spy
 /////////////////////////////////////////////////////////////////

  public class Page extends Spy
  {
    @Override
    public void write(SpyWriter out)
      throws Exception
    {
      // The stats walk a station's component tree, so any other VM gets only this message.
      if (Sys.getStation() == null)
        out.print("VM is not a station");
      else
      {
        if (Metrics.isUsingCapacityLicensing())
        {
          out.print("<pre>");
          out.println("Detected Capacity Licensing, ignoring resource limit.");
          out.print("</pre>");
        }

        out.startProps("Resource Manager Stats");
          out.prop("updateTime", BRelTime.toString(updateTime));
          out.prop("ruLimit", ruLimit);
          out.prop("snapshot.ruLimit", ""+snapshot.ruLimit());
          out.prop("snapshot.ruTotal", ""+snapshot.ruTotal());
          out.prop("snapshot.ruDefault", ""+snapshot.ruDefault());
        out.endProps();

        // The table lists each sample as CPU percent and used heap in KB.
        ResourceReport report = report();
        out.startTable(true);
        for(int i=0; i<report.cpu.length; ++i)
          out.tr(""+report.cpu[i] + '%', ""+report.mem[i] + "kb");
        out.endTable();

      }
    }
  }
}
