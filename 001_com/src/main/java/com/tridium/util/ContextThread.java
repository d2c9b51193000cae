package com.tridium.util;

import javax.baja.sys.Context;

/**
 * ContextThread is a thread which carries the Context of the work it
 * does, such as the session of a remote client.
 */
public class ContextThread
  extends Thread
{

  /**
   * Make a thread running the target (or its own run method if the
   * target is null) on behalf of the context.
   */
  public ContextThread(Runnable target, String name, Context context)
  {
    super(target, name);
    // Fixed for the thread's life; getContext returns it unchanged, null included.
    this.context = context;
  }

  /**
   * Get the context this thread works for.
   */
  public Context getContext()
  {
    return context;
  }

  private final Context context;
}
