package com.tridium.json;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSONObject is a JSON object: string keys, in the order they were
 * first put, mapped to values. A value is a String, a Boolean, a
 * Number, a JSONObject, a JSONArray or {@link #NULL}; toString()
 * writes the object as JSON text.
 */
public class JSONObject
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Create an empty object.
   */
  public JSONObject()
  {
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Return the number of keys.
   */
  public int length()
  {
    return map.size();
  }

  /**
   * Return the keys, in the order they were first put.
   */
  public Iterator<String> keys()
  {
    return map.keySet().iterator();
  }

  /**
   * Return the value of a key.
   *
   * @throws IllegalArgumentException if there is no such key
   */
  public Object get(String key)
  {
    Object v = map.get(key);
    // A stored value is never null, because put() stores NULL instead. So a null here can only
    // mean the key is missing.
    if (v == null) throw new IllegalArgumentException("JSONObject[" + quote(key) + "] not found");
    return v;
  }

  /**
   * Put a value under a key, replacing any earlier value; a null
   * value is stored as {@link #NULL}.
   *
   * @return this object
   * @throws IllegalArgumentException if the value is a number that is
   *   infinite or not a number
   */
  public JSONObject put(String key, Object value)
  {
    // LinkedHashMap would take a null key, but quote() could not write it later.
    if (key == null) throw new NullPointerException("key");
    // Replacing the value of an existing key keeps the key's first position in the key order.
    map.put(key, check(value));
    return this;
  }

////////////////////////////////////////////////////////////////
// Text
////////////////////////////////////////////////////////////////

  /**
   * Return the object as compact JSON text.
   */
  public String toString()
  {
    return toText(this);
  }

  void write(StringBuilder s)
  {
    s.append('{');
    boolean first = true;
    for (Map.Entry<String, Object> e : map.entrySet())
    {
      if (!first) s.append(',');
      first = false;
      s.append(quote(e.getKey())).append(':');
      writeValue(s, e.getValue());
    }
    s.append('}');
  }

  /**
   * Check a value that is about to be stored; null becomes NULL.
   */
  static Object check(Object value)
  {
    if (value == null) return NULL;
    // Only Double and Float are checked. For example, put("x", 0.0/0) throws, but a BigDecimal is
    // stored as it is.
    if ((value instanceof Double && !Double.isFinite((Double)value))
      || (value instanceof Float && !Float.isFinite((Float)value)))
      throw new IllegalArgumentException("JSON does not allow non-finite numbers");
    return value;
  }

  /**
   * Return a value as compact JSON text (see writeValue).
   */
  static String toText(Object v)
  {
    StringBuilder s = new StringBuilder();
    writeValue(s, v);
    return s.toString();
  }

  /**
   * Append a value as JSON text. Numbers are written in their
   * shortest Java form, with a zero fraction dropped ("3", not
   * "3.0"); values of other types are written as the string of
   * their toString().
   */
  static void writeValue(StringBuilder s, Object v)
  {
    if (v == NULL) s.append("null");
    else if (v instanceof JSONObject) ((JSONObject)v).write(s);
    else if (v instanceof JSONArray) ((JSONArray)v).write(s);
    else if (v instanceof Boolean) s.append(v);
    else if (v instanceof Double || v instanceof Float)
    {
      String n = v.toString();
      // For example, 3.0 writes "3" and -0.0 writes "-0". A value like 1.0E10 does not end in ".0"
      // and is written unchanged.
      if (n.endsWith(".0")) n = n.substring(0, n.length() - 2);
      s.append(n);
    }
    else if (v instanceof Number) s.append(v);
    else s.append(quote(v.toString()));
  }

  /**
   * Return a string as a quoted JSON string. Besides the quote, the
   * backslash and control characters, "&lt;/" is written "&lt;\/" and
   * the line and paragraph separators escaped, so the text can sit
   * inside an HTML script.
   */
  static String quote(String str)
  {
    StringBuilder s = new StringBuilder(str.length() + 2);
    s.append('"');
    // The previous character decides how '/' is written: "</script>" becomes "<\/script>", while a
    // lone "/" is left as it is.
    char prev = 0;
    for (int i = 0; i < str.length(); i++)
    {
      char c = str.charAt(i);
      switch (c)
      {
        case '"':  s.append("\\\""); break;
        case '\\': s.append("\\\\"); break;
        case '\b': s.append("\\b"); break;
        case '\f': s.append("\\f"); break;
        case '\n': s.append("\\n"); break;
        case '\r': s.append("\\r"); break;
        case '\t': s.append("\\t"); break;
        case '/':  s.append(prev == '<' ? "\\/" : "/"); break;
        default:
          if (c < 0x20 || c == '\u2028' || c == '\u2029')
            s.append(String.format("\\u%04x", (int)c));
          else
            s.append(c);
      }
      prev = c;
    }
    return s.append('"').toString();
  }

////////////////////////////////////////////////////////////////
// Null
////////////////////////////////////////////////////////////////

  /**
   * The JSON null value. It equals null and itself, and its string
   * form is "null".
   */
  public static final Object NULL = new Object()
  {
    @Override
    public boolean equals(Object o)
    {
      // Equal to null and to itself, with hashCode 0 to match.
      return o == null || o == this;
    }

    @Override
    public int hashCode()
    {
      return 0;
    }

    @Override
    public String toString()
    {
      return "null";
    }
  };

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final LinkedHashMap<String, Object> map = new LinkedHashMap<>();
}
