/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): a download listener.
 */
package com.teamdev.jxbrowser.chromium.events;

/** Follows a download. */
public interface DownloadListener
{
  /** The download went on, finished or was cancelled. */
  void onDownloadUpdated(DownloadEvent event);
}
