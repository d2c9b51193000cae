package javax.baja.job;

import com.tridium.sys.service.ServiceManager;
import com.tridium.sys.station.BStationSaveJob;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.ForkJoinPool;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.BNotification;

/**
 * BJobService hosts submitted jobs and runs them on a thread pool.
 *
 */
public class BJobService
    extends BComponent
    implements BIService, BIJobService, BIRestrictedComponent
{
////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////
  /**
   * Submit action is used to submit a job
   */
  public static final Action submitAction = newAction(4, new BStationSaveJob(), null);

  /**
   * Convenience form of invoking submitAction with no context; returns the slot ord of the added
   * job.
   */
  public BOrd submitAction(BJob p) { return (BOrd)invoke(submitAction, p, null); }

////////////////////////////////////////////////////////////////
// Topic
////////////////////////////////////////////////////////////////

  /**
   * Generic job notification.
   */
  public static final Topic notification = newTopic(4, null);

  /**
   * Fires on the notification topic with a null context.
   */
  public void fireNotification(BNotification event) { fire(notification, event, null); }

////////////////////////////////////////////////////////////////
// BIcon
////////////////////////////////////////////////////////////////

  @Override
  public BIcon getIcon()
  {
    return icon;
  }

////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////

  /**
   * @return class type
   */
  @Override
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// BJobService
////////////////////////////////////////////////////////////////

  /**
   * Get the JobService. If no station service is found, the
   * WbJobService will be used.
   */
  public static BIJobService getService()
  {
    try
    {
      // A station registers this service with Sys, so that lookup is tried first; the Workbench
      // ord is only the fallback when no station service exists.
      return (BIJobService)Sys.getService(TYPE);
    }
    catch(ServiceNotFoundException snfe)
    {
      try
      {
        // Any resolve failure, including a wrong type on the cast, is reported as the same
        // ServiceNotFoundException with the cause attached.
        return (BIJobService)BOrd.make("tool:workbench:WbJobService|slot:/").resolve().get();
      }
      catch(Exception e)
      {
        throw new ServiceNotFoundException("IJobService", e);
      }
    }
  }

  @Override
  public final BJob[] getJobs()
  {
    return getChildren(BJob.class);
  }

  /**
   * Submit a job to this service.
   *
   * @param job job to submit
   * @param context Context
   * @return BOrd of job
   */
  @Override
  public BOrd submit(BJob job, Context context)
  {
    return (BOrd)invoke(submitAction, job, context);
  }

  /**
   * doSubmitAction method is for job to be submitted to the job service.
   *
   * @param job the job to be executed.
   * @param cx Context of user submitting job. Job may require the facets of that context.
   * @return the BOrd of the submitted job
   */
  public BOrd doSubmitAction(final BJob job, final Context cx)
  {
    // Runs privileged so that adding the child and submitting work regardless of the permissions
    // of the code that invoked the action.
    return AccessController.doPrivileged(new PrivilegedAction<BOrd>()
    {
      @Override
      public BOrd run()
      {
        /**
         * The slot name is derived from the job's type name.
         */
        BJobService.this.add(job.getType().getTypeName() + '?', job, Flags.TRANSIENT);
        // The job is added as a child before doSubmit, so it already has a slot path when it
        // starts and when its ord is returned.
        job.doSubmit(cx);
        // Housekeeping runs after every submission, so its cost is paid on each submit.
        ServiceManager.houseKeeping(BJobService.this);
        // Only valid because the job was added under this service just above.
        return job.getSlotPathOrd();
      }
    });
  }
  
////////////////////////////////////////////////////////////////
// Start/Stop
////////////////////////////////////////////////////////////////

 /**
  * @return All service types.
  */
  @Override
  public Type[] getServiceTypes()
  {
    return new Type[] {TYPE};
  }

  /**
   * serviceStarted callback.
   */
  @Override
  public void serviceStarted()
  {
    // Thread count resolution: niagara.job.threads wins if set; otherwise processors times
    // niagara.job.threadsPerCPU (default 2). On 4 processors with no properties set this gives 8
    // threads.
    String propertyThreadsPerCPU = "niagara.job.threadsPerCPU";
    String strThreadsPerCPU = AccessController.doPrivileged(new PrivilegedAction<String>()
    {
      @Override
      public String run()
      {
        return System.getProperty(propertyThreadsPerCPU, String.valueOf(DEFAULT_THREADS_PER_CPU));
      }
    });

    // A non-numeric property value throws NumberFormatException here and the pool is never
    // started.
    int defaultThreads = Runtime.getRuntime().availableProcessors() *
        Integer.parseInt(strThreadsPerCPU);

    String propertyThreads = "niagara.job.threads";

    String strThreads = AccessController.doPrivileged(new PrivilegedAction<String>()
    {
      @Override
      public String run()
      {
        return System.getProperty(propertyThreads, String.valueOf(defaultThreads));
      }
    });

    // ForkJoinPool rejects a value of zero or less, so a bad niagara.job.threads setting fails at
    // startup.
    int threads = Integer.parseInt(strThreads);

    startThreadPool(threads);
  }

  /**
   * serviceStopped callback.
   */
  @Override
  public void serviceStopped()
  {
    // Returns at once if the pool was never started.
    stopThreadPool();
  }
  
////////////////////////////////////////////////////////////////
// Misc
////////////////////////////////////////////////////////////////

  @Override
  public final void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    BIRestrictedComponent.checkParentForRestrictedComponent(parent, this);
  }

  @Override
  public void spy(SpyWriter out)
      throws Exception
  {
    BJob[] jobs = getJobs();

    out.startTable(true);
    // The title spans six columns to match the six job columns below.
    out.trTitle("Jobs", 6);
    out.w("<tr>").th("Name").th("State").th("Progress").th("Start").th("Heartbeat").th("End").w("</tr>").nl();

    for(BJob job : jobs)
    {
      out.tr(job.getName(), job.getJobState(), String.valueOf(job.getProgress()), job.getStartTime(),
          job.getHeartbeatTime(), job.getEndTime());
    }

    out.endTable();
    
    if(getExecutor() != null)
    {
      out.w("<p>");
    
      out.startTable(true);
      // The title spans seven columns to match the seven pool statistics below.
      out.trTitle("Thread Pool", 7);
      out.w("<tr>")
          .th("Current Pool Size")
          .th("Max Pool Size")
          .th("Active")
          .th("Running")
          .th("Submitted")
          .th("Queued")
          .th("Steals")
          .w("</tr>")
          .nl();
                    
      // Submitted and Queued map to ForkJoinPool's queued submission and queued task counts, in
      // the same order as the headers.
      out.tr(getExecutor().getPoolSize(),
             getExecutor().getParallelism(),
             getExecutor().getActiveThreadCount(),
             getExecutor().getRunningThreadCount(),
             getExecutor().getQueuedSubmissionCount(),
             getExecutor().getQueuedTaskCount(),
             getExecutor().getStealCount());
    
      out.endTable();
    }  
    
    super.spy(out);
  }

////////////////////////////////////////////////////////////////
// Threading
////////////////////////////////////////////////////////////////

  public ForkJoinPool getExecutor()
  {
    return executor;
  }

  /**
   * Start an Executor with the specified number of threads
   */
  protected void startThreadPool(int threads)
  {
    // The last argument enables async (FIFO) mode for tasks that are forked and never joined; the
    // handler logs worker threads that die from uncaught exceptions.
    executor = new ForkJoinPool(threads, ForkJoinPool.defaultForkJoinWorkerThreadFactory,
        exceptionHandler, true);

    String prop = "niagara.job.thread.monitor.intervalMs";
    String strInterval = AccessController.doPrivileged(new PrivilegedAction<String>()
    {
      @Override
      public String run()
      {
        return System.getProperty(prop, String.valueOf(DEFAULT_THREAD_MONITOR_INTERVAL_MS));
      }
    });

    // A zero or negative interval makes the MonitorWorker return at once without logging.
    long interval = Long.parseLong(strInterval);

    monitorWorker = new MonitorWorker(executor, interval);

    // The monitor is a plain non-daemon thread, so it keeps running until shutdown is called.
    Thread thread = new Thread(monitorWorker, "JobService:MonitorWorker");
    thread.start();
  }

  /**
   * Stop the ThreadPool and then the MonitorWorker
   */
  protected void stopThreadPool()
  {
    // Guards against stopping a service whose pool was never started.
    if(executor == null)
    {
      return;
    }
    
    // shutdownNow interrupts running workers; jobs must check for interruption in order to stop.
    executor.shutdownNow();

    try
    {
      //give running jobs time to stop
      Thread.sleep(2000);
    }
    catch(InterruptedException e)
    {
      e.printStackTrace();
    }

    // Clears the run flag; the monitor exits after its current sleep, which can be up to one full
    // interval.
    monitorWorker.shutdown();
  }

  protected ForkJoinPool executor;
  protected MonitorWorker monitorWorker;
  protected UncaughtJobExceptionHandler exceptionHandler = new UncaughtJobExceptionHandler();

  /**
   * Set the default interval in which the MonitorWorker logs stats about
   * job thread execution.  A non-positive value will result in no logging.
   */
  protected static final long DEFAULT_THREAD_MONITOR_INTERVAL_MS = 2000L;

  private static Logger logger = Logger.getLogger("job.thread.monitor");
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BJobService.class);
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.std("jobService.png");

////////////////////////////////////////////////////////////////
// Inner Classes
////////////////////////////////////////////////////////////////

  /**
   * UncaughtJobExceptionHandler handles uncaught exceptions
   * from job thread execution
   */
  protected static class UncaughtJobExceptionHandler
      implements Thread.UncaughtExceptionHandler
  {
    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
      if (logger.isLoggable(Level.SEVERE))
      {
        logger.log(Level.SEVERE, "Uncaught exception from thread " + t + "\n" + e);
      }
    }
  }

  /**
   * MonitorWorker periodically logs stats about job thread execution
   */
  protected static class MonitorWorker
      implements Runnable
  {
    private ForkJoinPool executor;
    private long monitorIntervalMs;

    /**
     * Volatile, so the change made by shutdown is visible to the monitor thread.
     */
    private volatile boolean run = true;

    public MonitorWorker(ForkJoinPool executor, long monitorIntervalMs)
    {
      this.executor = executor;
      this.monitorIntervalMs = monitorIntervalMs;
    }

    public void shutdown()
    {
      run = false;
    }

    @Override
    public void run()
    {
      if (monitorIntervalMs <= 0)
      {
        //don't log anything with non-positive intervals
        return;
      }

      while(run)
      {
        // The stats string is built only when FINE logging is enabled for job.thread.monitor.
        if (logger.isLoggable(Level.FINE))
        {
          String msg = String.format("[%d/%d] Active: %d, Running: %d, Submitted: %d, Queued: %d, Steals: %d",
                                     executor.getPoolSize(), executor.getParallelism(),
                                     executor.getActiveThreadCount(), executor.getRunningThreadCount(),
                                     executor.getQueuedSubmissionCount(), executor.getQueuedTaskCount(),
                                     executor.getStealCount());
          logger.log(Level.FINE, msg);
        }

        try
        {
          Thread.sleep(monitorIntervalMs);
        }
        catch (InterruptedException e)
        {
          // An interrupt does not end the loop; only shutdown() does.
          e.printStackTrace();
        }
      }
    }

  }

  /**
   * Number of threads to create as a per-cpu multiple
   */
  private static final int DEFAULT_THREADS_PER_CPU = 2;

}
