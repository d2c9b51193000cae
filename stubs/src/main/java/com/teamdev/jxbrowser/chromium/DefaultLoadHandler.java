/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the default handler of loads.
 */
package com.teamdev.jxbrowser.chromium;

/** Lets every load start. */
public class DefaultLoadHandler
  implements LoadHandler
{
  /** Answers false: the load goes on. */
  @Override
  public boolean onLoad(LoadParams params)
  {
    return false;
  }
}
