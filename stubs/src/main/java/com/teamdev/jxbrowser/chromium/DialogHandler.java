/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the handler of a page's dialogs.
 */
package com.teamdev.jxbrowser.chromium;

/** Shows the dialogs that a page's scripts open. */
public interface DialogHandler
{
  /** Shows the message of a script's alert. */
  void onAlert(String message);
}
