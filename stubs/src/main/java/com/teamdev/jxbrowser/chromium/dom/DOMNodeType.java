/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the type of a DOM node.
 */
package com.teamdev.jxbrowser.chromium.dom;

/** The type of a DOM node. */
public enum DOMNodeType
{
  ElementNode,
  TextNode,
  CommentNode,
  DocumentNode
}
