/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the parameters of a browser context.
 */
package com.teamdev.jxbrowser.chromium;

/** The data folder of a browser context. */
public class BrowserContextParams
{
  /** The parameters of a context that keeps its data in the given folder. */
  public BrowserContextParams(String dataDir)
  {
    this.dataDir = dataDir;
  }

  /** The data folder. */
  public String getStorageDirectory()
  {
    return dataDir;
  }

  private final String dataDir;
}
