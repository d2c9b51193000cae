/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): a download event.
 */
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.DownloadItem;

/** A download went on, finished or was cancelled. */
public class DownloadEvent
{
  /** The event of the given download. */
  public DownloadEvent(DownloadItem item) { this.item = item; }

  /** The download. */
  public DownloadItem getDownloadItem() { return item; }

  private final DownloadItem item;
}
