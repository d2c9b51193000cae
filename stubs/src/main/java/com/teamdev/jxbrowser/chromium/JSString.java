/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): a JavaScript string.
 */
package com.teamdev.jxbrowser.chromium;

/** A JavaScript string. */
public class JSString
  extends JSValue
{
  JSString(String value) { super(value); }

  /** The string. */
  public String getStringValue() { return (String)value; }
}
