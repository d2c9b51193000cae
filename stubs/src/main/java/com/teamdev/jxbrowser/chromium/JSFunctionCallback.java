/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): a Java function that JavaScript calls.
 */
package com.teamdev.jxbrowser.chromium;

/** A Java function set on a JavaScript object, called with the arguments of the call. */
public interface JSFunctionCallback
{
  /**
   * Called from JavaScript; the arguments arrive as String, Double, Boolean, JSObject or null.
   */
  Object invoke(Object... args);
}
