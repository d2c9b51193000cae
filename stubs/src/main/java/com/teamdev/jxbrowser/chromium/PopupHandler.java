/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the handler of popups.
 */
package com.teamdev.jxbrowser.chromium;

/** Answers where a popup that a page opens goes. */
public interface PopupHandler
{
  /** The container that takes the popup's browser, null to refuse it. */
  PopupContainer handlePopup(PopupParams params);
}
