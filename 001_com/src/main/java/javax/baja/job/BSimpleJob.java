package javax.baja.job;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSimpleJob is a job that uses a {@code Thread} object to run
 * {@code run(Context)} directly. It implements {@code doRun()} and
 * {@code doCancel()}, marking the job successful when {@code run(Context)}
 * returns and failed when it throws.
 *
 */
public abstract class BSimpleJob extends BJob
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSimpleJob.class);

  @Override
  public void doRun(Context cx)
  {
    // Each run starts a new, unpooled thread named after the job's path.
    thread = new JobThread(this.toPathString(), cx);
    thread.start();
  }

  @Override
  public void doCancel(Context cx)
  {
    // Only a running job can be canceled; otherwise this call does nothing.
    if (getJobState().isRunning())
    {
      setJobState(BJobState.canceling);
      if (thread != null)
      {
        // Interruption is only a request; run(Context) must check for it or throw for the cancel
        // to take effect.
        thread.interrupt();
      }
    }
  }
  
  public abstract void run(Context cx) throws Exception;

  class JobThread extends Thread
  {
    Context cx;
    JobThread(String name, Context cx)
    {
      super(name);
      this.cx = cx;
    }
    
    @Override
    public void run()
    {
      try
      {
        BSimpleJob.this.run(cx);
        // Reached only when run returns normally; any Throwable, including one from success(),
        // goes to failed.
        BSimpleJob.this.success();
      }
      catch(Throwable t)
      {
        BSimpleJob.this.failed(t);
      }
    }
    
  }
  
  JobThread thread;
}
