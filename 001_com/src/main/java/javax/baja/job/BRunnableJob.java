package javax.baja.job;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRunnableJob is a simple job which runs a Runnable that takes no arguments.
 * To use BRunnableJob instantiate it with your Runnable and submit it to the
 * BJobService.
 */
public class BRunnableJob extends BSimpleJob
{
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  public static final Type TYPE = Sys.loadType(BRunnableJob.class);
  
////////////////////////////////////////////////////////////////
// Instance Fields
////////////////////////////////////////////////////////////////
  private Runnable runnable = null;
  
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
  public BRunnableJob(Runnable runnable)
  {
    // A null runnable is allowed; run then does nothing and the job still succeeds.
    this.runnable = runnable;
  }
  
  /**
   * Has no runnable; running this job succeeds without doing any work.
   */
  public BRunnableJob() { }
  
////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////
  @Override
  public Type getType() { return TYPE; }

  @Override
  public final void run(Context cx) throws Exception
  {
    // This method is final, so subclasses change the behavior through the Runnable rather than by
    // overriding run.
    if(runnable != null)
      runnable.run();
  }
}
