/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the kind of browser view.
 */
package com.teamdev.jxbrowser.chromium;

/** How a browser draws: in its own native window or into a Swing image. */
public enum BrowserType
{
  HEAVYWEIGHT,
  LIGHTWEIGHT
}
