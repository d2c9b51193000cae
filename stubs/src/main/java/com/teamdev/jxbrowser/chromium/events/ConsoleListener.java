/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): a console listener.
 */
package com.teamdev.jxbrowser.chromium.events;

/** Told when: a script wrote to the console. */
public interface ConsoleListener
{
  /** A script wrote to the console. */
  void onMessage(ConsoleEvent event);
}
