/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): a script context event.
 */
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;

/** A page's script context (its window object) was made. */
public class ScriptContextEvent
{
  /** The event of the given browser. */
  public ScriptContextEvent(Browser browser) { this.browser = browser; }

  /** The browser. */
  public Browser getBrowser() { return browser; }

  private final Browser browser;
}
