package com.tridium.nre.bootstrap;

import com.tridium.sys.Nre;

/**
 * Bootstrap is the program's start: it records the boot time and hands
 * the command line to the runtime launcher.
 */
public class Bootstrap
{
  /**
   * Records the boot time, then boots the runtime with the given arguments.
   */
  public static void main(String[] args)
  {
    // The field was already set when the class loaded. It is set again here so it records when
    // main ran, just before booting.
    bootTime = System.currentTimeMillis();
    Nre.bootstrap(args);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /** Milliseconds since the epoch at which the program started. */
  public static long bootTime = System.currentTimeMillis();
}
