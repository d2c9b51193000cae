/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): a JavaScript object.
 */
package com.teamdev.jxbrowser.chromium;

import java.util.LinkedHashMap;
import java.util.Map;

/** A JavaScript object: named properties. */
public class JSObject
  extends JSValue
{
  JSObject()
  {
    super(null);
  }

  /** The value of a property, undefined when it has none. */
  public JSValue getProperty(String name)
  {
    synchronized (properties)
    {
      JSValue v = properties.get(name);
      return v == null ? UNDEFINED : v;
    }
  }

  /**
   * Sets a property to a Java value: strings, numbers and booleans become their JavaScript
   * values, a JSFunctionCallback a function that calls it.
   */
  public boolean setProperty(String name, Object value)
  {
    synchronized (properties) { properties.put(name, of(value)); }
    return true;
  }

  /** Removes a property. */
  public boolean removeProperty(String name)
  {
    synchronized (properties) { return properties.remove(name) != null; }
  }

  @Override
  Object toJava()
  {
    return this;
  }

  @Override
  public String toString()
  {
    return "[object Object]";
  }

  private final Map<String, JSValue> properties = new LinkedHashMap<>();
}
