/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): a container of popups.
 */
package com.teamdev.jxbrowser.chromium;

import java.awt.Rectangle;

/** Takes the browser of a popup. */
public interface PopupContainer
{
  /** Shows the popup's browser, which loads the popup's URL, in the given bounds. */
  void insertBrowser(Browser browser, Rectangle initialBounds);
}
