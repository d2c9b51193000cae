/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): a load event.
 */
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;

/** A frame's load has failed. */
public class FailLoadingEvent
  extends LoadEvent
{
  /** The event of a failed load, with its error. */
  public FailLoadingEvent(Browser browser, boolean mainFrame, String url, NetError error, String description)
  {
    super(browser, mainFrame, url);
    this.error = error;
    this.description = description;
  }

  /** The error. */
  public NetError getErrorCode() { return error; }

  /** The error in words. */
  public String getErrorDescription() { return description; }

  private final NetError error;
  private final String description;
}
