package javax.baja.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ThreadPoolWorker is a Worker which runs its todos on a pool of at
 * most maxThreads threads: its own thread takes the next todo and
 * waits only while all pool threads are busy.
 */
public class ThreadPoolWorker
  extends Worker
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Construct with the todo source; the pool has one thread until
   * setMaxThreads is called.
   */
  public ThreadPoolWorker(ITodo todo)
  {
    super(todo);
  }

////////////////////////////////////////////////////////////////
// Pool
////////////////////////////////////////////////////////////////

  /**
   * Set the maximum number of threads running todos at once.
   */
  public void setMaxThreads(int max)
  {
    if (max < 1) throw new IllegalArgumentException("maxThreads < 1: " + max);
    synchronized (lock)
    {
      maxThreads = max;
      // This wakes threads blocked in process so a raised limit takes effect at once.
      lock.notifyAll();
    }
  }

  /**
   * Hand the todo to a pool thread, waiting while maxThreads
   * todos are running.
   */
  @Override
  protected void process(Runnable todo)
    throws Exception
  {
    if (todo == null) return;
    ExecutorService pool;
    synchronized (lock)
    {
      while (active >= maxThreads) lock.wait();
      active++;
      if (executor == null) executor = Executors.newCachedThreadPool(threads);
      // The executor is read under the lock because stop may clear it at any time.
      pool = executor;
    }
    try
    {
      pool.execute(() ->
      {
        try
        {
          todo.run();
        }
        finally
        {
          done();
        }
      });
    }
    catch (RuntimeException e)
    {
      // If execute rejects the task, for example after shutdown, it never runs, so the slot is
      // released here.
      done();
      throw e;
    }
  }

  /**
   * Stop the worker and let the pool threads end after their
   * current todo.
   */
  @Override
  public void stop()
  {
    super.stop();
    synchronized (lock)
    {
      if (executor != null) executor.shutdown();
      executor = null;
    }
  }

  private void done()
  {
    synchronized (lock)
    {
      active--;
      lock.notifyAll();
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final AtomicInteger threadCount = new AtomicInteger();

  private final Object lock = new Object();
  private final ThreadFactory threads = r ->
  {
    Thread t = new Thread(r, "ThreadPoolWorker-" + threadCount.incrementAndGet());
    // Daemon threads do not keep the JVM alive.
    t.setDaemon(true);
    return t;
  };
  private ExecutorService executor;
  private int maxThreads = 1;
  private int active;
}
