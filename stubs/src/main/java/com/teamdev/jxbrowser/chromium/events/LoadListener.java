/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the listener of load events.
 */
package com.teamdev.jxbrowser.chromium.events;

/** Follows the loads of a browser's frames, in the order start, provisional, finish or fail. */
public interface LoadListener
{
  /** A load starts. */
  void onStartLoadingFrame(StartLoadingEvent event);

  /** A load is committed: the response came and the browser has its URL. */
  void onProvisionalLoadingFrame(ProvisionalLoadingEvent event);

  /** A load has finished. */
  void onFinishLoadingFrame(FinishLoadingEvent event);

  /** A load has failed. */
  void onFailLoadingFrame(FailLoadingEvent event);
}
