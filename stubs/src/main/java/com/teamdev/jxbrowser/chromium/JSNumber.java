/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): a JavaScript number.
 */
package com.teamdev.jxbrowser.chromium;

/** A JavaScript number. */
public class JSNumber
  extends JSValue
{
  JSNumber(double value) { super(value); }

  /** The number. */
  public double getValue() { return (Double)value; }

  /** The number cut to an integer. */
  public int getInteger() { return (int)getValue(); }

  @Override
  public String toString()
  {
    double d = getValue();
    return d == Math.rint(d) ? String.valueOf((long)d) : String.valueOf(d);
  }
}
