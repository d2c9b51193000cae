/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): a status event.
 */
package com.teamdev.jxbrowser.chromium.events;

/** The status text changed. */
public class StatusEvent
{
  /** The event with its text. */
  public StatusEvent(String text) { this.text = text; }

  /** The text. */
  public String getText() { return text; }

  private final String text;
}
