/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the base of the load events.
 */
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;

/** A step of a frame's load. */
public class LoadEvent
{
  /** An event of the given browser's frame load of the URL. */
  public LoadEvent(Browser browser, boolean mainFrame, String url)
  {
    // The url argument is dropped in this stub; JxBrowser's load events keep it.
    this.browser = browser;
    this.mainFrame = mainFrame;
  }

  /** The browser. */
  public Browser getBrowser() { return browser; }

  /** Whether the main frame loads. */
  public boolean isMainFrame() { return mainFrame; }

  private final Browser browser;
  private final boolean mainFrame;
}
