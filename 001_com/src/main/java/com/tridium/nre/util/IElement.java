package com.tridium.nre.util;

/**
 * IElement is a read-only view of one element of a document: its
 * name and its attributes, with typed access to attribute values.
 */
public interface IElement
{

////////////////////////////////////////////////////////////////
// Name
////////////////////////////////////////////////////////////////

  /**
   * Get the name of the element.
   */
  String name();

////////////////////////////////////////////////////////////////
// Attributes by name
////////////////////////////////////////////////////////////////

  /**
   * Get the value of the named attribute, which must be present.
   */
  String get(String key);

  /**
   * Get the value of the named attribute, or def when it is missing.
   */
  String get(String key, String def);

  /**
   * Get the named attribute as an int.
   */
  int geti(String key);

  /**
   * Get the named attribute as an int, or def when it is missing.
   */
  int geti(String key, int def);

  /**
   * Get the named attribute as a double.
   */
  double getd(String key);

  /**
   * Get the named attribute as a double, or def when it is missing.
   */
  double getd(String key, double def);

  /**
   * Get the named attribute as a float.
   */
  float getf(String key);

  /**
   * Get the named attribute as a float, or def when it is missing.
   */
  float getf(String key, float def);

  /**
   * Get the named attribute as a long.
   */
  long getl(String key);

  /**
   * Get the named attribute as a long, or def when it is missing.
   */
  long getl(String key, long def);

////////////////////////////////////////////////////////////////
// Attributes by index
////////////////////////////////////////////////////////////////

  /**
   * Get the number of attributes.
   */
  int attrSize();

  /**
   * Get the name of the attribute at index.
   */
  String attrName(int index);

  /**
   * Get the value of the attribute at index.
   */
  String attrValue(int index);

////////////////////////////////////////////////////////////////
// Copy
////////////////////////////////////////////////////////////////

  /**
   * Return a copy of this element.
   */
  IElement copy();
}
