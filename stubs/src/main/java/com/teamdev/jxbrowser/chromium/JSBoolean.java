/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): a JavaScript boolean.
 */
package com.teamdev.jxbrowser.chromium;

/** A JavaScript boolean. */
public class JSBoolean
  extends JSValue
{
  JSBoolean(boolean value) { super(value); }

  /** The boolean. */
  public boolean getBooleanValue() { return (Boolean)value; }
}
