/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the listener of script contexts.
 */
package com.teamdev.jxbrowser.chromium.events;

/** Told when a page's script context is made, before the page's own scripts run. */
public interface ScriptContextListener
{
  /** A script context was made. */
  void onScriptContextCreated(ScriptContextEvent event);
}
