/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the adapter of load listeners.
 */
package com.teamdev.jxbrowser.chromium.events;

/** A load listener that ignores every event it does not override. */
public abstract class LoadAdapter
  implements LoadListener
{
  @Override
  public void onStartLoadingFrame(StartLoadingEvent event) {}

  @Override
  public void onProvisionalLoadingFrame(ProvisionalLoadingEvent event) {}

  @Override
  public void onFinishLoadingFrame(FinishLoadingEvent event) {}

  @Override
  public void onFailLoadingFrame(FailLoadingEvent event) {}
}
