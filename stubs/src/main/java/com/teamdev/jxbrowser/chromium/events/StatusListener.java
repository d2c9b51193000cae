/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): a status listener.
 */
package com.teamdev.jxbrowser.chromium.events;

/** Told when: the status text changed. */
public interface StatusListener
{
  /** The status text changed. */
  void onStatusChange(StatusEvent event);
}
