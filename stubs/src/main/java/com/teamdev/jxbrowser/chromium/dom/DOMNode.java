/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): a node of a page's DOM.
 */
package com.teamdev.jxbrowser.chromium.dom;

import java.util.ArrayList;
import java.util.List;

/** A node of a page: an element, a text, a comment or the document. */
public class DOMNode
{
  DOMNode(DOMNodeType type, String name, String text)
  {
    this.type = type;
    this.name = name;
    this.text = text;
  }

  /** The type of the node. */
  public DOMNodeType getNodeType() { return type; }

  /** The tag name of an element (upper case), #text, #comment or #document. */
  public String getNodeName() { return name; }

  /** The child nodes. */
  public List<DOMNode> getChildren() { return new ArrayList<>(children); }

  /** The text of the node and of all its descendants. */
  public String getTextContent()
  {
    // A comment node gives "" even itself; the DOM gives its data.
    if (text != null) { return type == DOMNodeType.CommentNode ? "" : text; }
    StringBuilder s = new StringBuilder();
    for (DOMNode c : children) { s.append(c.getTextContent()); }
    return s.toString();
  }

  void add(DOMNode n)
  {
    children.add(n);
    n.parent = this;
  }

  final DOMNodeType type;
  final String name;
  final String text;
  final List<DOMNode> children = new ArrayList<>();
  DOMNode parent;
}
