/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): a JavaScript value.
 */
package com.teamdev.jxbrowser.chromium;

/**
 * A JavaScript value: undefined, null, a string, a number, a boolean or an object.
 */
public class JSValue
{
  JSValue(Object value)
  {
    this.value = value;
  }

  /** The JavaScript value of a Java one: strings, numbers, booleans, callbacks, values. */
  static JSValue of(Object o)
  {
    if (o instanceof JSValue) { return (JSValue)o; }
    if (o instanceof JSFunctionCallback) { return new JSFunction((JSFunctionCallback)o); }
    if (o instanceof String) { return new JSString((String)o); }
    if (o instanceof Number) { return new JSNumber(((Number)o).doubleValue()); }
    if (o instanceof Boolean) { return new JSBoolean((Boolean)o); }
    return o == null ? NULL : UNDEFINED;
  }

  /** The Java value that a callback receives: String, Double, Boolean, JSObject or null. */
  Object toJava()
  {
    return value;
  }

  /** Whether it is undefined. */
  public boolean isUndefined() { return this == UNDEFINED; }

  /** Whether it is null. */
  public boolean isNull() { return this == NULL; }

  /** Whether it is a string. */
  public boolean isString() { return this instanceof JSString; }

  /** Whether it is a number. */
  public boolean isNumber() { return this instanceof JSNumber; }

  /** Whether it is a boolean. */
  public boolean isBoolean() { return this instanceof JSBoolean; }

  /** Whether it is an object (functions are objects). */
  public boolean isObject() { return this instanceof JSObject; }

  /** Whether it is a function. */
  public boolean isFunction() { return this instanceof JSFunction; }

  /** This value as an object. */
  public JSObject asObject() { return (JSObject)this; }

  /** This value as a string. */
  public JSString asString() { return (JSString)this; }

  /** This value as a number. */
  public JSNumber asNumber() { return (JSNumber)this; }

  /** This value as a boolean. */
  public JSBoolean asBoolean() { return (JSBoolean)this; }

  /** The value as JavaScript would print it. */
  @Override
  public String toString()
  {
    return this == UNDEFINED ? "undefined" : String.valueOf(value);
  }

  /** undefined. */
  public static final JSValue UNDEFINED = new JSValue(null);
  /** null. */
  public static final JSValue NULL = new JSValue(null);

  final Object value;
}
