/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the adapter of script context listeners.
 */
package com.teamdev.jxbrowser.chromium.events;

/** A script context listener that ignores what it does not override. */
public abstract class ScriptContextAdapter
  implements ScriptContextListener
{
  @Override
  public void onScriptContextCreated(ScriptContextEvent event) {}
}
