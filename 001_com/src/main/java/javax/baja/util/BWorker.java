package javax.baja.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BWorker is a component which owns a Worker: the worker's thread runs
 * while the component is running.
 */
public abstract class BWorker
  extends BComponent
{

////////////////////////////////////////////////////////////////
// Worker
////////////////////////////////////////////////////////////////

  /**
   * Get the worker managed by this component, or null if there
   * is none yet.
   */
  public abstract Worker getWorker();

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  /**
   * Start the worker's thread, named after this component's slot path.
   */
  @Override
  public void started()
    throws Exception
  {
    // The component is started first, so it is running before the worker's thread begins.
    super.started();
    Worker worker = getWorker();
    // Without a worker nothing is started; the thread name joins the type and slot path with ':'.
    if (worker != null) worker.start(getType() + ":" + getSlotPath());
  }

  /**
   * Stop the worker's thread.
   */
  @Override
  public void stopped()
    throws Exception
  {
    Worker worker = getWorker();
    // The worker stops before the component does, the reverse of the start order.
    if (worker != null) worker.stop();
    super.stopped();
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWorker.class);
}
