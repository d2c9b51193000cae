/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): a load event.
 */
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;

/** A frame's load starts. */
public class StartLoadingEvent
  extends LoadEvent
{
  /** The event of a load; a same-document one changes only the URL of the page. */
  public StartLoadingEvent(Browser browser, boolean mainFrame, boolean sameDocument, String url)
  {
    super(browser, mainFrame, url);
    this.sameDocument = sameDocument;
  }

  /** Whether the page stays and only its URL changes (hash, pushState). */
  public boolean isSameDocument() { return sameDocument; }

  private final boolean sameDocument;
}
