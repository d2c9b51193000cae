/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): a title event.
 */
package com.teamdev.jxbrowser.chromium.events;

/** The title of the page changed. */
public class TitleEvent
{
  /** The event with its title. */
  public TitleEvent(String title) { this.title = title; }

  /** The title. */
  public String getTitle() { return title; }

  private final String title;
}
