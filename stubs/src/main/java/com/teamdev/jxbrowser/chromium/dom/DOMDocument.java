/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): a page's DOM document.
 */
package com.teamdev.jxbrowser.chromium.dom;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The document of a page, parsed from its HTML leniently: tags open and close elements, void
 * elements and self-closed tags have no children, an end tag closes up to its element, and
 * script and style hold their text as it is.
 */
public class DOMDocument
  extends DOMNode
{
  private DOMDocument()
  {
    super(DOMNodeType.DocumentNode, "#document", null);
  }

  /** The root element (HTML), made when the page has none. */
  public DOMElement getDocumentElement()
  {
    for (DOMNode n : children) { if (n instanceof DOMElement) { return (DOMElement)n; } }
    return null;
  }

  /** The elements of the given tag name, in document order. */
  public List<DOMElement> findElements(String tag)
  {
    List<DOMElement> list = new ArrayList<>();
    collect(this, tag.toUpperCase(), list);
    return list;
  }

  /** The page's title: the text of its first title element. */
  public String getTitle()
  {
    List<DOMElement> t = findElements("title");
    return t.isEmpty() ? "" : t.get(0).getTextContent().trim();
  }

  /** Parses an HTML page. */
  public static DOMDocument parse(String html)
  {
    DOMDocument doc = new DOMDocument();
    // Only this root is made; Chromium always adds HEAD and BODY, which findElements finds.
    DOMElement root = new DOMElement("html");
    doc.add(root);
    DOMNode cur = root;
    Matcher m = TOKEN.matcher(html);
    int at = 0;
    while (m.find(at))
    {
      if (m.start() > at) { cur.add(new DOMNode(DOMNodeType.TextNode, "#text", unescape(html.substring(at, m.start())))); }
      at = m.end();
      if (m.group(1) != null)
      {
        cur.add(new DOMNode(DOMNodeType.CommentNode, "#comment", m.group(1)));
      }
      else if (m.group(2) != null)
      {
        // an end tag closes up to the open element of its name, if there is one
        String tag = m.group(2).toUpperCase();
        for (DOMNode n = cur; n != null && n != root; n = n.parent)
        {
          if (n.getNodeName().equals(tag)) { cur = n.parent; break; }
        }
      }
      else if (m.group(3) != null)
      {
        String tag = m.group(3).toLowerCase();
        // Attributes of the html tag and doctypes are dropped here; Chromium keeps them.
        if (tag.equals("html") || tag.equals("!doctype")) { continue; }
        DOMElement e = new DOMElement(tag);
        Matcher a = ATTR.matcher(m.group(4));
        while (a.find())
        {
          String v = a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4);
          e.attributes.put(a.group(1).toLowerCase(), v == null ? "" : unescape(v));
        }
        cur.add(e);
        if (tag.equals("script") || tag.equals("style"))
        {
          int end = html.toLowerCase().indexOf("</" + tag, at);
          if (end < 0) { end = html.length(); }
          e.add(new DOMNode(DOMNodeType.TextNode, "#text", html.substring(at, end)));
          at = end;
        }
        else if (!VOID.contains(tag) && !m.group(4).endsWith("/"))
        {
          cur = e;
        }
      }
    }
    if (at < html.length()) { cur.add(new DOMNode(DOMNodeType.TextNode, "#text", unescape(html.substring(at)))); }
    return doc;
  }

  private static void collect(DOMNode n, String tag, List<DOMElement> list)
  {
    for (DOMNode c : n.children)
    {
      if (c instanceof DOMElement && c.getNodeName().equals(tag)) { list.add((DOMElement)c); }
      collect(c, tag, list);
    }
  }

  private static String unescape(String s)
  {
    // Only these five entities are decoded; Chromium decodes all named and numeric ones.
    return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
      .replace("&#39;", "'").replace("&amp;", "&");
  }

  private static final Pattern TOKEN = Pattern.compile(
    "<!--(.*?)-->|</([A-Za-z][A-Za-z0-9]*)[^>]*>|<([A-Za-z!][A-Za-z0-9]*)((?:\"[^\"]*\"|'[^']*'|[^>\"'])*)>",
    Pattern.DOTALL);
  private static final Pattern ATTR = Pattern.compile(
    "([^\\s=/>]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+)))?");
  private static final Set<String> VOID = Set.of(
    "area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "param", "source", "track", "wbr");
}
