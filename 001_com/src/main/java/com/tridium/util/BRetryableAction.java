package com.tridium.util;

import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BVector;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Utility implementation of a retryable action.
 * <p>
 * Classes extend this class by implementing <code>doExecution()</code> and providing
 * a Baja type representing <code>BRetryableAction</code>.  For example:
 * <pre>
@NiagaraType
public class BMyRetryableAction
  extends BRetryableAction
{
  protected void doExecution()
    throws Exception
  {

  }

  public static final Type TYPE = Sys.loadType(BMyRetryableAction.class);
  @Override
  public Type getType()
  {
    return TYPE;
  }
}
 </pre>
 */
public abstract class BRetryableAction
  extends BVector
{

  //region Property "status"

  /**
   * Slot for the {@code status} property.
   * @see #getStatus
   * @see #setStatus
   */
  public static final Property status = newProperty(3, BStatus.ok, null);

  /**
   * Get the {@code status} property.
   * @see #status
   */
  public BStatus getStatus() { return (BStatus)get(status); }

  /**
   * Set the {@code status} property.
   * @see #status
   */
  public void setStatus(BStatus v) { set(status, v, null); }

  //endregion Property "status"

  //region Property "faultCause"

  /**
   * Slot for the {@code faultCause} property.
   * @see #getFaultCause
   * @see #setFaultCause
   */
  public static final Property faultCause = newProperty(3, "", BFacets.make("fieldWidth", 55));

  /**
   * Get the {@code faultCause} property.
   * @see #faultCause
   */
  public String getFaultCause() { return getString(faultCause); }

  /**
   * Set the {@code faultCause} property.
   * @see #faultCause
   */
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  //endregion Property "faultCause"

  //region Property "delay"

  /**
   * Slot for the {@code delay} property.
   * @see #getDelay
   * @see #setDelay
   */
  public static final Property delay = newProperty(0, BRelTime.makeSeconds(30), BFacets.make("min", BRelTime.DEFAULT));

  /**
   * Get the {@code delay} property.
   * @see #delay
   */
  public BRelTime getDelay() { return (BRelTime)get(delay); }

  /**
   * Set the {@code delay} property.
   * @see #delay
   */
  public void setDelay(BRelTime v) { set(delay, v, null); }

  //endregion Property "delay"

  //region Property "retryInterval"

  /**
   * Slot for the {@code retryInterval} property.
   * @see #getRetryInterval
   * @see #setRetryInterval
   */
  public static final Property retryInterval = newProperty(0, BRelTime.makeMinutes(5), BFacets.make("min", BRelTime.makeSeconds(15)));

  /**
   * Get the {@code retryInterval} property.
   * @see #retryInterval
   */
  public BRelTime getRetryInterval() { return (BRelTime)get(retryInterval); }

  /**
   * Set the {@code retryInterval} property.
   * @see #retryInterval
   */
  public void setRetryInterval(BRelTime v) { set(retryInterval, v, null); }

  //endregion Property "retryInterval"

  //region Property "lastSuccess"

  /**
   * Slot for the {@code lastSuccess} property.
   * @see #getLastSuccess
   * @see #setLastSuccess
   */
  public static final Property lastSuccess = newProperty(1, BAbsTime.NULL, BFacets.make("showSeconds", true));

  /**
   * Get the {@code lastSuccess} property.
   * @see #lastSuccess
   */
  public BAbsTime getLastSuccess() { return (BAbsTime)get(lastSuccess); }

  /**
   * Set the {@code lastSuccess} property.
   * @see #lastSuccess
   */
  public void setLastSuccess(BAbsTime v) { set(lastSuccess, v, null); }

  //endregion Property "lastSuccess"

  //region Property "lastAttempt"

  /**
   * Slot for the {@code lastAttempt} property.
   * @see #getLastAttempt
   * @see #setLastAttempt
   */
  public static final Property lastAttempt = newProperty(1, BAbsTime.NULL, BFacets.make("showSeconds", true));

  /**
   * Get the {@code lastAttempt} property.
   * @see #lastAttempt
   */
  public BAbsTime getLastAttempt() { return (BAbsTime)get(lastAttempt); }

  /**
   * Set the {@code lastAttempt} property.
   * @see #lastAttempt
   */
  public void setLastAttempt(BAbsTime v) { set(lastAttempt, v, null); }

  //endregion Property "lastAttempt"

  //region Property "nextExecuteTime"

  /**
   * Slot for the {@code nextExecuteTime} property.
   * @see #getNextExecuteTime
   * @see #setNextExecuteTime
   */
  public static final Property nextExecuteTime = newProperty(1, BAbsTime.NULL, BFacets.make("showSeconds", true));

  /**
   * Get the {@code nextExecuteTime} property.
   * @see #nextExecuteTime
   */
  public BAbsTime getNextExecuteTime() { return (BAbsTime)get(nextExecuteTime); }

  /**
   * Set the {@code nextExecuteTime} property.
   * @see #nextExecuteTime
   */
  public void setNextExecuteTime(BAbsTime v) { set(nextExecuteTime, v, null); }

  //endregion Property "nextExecuteTime"

  //region Action "schedule"

  /**
   * Slot for the {@code schedule} action.
   * @see #schedule()
   */
  public static final Action schedule = newAction(0, null);

  /**
   * Invoke the {@code schedule} action.
   * @see #schedule
   */
  public void schedule() { invoke(schedule, null, null); }

  //endregion Action "schedule"

  //region Action "execute"

  /**
   * Slot for the {@code execute} action.
   * @see #execute()
   */
  public static final Action execute = newAction(16, null);

  /**
   * Invoke the {@code execute} action.
   * @see #execute
   */
  public void execute() { invoke(execute, null, null); }

  //endregion Action "execute"

  //region Action "cancel"

  /**
   * Slot for the {@code cancel} action.
   * @see #cancel()
   */
  public static final Action cancel = newAction(0, null);

  /**
   * Invoke the {@code cancel} action.
   * @see #cancel
   */
  public void cancel() { invoke(cancel, null, null); }

  //endregion Action "cancel"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRetryableAction.class);

  //endregion Type


  @Override
  public void stationStarted()
    throws Exception
  {
    // After a restart, resumes work when a run was pending (nextExecuteTime set) or when the last
    // attempt has no later success.
    super.stationStarted();
    if (isRetryCondition())
      schedule();
  }

  public final void doSchedule()
  {
    BAbsTime now = Clock.time();
    // Does nothing while a live ticket is pending, so repeated schedule calls don't push the run
    // back. The ticket field starts out expired after a restart, so a stale nextExecuteTime is
    // rescheduled here.
    if (getNextExecuteTime().isNull() || ticket.isExpired())
    {
      cancelTicket();
      // With the default 30 s delay, a call at 12:00:00 runs at 12:00:30.
      BAbsTime nextExecuteTime = now.add(getDelay());
      ticket = Clock.schedule(this, nextExecuteTime, execute, null);
      setNextExecuteTime(nextExecuteTime);
    }
  }

  public final void doExecute()
  {
    try
    {
      // Recorded before the run, so a failure leaves lastAttempt after lastSuccess.
      // isRetryCondition relies on this.
      setLastAttempt(Clock.time());
      // Drops any pending scheduled run, so a manual execute is not followed by the one already
      // queued.
      cancelTicket();
      doExecution();
      configSuccess();
    }
    catch (Exception e)
    {
      // Any Exception marks a fault and schedules a retry. Errors are not caught, so they get no
      // fault status and no retry.
      configFail(e);
    }
  }

  protected abstract void doExecution()
    throws Exception;

  public final void doCancel()
  {
    // Clears the pending run and the fault but keeps lastAttempt and lastSuccess. A failed run can
    // therefore still be rescheduled at the next station start.
    stopRetrying();
    canceled();
  }

  /**
   * Hook for subclasses, run after doCancel has cleared the retry state. The default does nothing.
   */
  protected void canceled()
  {
  }

  protected final void configSuccess()
  {
    setStatus(BStatus.ok);
    setFaultCause("");
    setNextExecuteTime(BAbsTime.NULL);
    setLastSuccess(Clock.time());
  }

  private void configFail(Exception e)
  {
    String faultMsg = e.getMessage();
    // Without a message the fault cause says nothing useful, so the stack trace is printed as
    // well.
    if (faultMsg == null)
    {
      faultMsg = "Execution failed.";
      e.printStackTrace();
    }
    setStatus(BStatus.fault);
    setFaultCause(faultMsg);
    scheduleRetry();
  }

  protected void scheduleRetry()
  {
    cancelTicket();
    // The default is 5 minutes and the facet minimum is 15 s. A failure at 12:00 retries at 12:05.
    BAbsTime nextExecuteTime = Clock.time().add(getRetryInterval());
    ticket = Clock.schedule(this, nextExecuteTime, execute, null);
    setNextExecuteTime(nextExecuteTime);
  }

  protected final void stopRetrying()
  {
    cancelTicket();
    setStatus(BStatus.ok);
    setFaultCause("");
    setNextExecuteTime(BAbsTime.NULL);
  }

  protected final void cancelTicket()
  {
    // The ticket is never null: it starts as expiredTicket and returns to it here, so this can run
    // when nothing is scheduled.
    ticket.cancel();
    ticket = Clock.expiredTicket;
  }

  public final boolean isRetryCondition()
  {
    // True while a run is pending, or when the newest attempt has no later success.
    return !getNextExecuteTime().isNull() ||
      ((getLastAttempt().isAfter(getLastSuccess())));
  }

  /**
   * A plain field, not a property, so it is not persisted and starts expired.
   */
  private Clock.Ticket ticket = Clock.expiredTicket;
}
