package com.tridium.nre.diagnostics;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * DiagnosticUtil runs diagnostic mode, which times the permission checks
 * of the security manager.
 * <p>
 * When the system property "niagara.diagnostics.securityManager" is
 * "true" and a security manager is installed,
 * checkDiagnosticSecurityManager() wraps that manager in one that
 * records each check: the function is the permission's class name, the
 * key its name (see DiagnosticStats). Recording runs from then on until
 * pause(); reset() forgets everything and starts again.
 */
@SuppressWarnings("removal")
public final class DiagnosticUtil
{
  private DiagnosticUtil()
  {
  }

////////////////////////////////////////////////////////////////
// Mode
////////////////////////////////////////////////////////////////

  /**
   * Install the timing security manager when diagnostic mode is asked
   * for. Does nothing when it is not asked for or already installed;
   * logs a warning when there is no security manager to time.
   */
  public static void checkDiagnosticSecurityManager()
  {
    // Reading a system property and setSecurityManager both pass through the installed manager's
    // checks; running privileged checks only this class's protection domain, not its callers'.
    AccessController.doPrivileged((PrivilegedAction<Void>)() ->
    {
      if (!Boolean.getBoolean(ENABLE_PROPERTY))
      {
        return null;
      }
      SecurityManager current = System.getSecurityManager();
      if (current == null)
      {
        log.warning("Diagnostic mode asked for, but no security manager is installed to time");
        return null;
      }
      // Without this, a second call would wrap the timing manager in another one, and each check
      // would be recorded twice.
      if (current instanceof DiagnosticSecurityManager)
      {
        return null;
      }
      synchronized (lock)
      {
        // Restarted here so the duration counts from when timing begins, not from when this class
        // was loaded.
        start = System.currentTimeMillis();
        stop = 0;
      }
      // load the recording classes now rather than during a check
      new DiagnosticStats("").record("", 0L);
      // setSecurityManager is itself checked by the current manager, so that manager must grant
      // RuntimePermission "setSecurityManager".
      System.setSecurityManager(new DiagnosticSecurityManager(current));
      log.info("Diagnostic mode on: timing security manager checks");
      return null;
    });
  }

  /**
   * Get when recording started, in milliseconds since 1/1/1970 UTC.
   */
  public static long getDiagnosticStart()
  {
    synchronized (lock)
    {
      return start;
    }
  }

  /**
   * Get when recording was paused, in milliseconds since 1/1/1970 UTC,
   * or 0 while it runs.
   */
  public static long getDiagnosticStop()
  {
    synchronized (lock)
    {
      return stop;
    }
  }

  /**
   * Get the milliseconds from the start to the pause, or to now while
   * recording runs.
   */
  public static long getDiagnosticDuration()
  {
    synchronized (lock)
    {
      // E.g. start 1000 and now 5000 while running gives 4000; paused at 3000 it gives 2000 from
      // then on.
      return ((stop != 0) ? stop : System.currentTimeMillis()) - start;
    }
  }

  /**
   * Pause recording. Only reset() starts it again.
   */
  public static void pause()
  {
    synchronized (lock)
    {
      // Only the first pause counts; a later call keeps the earlier stop time.
      if (stop == 0)
      {
        stop = System.currentTimeMillis();
      }
    }
  }

////////////////////////////////////////////////////////////////
// Statistics
////////////////////////////////////////////////////////////////

  /**
   * Get a copy of the map of function names to their statistics.
   */
  public static Map<String, DiagnosticStats> getAllStats()
  {
    synchronized (lock)
    {
      return new LinkedHashMap<>(stats);
    }
  }

  /**
   * Forget all statistics and ignored functions, and start recording
   * again from now.
   */
  public static void reset()
  {
    synchronized (lock)
    {
      stats.clear();
      ignoredFunctions.clear();
      start = System.currentTimeMillis();
      stop = 0;
    }
  }

  /**
   * Forget the statistics of one function; its next calls are recorded
   * afresh.
   */
  public static void resetFunction(String functionName)
  {
    synchronized (lock)
    {
      stats.remove(functionName);
    }
  }

  /**
   * Forget the statistics of one function and record it no more, until
   * reset().
   */
  public static void ignoreFunction(String functionName)
  {
    synchronized (lock)
    {
      stats.remove(functionName);
      ignoredFunctions.add(functionName);
    }
  }

  /**
   * Forget one key of a function, taking its calls off the function's
   * totals; its next calls are recorded afresh.
   */
  public static void resetKey(String functionName, String key)
  {
    // Null after reset() or ignoreFunction(), or before the function's first check; nothing is
    // done then.
    DiagnosticStats s = getStats(functionName);
    if (s != null)
    {
      s.resetKey(key);
    }
  }

  /**
   * Record one key of a function no more; the key stays listed, marked
   * ignored, until reset().
   */
  public static void ignoreKey(String functionName, String key)
  {
    DiagnosticStats s = getStats(functionName);
    if (s != null)
    {
      s.ignoreKey(key);
    }
  }

////////////////////////////////////////////////////////////////
// Recording
////////////////////////////////////////////////////////////////

  /**
   * The statistics of a function, or null if none are kept.
   */
  private static DiagnosticStats getStats(String functionName)
  {
    synchronized (lock)
    {
      return stats.get(functionName);
    }
  }

  /**
   * The current time for timing calls: the wall clock when waits are
   * included, else the calling thread's CPU time where the JVM gives it.
   */
  private static long now()
  {
    // Both checks are needed: CPU time can be supported but disabled. Both clocks count
    // nanoseconds, so the recorded units match whichever is used.
    if (!DiagnosticStats.INCLUDE_WAIT_TIME && threads.isCurrentThreadCpuTimeSupported() &&
        threads.isThreadCpuTimeEnabled())
    {
      return threads.getCurrentThreadCpuTime();
    }
    return System.nanoTime();
  }

  /**
   * Record one call, unless recording is paused or the function is
   * ignored. Called straight from the timing security manager, so the
   * stack DiagnosticStats takes has this frame second and the security
   * manager's third.
   */
  private static void record(String functionName, String key, long nanos)
  {
    DiagnosticStats s;
    synchronized (lock)
    {
      // Tested under the lock, so a paused or ignored function never gets a new entry.
      if (stop != 0 || ignoredFunctions.contains(functionName))
      {
        return;
      }
      s = stats.get(functionName);
      if (s == null)
      {
        s = new DiagnosticStats(functionName);
        stats.put(functionName, s);
      }
    }
    // Outside the lock, which is held only for the map lookup.
    s.record(key, nanos);
  }

////////////////////////////////////////////////////////////////
// DiagnosticSecurityManager
////////////////////////////////////////////////////////////////

  /**
   * A security manager that passes each check to the manager it wraps
   * and records how long the check took. Checks made during a timed
   * check (class loading, recording) are passed on but not recorded.
   */
  private static final class DiagnosticSecurityManager
    extends SecurityManager
  {
    DiagnosticSecurityManager(SecurityManager delegate)
    {
      this.delegate = delegate;
    }

    @Override
    public void checkPermission(Permission perm)
    {
      // Loading classes or recording can make permission checks on this thread; without this guard
      // they would be timed inside the outer check, recursing into record().
      if (recording.get() != null)
      {
        delegate.checkPermission(perm);
        return;
      }
      // Set before the clock is read, so checks made by the delegate or by record() are only
      // passed on.
      recording.set(Boolean.TRUE);
      try
      {
        long begin = now();
        try
        {
          delegate.checkPermission(perm);
        }
        finally
        {
          // In finally, so denied checks that throw SecurityException are timed too.
          // String.valueOf turns a null name into "null".
          record(perm.getClass().getName(), String.valueOf(perm.getName()), now() - begin);
        }
      }
      finally
      {
        // Cleared even if recording throws, so this thread's next check is timed again.
        recording.remove();
      }
    }

    @Override
    public void checkPermission(Permission perm, Object context)
    {
      if (recording.get() != null)
      {
        delegate.checkPermission(perm, context);
        return;
      }
      recording.set(Boolean.TRUE);
      try
      {
        long begin = now();
        try
        {
          delegate.checkPermission(perm, context);
        }
        finally
        {
          // Same as checkPermission(Permission), for checks made against a given context.
          record(perm.getClass().getName(), String.valueOf(perm.getName()), now() - begin);
        }
      }
      finally
      {
        recording.remove();
      }
    }

    private final SecurityManager delegate;
    /** Set while this thread times a check; checks made meanwhile are only passed on. */
    private final ThreadLocal<Boolean> recording = new ThreadLocal<>();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final String ENABLE_PROPERTY = "niagara.diagnostics.securityManager";
  private static final Logger log = Logger.getLogger("sys.diagnostics");
  private static final ThreadMXBean threads = ManagementFactory.getThreadMXBean();

  /**
   * Guards stats, ignoredFunctions, start and stop.
   */
  private static final Object lock = new Object();
  /**
   * Keeps functions in the order first recorded, which getAllStats() copies.
   */
  private static final Map<String, DiagnosticStats> stats = new LinkedHashMap<>();
  private static final Set<String> ignoredFunctions = new HashSet<>();
  /**
   * Set at class load so the duration has a value before diagnostic mode is turned on.
   */
  private static long start = System.currentTimeMillis();
  /**
   * 0 while recording runs; any other value is the pause time.
   */
  private static long stop;
}
