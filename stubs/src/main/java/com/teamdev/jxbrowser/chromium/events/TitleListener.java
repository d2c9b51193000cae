/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): a title listener.
 */
package com.teamdev.jxbrowser.chromium.events;

/** Told when: the title of the page changed. */
public interface TitleListener
{
  /** The title of the page changed. */
  void onTitleChange(TitleEvent event);
}
