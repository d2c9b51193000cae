/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the handler of downloads.
 */
package com.teamdev.jxbrowser.chromium;

/** Decides whether and where a download is saved. */
public interface DownloadHandler
{
  /** Answers true to save the download to its destination file, which it may change. */
  boolean allowDownload(DownloadItem item);
}
