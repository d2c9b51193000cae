/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): a download.
 */
package com.teamdev.jxbrowser.chromium;

import com.teamdev.jxbrowser.chromium.events.DownloadEvent;
import com.teamdev.jxbrowser.chromium.events.DownloadListener;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A download: its URL, its destination file and how far it has come. */
public class DownloadItem
{
  DownloadItem(String url, File destination, long totalBytes)
  {
    this.url = url;
    this.destination = destination;
    this.totalBytes = totalBytes;
  }

  /** The URL. */
  public String getURL() { return url; }

  /** Where it is saved: the suggested file until the handler sets another. */
  public File getDestinationFile() { return destination; }

  /** Sets where it is saved. */
  public void setDestinationFile(File file) { destination = file; }

  /** The size, -1 when the server did not say. */
  public long getTotalBytes() { return totalBytes; }

  /** The bytes received so far. */
  public long getReceivedBytes() { return receivedBytes; }

  /** How far it has come, 0 to 100; -1 when the size is not known. */
  public int getPercentComplete()
  {
    return totalBytes <= 0 ? (completed ? 100 : -1) : (int)(receivedBytes * 100 / totalBytes);
  }

  /** Whether it has finished. */
  public boolean isCompleted() { return completed; }

  /** Whether it was cancelled. */
  public boolean isCanceled() { return canceled; }

  /** Cancels it; the partial file is deleted. */
  public void cancel() { canceled = true; }

  /** Adds a listener told of each step, the end and a cancel. */
  public void addDownloadListener(DownloadListener l) { listeners.add(l); }

  void update(long received, boolean done)
  {
    receivedBytes = received;
    completed = done;
    for (DownloadListener l : listeners) { l.onDownloadUpdated(new DownloadEvent(this)); }
  }

  private final String url;
  private final long totalBytes;
  private final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
  private volatile File destination;
  private volatile long receivedBytes;
  private volatile boolean completed;
  /**
   * Only cancel() sets this, and nothing else happens here: nothing is stopped or deleted and no
   * listener is told, unlike JxBrowser, which cancels the download.
   */
  private volatile boolean canceled;
}
