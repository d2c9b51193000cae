/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): a load event.
 */
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;

/** A frame has loaded: its document and scripts are there. */
public class FinishLoadingEvent
  extends LoadEvent
{
  /** The event of a finished load. */
  public FinishLoadingEvent(Browser browser, boolean mainFrame, String url)
  {
    super(browser, mainFrame, url);
  }
}
