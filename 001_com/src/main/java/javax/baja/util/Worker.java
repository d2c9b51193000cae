package javax.baja.util;

import javax.baja.nre.util.TextUtil;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFloat;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;

/**
 * Worker is a generic thread used to process
 * the {@link javax.baja.util.Worker.ITodo ITodo} interface.
 *
 */
public class Worker
{ 

  /**
   * Construct with the specified todo source.
   */
  public Worker(ITodo todo)
  {
    this.todo = todo;
  }

  /**
   * Get the ITodo interface 
   * specified at construction.
   */
  public ITodo getTodo()
  {
    return todo;
  }
  
  /**
   * Get the timeout, in milliseconds.
   * @see #setTimeout
   */
  public int getTimeout()
  {
    return timeout;
  }
  
  /**
   * Set the timeout, in milliseconds.
   * The timeout is passed to
   * {@link javax.baja.util.Worker.ITodo#todo ITodo.todo}
   * as the maximum amount of time to block.
   * The default value is zero.
   * @see #getTimeout
   * @see javax.baja.util.Worker.ITodo#todo
   */
  public void setTimeout(int milliseconds)
  {
    timeout = milliseconds;
  }
                                                                          
  
////////////////////////////////////////////////////////////////
// Control
////////////////////////////////////////////////////////////////
  
  /**
   * To string is a status.
   */
  public String toString()
  { 
    return TextUtil.getClassName(getClass()) + " [" + (isAlive ? "Running" : "Stopped") + "]";  
  }
  
  /**
   * Is the worker processing its todo.
   */
  public boolean isRunning()
  {
    return thread != null && isAlive;
  }
  
  /**
   * Start the worker with the specified thread name in the 
   * current thread's thread group.  This is a convenience
   * for {@link #start(ThreadGroup, String) start(ThreadGroup,String)}.
   */
  public final void start(String name)
  {
    ThreadGroup group = Thread.currentThread().getThreadGroup();
    this.start(group, name);  
  }
  
  /**
   * Start the worker with the specified group and thread name.
   * If the worker is already started, then this call is ignored.
   */
  public void start(ThreadGroup group, String name)
  {
    // A second start while the flag is set is a no-op, so only one processor thread runs per
    // worker at a time.
    if (isAlive) return;
    isAlive = true;
    startTime = Clock.millis();
    startTicks = Clock.ticks();
    // Counters restart with each start, so spy statistics cover only the current run;
    // processingTicks is not reset here and keeps accumulating across restarts.
    numProcessed = 0;
    thread = new Thread(group, new Processor(), name);  
    // Daemon so a running worker never keeps the VM alive on its own.
    thread.setDaemon(true);
    thread.start();  
  }
  
  /**
   * Stop the worker.
   * A stopped worker can be restarted with {@link #start}.
   */
  public void stop()
  {
    isAlive = false;
    if (thread != null) thread.interrupt();
  }
  
  /**
   * Process the object returned from 
   * {@link javax.baja.util.Worker.ITodo#todo}.
   * This method is called on the thread managed by this Worker.
   * Subclasses may override this to process the actual runnable.
   * The default implementation just calls run() on the runnable. 
   */
  protected void process(Runnable todo) throws Exception
  {
    if (todo != null) todo.run();
  }

////////////////////////////////////////////////////////////////
// Debug Spy
////////////////////////////////////////////////////////////////
    
  /**
   * Spy the worker with a "Worker" section.
   */
  public void spy(SpyWriter out) throws Exception
  {  
    out.startProps("Worker");    
    spyImpl(out);    
    out.endProps();  
  }
       
  void spyImpl(SpyWriter out)
  {
    out.prop("isAlive", ""+isAlive); 
    if (isAlive)
    {
      spy(out, startTime, startTicks, processingTicks, numProcessed);
    }

    out.prop("todo", todo.getClass().getName());
    if (todo instanceof Queue)
    {
      Queue q2 = (Queue)todo;
      out.prop("queue.size", ""+q2.size()); 
      out.prop("queue.maxSize", ""+q2.maxSize());
    }    
    
    if (todo instanceof CoalesceQueue)
    {
      CoalesceQueue q2 = (CoalesceQueue)todo;
      out.prop("queue.hashTable", ""+q2.table.length); 
      out.prop("queue.hashSize", ""+q2.hashSize);
      out.prop("queue.threshold", ""+q2.threshold);
    }
  }
    
  static void spy(SpyWriter out, long startTime, long startTicks, long processingTicks, int numProcessed)
  {
    long upTicks = Clock.ticks() - startTicks;
    
    // Share of up time spent inside process, e.g. 250 processing ticks over 1000 up ticks gives
    // 25%.
    float utilization = (float)processingTicks / (float)upTicks * 100f;
    // With numProcessed of zero this float division yields NaN or infinity rather than throwing.
    float average = (float)processingTicks / (float)numProcessed;
    
    out.prop("startTime",    BAbsTime.make(startTime));
    out.prop("upTime",       BRelTime.toString(upTicks));
    out.prop("processing",   BRelTime.toString(processingTicks));
    out.prop("numProcessed", numProcessed+"");
    out.prop("average",      BFloat.toString(average, null) + "ms/work");
    out.prop("utilization",  ((int)utilization) + "%");    
  }
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  ITodo todo;
  volatile Thread thread;
  volatile boolean isAlive;
  int timeout;  
  int numProcessed;
  long startTime;
  long startTicks;
  long processingTicks;
  
////////////////////////////////////////////////////////////////
// Processor
////////////////////////////////////////////////////////////////
    
  /**
   * ITodo supplies the work processed by a Worker.
   */
  public interface ITodo
  {
    /**
     * Return a runnable instance to process or null.
     * @param timeout maximum time to block in milliseconds. 
     * @return null to allow the caller to idle, or
     *  a runnable to immediately process.
     */
    public Runnable todo(int timeout)
      throws InterruptedException;
  }
                    
  /**
   * Loops on the worker thread, fetching and processing
   * work until the worker is stopped.
   */
  class Processor
    implements Runnable
  { 
    public void run()
    {  
      // Only the thread most recently started keeps looping.
      Thread self = Thread.currentThread();
      while (isAlive && thread == self)
      {
        try
        { 
          Runnable todo = Worker.this.todo.todo(timeout);
          long t = Clock.ticks();
          // Time spent in process is summed into processingTicks for the utilization and average
          // figures.
          process(todo);
          long dt = Clock.ticks() - t;
          processingTicks += dt;
          numProcessed++;
        }
        catch(InterruptedException ignore) 
        {
        }
        
        catch(Throwable e)
        { e.printStackTrace(); }
      }
    }
  } // Processor
 
}
