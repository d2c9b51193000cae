/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the handler of loads.
 */
package com.teamdev.jxbrowser.chromium;

/** Decides whether a load may start. */
public interface LoadHandler
{
  /** Answers true to cancel the load. */
  boolean onLoad(LoadParams params);
}
