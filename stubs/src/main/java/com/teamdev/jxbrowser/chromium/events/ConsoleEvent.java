/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): a console event.
 */
package com.teamdev.jxbrowser.chromium.events;

/** A script wrote to the console. */
public class ConsoleEvent
{
  /** The event with its message. */
  public ConsoleEvent(String message) { this.message = message; }

  /** The message. */
  public String getMessage() { return message; }

  private final String message;
}
