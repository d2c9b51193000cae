package javax.baja.util;

import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BThreadPoolWorker is a BWorker implementation which creates
 * and manages a thread pool of size 'maxThreads'.  See the
 * ThreadPoolWorker class for more information.
 *
 */
public abstract class BThreadPoolWorker 
  extends BWorker
{

//////////////////////////////////////////////////////////////
// Property "maxThreads"
//////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code maxThreads} property.
   * Maximum number of threads in the managed pool.
   * @see #getMaxThreads
   * @see #setMaxThreads
   */
  public static final Property maxThreads = newProperty(0, 4, BFacets.make("min", BInteger.make(1)));
  
  /**
   * Get the {@code maxThreads} property.
   * Maximum number of threads in the managed pool.
   * @see #maxThreads
   */
  public int getMaxThreads() { return getInt(maxThreads); }
  
  /**
   * Set the {@code maxThreads} property.
   * Maximum number of threads in the managed pool.
   * @see #maxThreads
   */
  public void setMaxThreads(int v) { setInt(maxThreads, v, null); }

//////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  /**
   * Registers this abstract class's type so subclasses inherit the maxThreads slot.
   */
  public static final Type TYPE = Sys.loadType(BThreadPoolWorker.class);

  /**
   * The default leaves maxThreads at its declared default of 4; the facets set a minimum of 1.
   */
  public BThreadPoolWorker() {}
  public BThreadPoolWorker(int maxThreads)
  {
    setMaxThreads(maxThreads);
  }
  
  ///////////////////////////////////////////////////////////
  // State changes
  ///////////////////////////////////////////////////////////
  
  @Override
  public void started()
    throws Exception
  {
    super.started();
    // Pushes the configured size to the worker once the component is running.
    updateMaxThreads();
  }
  
  @Override
  public void atSteadyState()
    throws Exception
  {
    super.atSteadyState();
    // Applied again at steady state, when the worker may exist if it did not at start.
    updateMaxThreads();
  }
  
  @Override
  public void changed(Property prop, Context cx)
  {
    // Live resizing happens only while running; other changes, and maxThreads changes while
    // stopped, go to the superclass.
    if (isRunning() && prop.equals(maxThreads))
      updateMaxThreads();
    else super.changed(prop, cx);
  }
  
  void updateMaxThreads()
  {
    // The cast requires subclasses to supply a ThreadPoolWorker; a null worker skips the update
    // until a later call.
    ThreadPoolWorker worker = (ThreadPoolWorker)getWorker();
    if (worker != null)
      worker.setMaxThreads(getMaxThreads());
  }

}
