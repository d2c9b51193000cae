package com.tridium.json;

import java.util.ArrayList;

/**
 * JSONArray is a JSON array: an ordered list of values, each a
 * String, a Boolean, a Number, a JSONObject, a JSONArray or
 * {@link JSONObject#NULL}; toString() writes the array as JSON text.
 */
public class JSONArray
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Create an empty array.
   */
  public JSONArray()
  {
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Return the number of values.
   */
  public int length()
  {
    return list.size();
  }

  /**
   * Return the value at an index.
   *
   * @throws IndexOutOfBoundsException if the index is not below
   *   length()
   */
  public Object get(int index)
  {
    return list.get(index);
  }

  /**
   * Append a value; a null value is stored as JSONObject.NULL.
   *
   * @return this array
   * @throws IllegalArgumentException if the value is a number that is
   *   infinite or not a number
   */
  public JSONArray put(Object value)
  {
    // check() turns null into NULL and rejects NaN and infinite Double or Float values when they
    // are put. Other Number types are not checked.
    list.add(JSONObject.check(value));
    return this;
  }

////////////////////////////////////////////////////////////////
// Text
////////////////////////////////////////////////////////////////

  /**
   * Return the array as compact JSON text.
   */
  public String toString()
  {
    return JSONObject.toText(this);
  }

  /**
   * Values are appended into the caller's builder, so nested arrays and objects share one buffer.
   */
  void write(StringBuilder s)
  {
    s.append('[');
    for (int i = 0; i < list.size(); i++)
    {
      // A comma goes before every value but the first, so an empty array writes "[]".
      if (i > 0) s.append(',');
      JSONObject.writeValue(s, list.get(i));
    }
    s.append(']');
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final ArrayList<Object> list = new ArrayList<>();
}
