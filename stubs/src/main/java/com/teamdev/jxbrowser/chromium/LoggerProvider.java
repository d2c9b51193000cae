/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the engine's logging.
 */
package com.teamdev.jxbrowser.chromium;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The engine's logger. */
public final class LoggerProvider
{
  private LoggerProvider() {}

  /** Sets the level of the engine's logger. */
  public static void setLevel(Level level)
  {
    LOG.setLevel(level);
  }

  /** The engine's logger. */
  public static Logger getBrowserLogger()
  {
    return LOG;
  }

  private static final Logger LOG = Logger.getLogger("com.teamdev.jxbrowser");
}
