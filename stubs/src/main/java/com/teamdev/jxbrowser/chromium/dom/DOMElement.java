/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): an element of a page's DOM.
 */
package com.teamdev.jxbrowser.chromium.dom;

import java.util.LinkedHashMap;
import java.util.Map;

/** An element of a page, with its attributes. */
public class DOMElement
  extends DOMNode
{
  DOMElement(String tag)
  {
    super(DOMNodeType.ElementNode, tag.toUpperCase(), null);
  }

  /** The value of an attribute, an empty string when it has none. */
  public String getAttribute(String name)
  {
    String v = attributes.get(name.toLowerCase());
    return v == null ? "" : v;
  }

  /** Whether it has the attribute. */
  public boolean hasAttribute(String name)
  {
    return attributes.containsKey(name.toLowerCase());
  }

  final Map<String, String> attributes = new LinkedHashMap<>();
}
