package javax.baja.sys;

import com.tridium.nre.platform.IPlatformProvider;
import com.tridium.nre.platform.PlatformUtil;
import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.sys.Nre;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.logging.Logger;

/**
 * Clock is used to access the system clock and schedule
 * future action events.  The time method is optimized to
 * eliminate many calls to the underlying system time by
 * using a cached copy of time up to 100ms old.
 * <p>
 * NiagaraBasicPermission SET_TIME is required to set the system time.
 *
 * @see javax.baja.sys.BAbsTime
 */
public class Clock
{
  private static Logger log = Logger.getLogger("sys.clock");

////////////////////////////////////////////////////////////////
// Ticks
////////////////////////////////////////////////////////////////

  /**
   * Get the platform tick count.
   */
  public static long ticks()
  {
    // The holder class is initialized on first use, so the platform provider is looked up only
    // when ticks are first needed.
    return PlatformProviderHolder._PLATFORM_PROVIDER_INSTANCE.getTickCount();
  }

  /**
   * Get the platform nano tick count.
   */
  public static long nanoTicks()
  {
    return PlatformProviderHolder._PLATFORM_PROVIDER_INSTANCE.getNanoCount();
  }

  /**
   * Get the number of milliseconds since 1/1/1970 GMT.
   */
  public static long millis()
  {
    return System.currentTimeMillis();
  }

  /**
   * Get the current system time.
   *
   * @param toleranceMillis  number of millis that cached time may be
   *   off from real system time
   */
  public static BAbsTime time(int toleranceMillis)
  {
    // A single lock guards lastMillis and lastTime, so they are always updated as a pair.
    synchronized(timeLock)
    {
      long now = System.currentTimeMillis();
      long deltaMillis = (now - lastMillis);
      // Both directions are checked, so a clock set backwards also refreshes the cache. With
      // tolerance 100 and a last read at 1000, a read at 1050 returns the cached time and a read
      // at 1101 refreshes it. time(0) refreshes whenever the millisecond differs.
      if ((deltaMillis > toleranceMillis) || (-deltaMillis > toleranceMillis))
      {
        lastMillis = now;
        // Callers between refreshes receive the same BAbsTime instance.
        lastTime   = BAbsTime.make(now);
      }
      return lastTime;
    }
  }
  private static final Object timeLock = new Object();
  /**
   * Starts at 0, so the first call always refreshes for any int tolerance, and lastTime is never
   * returned as null.
   */
  private static long lastMillis;
  private static BAbsTime lastTime;

  /**
   * Get the current system time.  This method uses an internal
   * cache with a tolerance of up to 100ms old.
   */
  public static BAbsTime time()
  {
    return time(100);
  }

  /** Return top of next minute. */
  public static BAbsTime nextTopOfMinute()
  {
    long millis = System.currentTimeMillis();
    BAbsTime now = BAbsTime.make(millis);
    // At 10:15:42.300 the delay is 60000-42000-300 = 17700, giving 10:16:00.000. Exactly on a
    // minute, the delay is a full 60000, so the result is the next minute.
    long delay = 60000L - now.getSecond()*1000 - now.getMillisecond();
    return BAbsTime.make(millis + delay);
  }

  /**
   * Set the system time.
   */
  public static void setTime(final BAbsTime time)
  {
    // The caller's permission is checked before entering the privileged block. With no
    // SecurityManager installed, no check is made.
    NiagaraBasicPermission perm = new NiagaraBasicPermission("SET_TIME");
    SecurityManager security = System.getSecurityManager();
    if(security != null)
    {
      security.checkPermission(perm);
    }

    // privileged section
    AccessController.doPrivileged(new PrivilegedAction<Void>()
    {
      public Void run()
      {
        // time(0) bypasses the cache so the log shows the actual time before the change.
        log.info("Changing system time "+time(0)+" -> "+time);
        // set time with platform API
        PlatformUtil.getPlatformProvider().setSystemTime(time.getMillis());
        return null;
      }
    });
  }

////////////////////////////////////////////////////////////////
// Scheduling
////////////////////////////////////////////////////////////////

  /**
   * Schedule an action on the specified component to be invoked
   * after the specified relative delay.
   *
   * @param comp    The component to schedule the action on.
   * @param delay   Amount of time to delay before the action is run.
   * @param a       The component action to execute when
   *                the delay has expired.
   * @param arg     The argument to pass to the action
   * @return        A ticket for the scheduled action.
   */
  public static Ticket schedule(BComponent comp, BRelTime delay, Action a, BValue arg)
  {
    // All scheduling is delegated to the engine manager, which owns the tickets.
    return Nre.getEngineManager().schedule(comp, delay, a, arg);
  }

  /**
   * Schedule an action on the specified component to be invoked
   * at the specified absolute timestamp.
   *
   * @param comp    The component to schedule the action on.
   * @param time    The time at which the action is run.
   * @param a       The component action to execute.
   * @param arg     The argument to pass to the action
   * @return        A ticket for the scheduled action.
   */
  public static Ticket schedule(BComponent comp, BAbsTime time, Action a, BValue arg)
  {
    return Nre.getEngineManager().schedule(comp, time, a, arg);
  }

  /**
   * Schedule an action periodically to be invoked on the specified
   * component.  The period is the time between each invocation of
   * the action.
   *
   * @param comp    The component to schedule the action on.
   * @param period  Amount of time between successive notifications.
   * @param a       The component action to execute each
   *                time the period has expired.
   * @param arg     The argument to pass to the action
   * @return        A ticket for the scheduled repetitive action.
   */
  public static Ticket schedulePeriodically(BComponent comp, BRelTime period, Action a, BValue arg)
  {
    return Nre.getEngineManager().schedulePeriodically(comp, period, a, arg);
  }

  /**
   * Schedule an action periodically to be invoked on the specified
   * component, starting at the specified absolute timestamp.
   *
   * @param comp      The component to schedule the action on.
   * @param firstTime The time of the first notification.
   * @param period    Amount of time between successive notifications.
   * @param a         The component action to execute each
   *                  time the period has expired.
   * @param arg       The argument to pass to the action
   * @return          A ticket for the scheduled repetitive action.
   */
  public static Ticket schedulePeriodically(BComponent comp, BAbsTime firstTime, BRelTime period, Action a, BValue arg)
  {
    return Nre.getEngineManager().schedulePeriodically(comp, firstTime, period, a, arg);
  }

  /**
   * Returned by schedule and schedulePeriodically to allow access
   * to properties of a scheduled action and allow the action
   * to be cancelled.
   */
  public interface Ticket
  {
    /**
     * Attempt to cancel the execution of the action associated with this ticket.
     */
    void cancel();

    /**
     * @return true if the associated action is expired.
     */
    boolean isExpired();

    /**
     * @return the component that the associated action will be invoked on.
     */
    BComponent getComponent();

    /**
     * @return the action that will be invoked.
     */
    Action getAction();

    /**
     * @return the argument that will be passed to the action.
     */
    BValue getActionArgument();
  }

  /**
   * Cancelling does nothing, and every accessor returns null.
   */
  private static class ExpiredTicket implements Ticket
  {
    public void cancel() { }
    public boolean isExpired() { return true; }
    public BComponent getComponent() { return null; }
    public Action getAction() { return null; }
    public BValue getActionArgument() { return null; }

    public String toString() { return "Ticket: expired"; }
  }

  /**
   * A single shared instance that can be handed out wherever a ticket is required but nothing is
   * scheduled.
   */
  public static final Ticket expiredTicket = new ExpiredTicket();

  /**
   * The JVM initializes the holder once, thread-safely, on its first access.
   */
  private static class PlatformProviderHolder
  {
    /**
     * Lazily loaded platform provider instance.
     */
    public static final IPlatformProvider _PLATFORM_PROVIDER_INSTANCE = PlatformUtil.getPlatformProvider();
  }
}
