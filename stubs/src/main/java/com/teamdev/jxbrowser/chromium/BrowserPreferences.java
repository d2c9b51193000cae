/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the process-wide preferences of the engine.
 */
package com.teamdev.jxbrowser.chromium;

import java.io.File;

/** The chromium folder and the switches, set before the first browser is made. */
public final class BrowserPreferences
{
  private BrowserPreferences() {}

  /** Sets the folder where the engine keeps its data. */
  public static void setChromiumDir(String dir)
  {
    chromiumDir = dir;
  }

  /** The folder where the engine keeps its data; by default under the temporary folder. */
  public static String getChromiumDir()
  {
    return chromiumDir;
  }

  /** Sets the engine's command-line switches, which the stand-in has no engine to hand to. */
  public static void setChromiumSwitches(String... switches)
  {
  }

  private static String chromiumDir = new File(System.getProperty("java.io.tmpdir"), "jxbrowser").getPath();
}
