package javax.baja.job;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BJob is a task that runs asynchronously once submitted to the job
 * service.  It reports its state, progress and times as properties
 * and its messages to a JobLog.  Subclasses start the work in doRun()
 * and call success() or failed() when it ends.
 */
public abstract class BJob
  extends BComponent
{
/*-
class BJob
{
  properties
  {
    jobState : BJobState = BJobState.unknown
      flags { readonly, transient }
    progress : int = 0
      flags { readonly, transient }
    startTime : BAbsTime = BAbsTime.NULL
      flags { readonly, transient }
    heartbeatTime : BAbsTime = BAbsTime.NULL
      flags { readonly, transient }
    endTime : BAbsTime = BAbsTime.NULL
      flags { readonly, transient }
  }
  actions
  {
    cancel()
  }
}
-*/
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "jobState"

  /**
   * Slot for the {@code jobState} property.
   * @see #getJobState
   * @see #setJobState
   */
  public static final Property jobState = newProperty(Flags.READONLY | Flags.TRANSIENT, BJobState.unknown, null);

  /**
   * Get the {@code jobState} property.
   * @see #jobState
   */
  public BJobState getJobState() { return (BJobState)get(jobState); }

  /**
   * Set the {@code jobState} property.
   * @see #jobState
   */
  public void setJobState(BJobState v) { set(jobState, v, null); }

  //endregion Property "jobState"

  //region Property "progress"

  /**
   * Slot for the {@code progress} property.
   * @see #getProgress
   * @see #setProgress
   */
  public static final Property progress = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);

  /**
   * Get the {@code progress} property.
   * @see #progress
   */
  public int getProgress() { return getInt(progress); }

  /**
   * Set the {@code progress} property.
   * @see #progress
   */
  public void setProgress(int v) { setInt(progress, v, null); }

  //endregion Property "progress"

  //region Property "startTime"

  /**
   * Slot for the {@code startTime} property.
   * @see #getStartTime
   * @see #setStartTime
   */
  public static final Property startTime = newProperty(Flags.READONLY | Flags.TRANSIENT, BAbsTime.NULL, null);

  /**
   * Get the {@code startTime} property.
   * @see #startTime
   */
  public BAbsTime getStartTime() { return (BAbsTime)get(startTime); }

  /**
   * Set the {@code startTime} property.
   * @see #startTime
   */
  public void setStartTime(BAbsTime v) { set(startTime, v, null); }

  //endregion Property "startTime"

  //region Property "heartbeatTime"

  /**
   * Slot for the {@code heartbeatTime} property.
   * @see #getHeartbeatTime
   * @see #setHeartbeatTime
   */
  public static final Property heartbeatTime = newProperty(Flags.READONLY | Flags.TRANSIENT, BAbsTime.NULL, null);

  /**
   * Get the {@code heartbeatTime} property.
   * @see #heartbeatTime
   */
  public BAbsTime getHeartbeatTime() { return (BAbsTime)get(heartbeatTime); }

  /**
   * Set the {@code heartbeatTime} property.
   * @see #heartbeatTime
   */
  public void setHeartbeatTime(BAbsTime v) { set(heartbeatTime, v, null); }

  //endregion Property "heartbeatTime"

  //region Property "endTime"

  /**
   * Slot for the {@code endTime} property.
   * @see #getEndTime
   * @see #setEndTime
   */
  public static final Property endTime = newProperty(Flags.READONLY | Flags.TRANSIENT, BAbsTime.NULL, null);

  /**
   * Get the {@code endTime} property.
   * @see #endTime
   */
  public BAbsTime getEndTime() { return (BAbsTime)get(endTime); }

  /**
   * Set the {@code endTime} property.
   * @see #endTime
   */
  public void setEndTime(BAbsTime v) { set(endTime, v, null); }

  //endregion Property "endTime"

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
  public static final Type TYPE = Sys.loadType(BJob.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Submit
////////////////////////////////////////////////////////////////

  /**
   * Submit this job to the job service.
   *
   * @return the ord of the job in the service.
   * @throws javax.baja.sys.ServiceNotFoundException if there is no job service.
   */
  public BOrd submit(Context cx)
  {
    // The job is handed to whichever service getService() finds, and the returned ord names the
    // job there.
    return BJobService.getService().submit(this, cx);
  }

  /**
   * Called by the job service once the job is its child: mark the
   * job running and start it with doRun().
   */
  public void doSubmit(Context cx)
  {
    // One timestamp serves for start and heartbeat, so a fresh job shows no gap between them.
    BAbsTime now = BAbsTime.make();
    setStartTime(now);
    setHeartbeatTime(now);
    // Progress starts at 0 whatever it held before.
    setProgress(0);
    // The state is set to running before doRun, so the work sees isAlive() true from its first
    // check.
    setJobState(BJobState.running);
    try
    {
      // doRun only starts the work. The job stays running after it returns until success() or
      // failed() is called.
      doRun(cx);
    }
    catch (Throwable t)
    {
      // Any Throwable, Errors included, ends the job, and a pending cancel turns this into
      // canceled.
      failed(t);
    }
  }

////////////////////////////////////////////////////////////////
// Run
////////////////////////////////////////////////////////////////

  /**
   * Start the work of the job.  The work calls success() or
   * failed() when it ends.
   */
  public abstract void doRun(Context cx);

  /**
   * Implementation of the cancel action: request that the job stop.
   */
  public abstract void doCancel(Context cx);

  /**
   * Return true while the job runs and no cancel is requested.
   */
  public boolean isAlive()
  {
    // This turns false as soon as the state is canceling, so work loops that poll it stop on a
    // cancel request.
    return getJobState().isRunning();
  }

  /**
   * Record that the job is still making headway.
   */
  public void heartbeat()
  {
    setHeartbeatTime(BAbsTime.make());
  }

  /**
   * Set the progress of the job, and beat the heart.
   */
  public void progress(int percent)
  {
    // The value is stored as given, with no range check.
    setProgress(percent);
    heartbeat();
  }

  /**
   * Mark the job as ended with success.
   */
  public void success()
  {
    end(BJobState.success);
  }

  /**
   * Mark the job as ended by the given failure: canceled if a
   * cancel was requested or the failure is a JobCancelException,
   * failed otherwise, with the cause in the log.
   */
  public void failed(Throwable cause)
  {
    // A cancel ends as canceled with no log entry, whether it is signalled by the exception or by
    // the canceling state.
    if (cause instanceof JobCancelException || getJobState() == BJobState.canceling)
    {
      end(BJobState.canceled);
      return;
    }
    // The cause's string form is the message, and the full cause goes to the log for its details.
    log().failed(String.valueOf(cause), cause);
    end(BJobState.failed);
  }

  /**
   * Every completed state goes through here, so endTime is always set when the job ends.
   */
  private void end(BJobState state)
  {
    // The end time is set before the state, so anything reacting to a complete state already sees
    // it.
    setEndTime(BAbsTime.make());
    setJobState(state);
  }

////////////////////////////////////////////////////////////////
// Log
////////////////////////////////////////////////////////////////

  /**
   * Get the log of this job.
   */
  public synchronized JobLog log()
  {
    // The log is made on first use under the lock, so a job never gets two logs.
    if (log == null)
    {
      log = new JobLog();
      log.setJob(this);
    }
    return log;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private JobLog log;
}
