package com.tridium.nre.diagnostics;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * DiagnosticStats holds the timings diagnostic mode gathered for one
 * function: its number of calls and total time, and the same per key
 * (the argument the function was called for), each key with the stacks
 * of its most recent calls.
 * <p>
 * Times are in nanoseconds. The limits come from system properties read
 * when the class loads: "niagara.diagnostics.maxKeys" (keys tracked per
 * function, default 100; 0 tracks none), "niagara.diagnostics.maxStacks"
 * (recent stacks kept per key, default 10) and
 * "niagara.diagnostics.includeWaitTime" (true to time calls by the wall
 * clock, waits included; else by the thread's CPU time).
 */
@SuppressWarnings("removal")
public class DiagnosticStats
{
  DiagnosticStats(String functionName)
  {
    this.functionName = functionName;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the name of the function.
   */
  public String getFunctionName()
  {
    return functionName;
  }

  /**
   * Get the number of calls recorded.
   */
  public synchronized long getFunctionCalls()
  {
    return functionCalls;
  }

  /**
   * Get the total time of the calls recorded, in nanoseconds.
   */
  public synchronized long getTotalTime()
  {
    return totalTime;
  }

  /**
   * Get a copy of the statistics per key, in the order keys were first
   * seen, or null when keys are not tracked (MAX_KEY_USAGES is 0).
   */
  public synchronized Map<String, KeyStat> getKeyUsage()
  {
    // Null, not an empty map, tells callers that keys are not tracked at all, rather than that
    // none were seen.
    if (MAX_KEY_USAGES <= 0)
    {
      return null;
    }
    // The copy can be read without this lock. The KeyStat values in it are still the live objects.
    return new LinkedHashMap<>(keyUsage);
  }

////////////////////////////////////////////////////////////////
// Recording
////////////////////////////////////////////////////////////////

  /**
   * Record one call for key that took the given nanoseconds. Calls for
   * an ignored key are not recorded. A key not yet tracked is added
   * while fewer than MAX_KEY_USAGES are; the call's stack is taken here,
   * so its first frames are this method and its callers in the
   * diagnostic code.
   */
  synchronized void record(String key, long nanos)
  {
    KeyStat keyStat = null;
    // Once MAX_KEY_USAGES keys are tracked, calls for a new key still count in the function's
    // totals but get no KeyStat.
    if (MAX_KEY_USAGES > 0)
    {
      keyStat = keyUsage.get(key);
      if (keyStat == null && keyUsage.size() < MAX_KEY_USAGES)
      {
        keyStat = new KeyStat(functionName, key);
        keyUsage.put(key, keyStat);
      }
    }
    // An ignored key's calls are left out of the function's totals too, not just out of its own
    // stats.
    if (keyStat != null && keyStat.getIgnore())
    {
      return;
    }
    functionCalls++;
    totalTime += nanos;
    if (keyStat != null)
    {
      // A Throwable holds the stack from where it is made. None is made when MAX_TIMED_STACKS is 0
      // or below.
      keyStat.record(nanos, (MAX_TIMED_STACKS > 0) ? new Throwable() : null);
    }
  }

  /**
   * Stop recording calls for key; it stays listed, marked ignored.
   */
  synchronized void ignoreKey(String key)
  {
    KeyStat keyStat = keyUsage.get(key);
    if (keyStat != null)
    {
      keyStat.setIgnore();
    }
  }

  /**
   * Forget key, taking its calls and time off the function's totals.
   */
  synchronized void resetKey(String key)
  {
    // After removal, the key is tracked afresh on its next call, and is no longer ignored.
    KeyStat keyStat = keyUsage.remove(key);
    if (keyStat != null)
    {
      // Only calls counted in the KeyStat come off the totals. Calls recorded while the key was
      // not tracked stay in them.
      functionCalls -= keyStat.getCallCount();
      totalTime -= keyStat.getTotalTime();
    }
  }

////////////////////////////////////////////////////////////////
// KeyStat
////////////////////////////////////////////////////////////////

  /**
   * The statistics of one key of one function.
   */
  public static class KeyStat
  {
    KeyStat(String functionName, String key)
    {
      this.functionName = functionName;
      this.key = key;
    }

    /**
     * Get the name of the function.
     */
    public String getFunctionName()
    {
      return functionName;
    }

    /**
     * Get the key.
     */
    public String getKey()
    {
      return key;
    }

    /**
     * Get the number of calls recorded.
     */
    public synchronized long getCallCount()
    {
      return callCount;
    }

    /**
     * Get the total time of the calls recorded, in nanoseconds.
     */
    public synchronized long getTotalTime()
    {
      return totalTime;
    }

    /**
     * Get a copy of the stacks of the most recent calls, at most
     * MAX_TIMED_STACKS, oldest first, by call number.
     */
    public synchronized Map<Long, TimedStackTrace> getStacks()
    {
      return new LinkedHashMap<>(stacks);
    }

    /**
     * Return whether calls for this key are ignored.
     */
    public synchronized boolean getIgnore()
    {
      return ignore;
    }

    synchronized void setIgnore()
    {
      ignore = true;
    }

    synchronized void record(long nanos, Throwable stack)
    {
      callCount++;
      totalTime += nanos;
      if (stack != null)
      {
        // The map is keyed by call number and kept in insertion order, so its first key is the
        // oldest call.
        stacks.put(callCount, new TimedStackTrace(nanos, System.currentTimeMillis(), stack));
        // Trimming from the front: with MAX_TIMED_STACKS 10, the 11th call drops the stack of call
        // 1.
        Iterator<Long> oldest = stacks.keySet().iterator();
        while (stacks.size() > MAX_TIMED_STACKS)
        {
          oldest.next();
          oldest.remove();
        }
      }
    }

    private final String functionName;
    private final String key;
    private long callCount;
    private long totalTime;
    private boolean ignore;
    private final LinkedHashMap<Long, TimedStackTrace> stacks = new LinkedHashMap<>();
  }

////////////////////////////////////////////////////////////////
// TimedStackTrace
////////////////////////////////////////////////////////////////

  /**
   * The stack and time of one call.
   */
  public static class TimedStackTrace
  {
    TimedStackTrace(long timePerCall, long currentTimeMillis, Throwable stack)
    {
      this.timePerCall = timePerCall;
      this.currentTimeMillis = currentTimeMillis;
      this.stack = stack;
    }

    /**
     * Get the time the call took, in nanoseconds.
     */
    public long getTimePerCall()
    {
      return timePerCall;
    }

    /**
     * Get when the call ended, in milliseconds since 1/1/1970 UTC.
     */
    public long getCurrentTimeMillis()
    {
      return currentTimeMillis;
    }

    /**
     * Get the stack of the call, as a Throwable made at the call.
     */
    public Throwable getStack()
    {
      return stack;
    }

    private final long timePerCall;
    private final long currentTimeMillis;
    private final Throwable stack;
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  private static int intProperty(String name, int def)
  {
    // Read once, when the class loads, so a later change to the property has no effect.
    // Integer.getInteger gives the default when the property is missing or not an integer.
    return AccessController.doPrivileged((PrivilegedAction<Integer>)() -> Integer.getInteger(name, def));
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /** Most keys tracked per function; 0 tracks none. */
  public static final int MAX_KEY_USAGES = intProperty("niagara.diagnostics.maxKeys", 100);

  /** Most recent stacks kept per key. */
  public static final int MAX_TIMED_STACKS = intProperty("niagara.diagnostics.maxStacks", 10);

  /** True when calls are timed by the wall clock, waits included; else by thread CPU time. */
  public static final boolean INCLUDE_WAIT_TIME = AccessController.doPrivileged(
    (PrivilegedAction<Boolean>)() -> Boolean.getBoolean("niagara.diagnostics.includeWaitTime"));

  private final String functionName;
  private long functionCalls;
  private long totalTime;
  /**
   * Guarded by this object's lock. Keys stay in the order first seen.
   */
  private final Map<String, KeyStat> keyUsage = new LinkedHashMap<>();
}
