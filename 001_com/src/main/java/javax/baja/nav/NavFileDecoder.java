package javax.baja.nav;

import java.io.InputStream;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * NavFileDecoder reads a nav file: an XML document whose root holds
 * nested "node" elements, each with the attributes "name", "ord" and
 * the optional "displayName" and "icon" (an ord list).
 */
public final class NavFileDecoder
{
  private NavFileDecoder()
  {
  }

////////////////////////////////////////////////////////////////
// Load
////////////////////////////////////////////////////////////////

  /**
   * Read the nav file of the ord into a nav file space.
   */
  public static BNavFileSpace load(BOrd ord)
    throws Exception
  {
    BObject obj = ord.get();
    if (!(obj instanceof BIFile))
      throw new IllegalArgumentException("Not a file: " + ord);
    XElem doc;
    // The stream is closed once parsing ends, before any node is built.
    try (InputStream in = ((BIFile)obj).getInputStream())
    {
      doc = XParser.make(in).parse();
    }
    XElem[] nodes = doc.elems("node");
    // Exactly one top-level "node" element is allowed; none or several throw
    // IllegalArgumentException.
    if (nodes.length != 1)
      throw new IllegalArgumentException("Nav file needs one root node: " + ord);
    return new BNavFileSpace(decode(nodes[0]));
  }

  private static BNavFileNode decode(XElem elem)
  {
    // "icon" and "displayName" are optional and stay null when absent, so the node falls back to
    // its defaults.
    String icon = elem.get("icon", null);
    BNavFileNode node = new BNavFileNode(
      elem.get("name"),
      elem.get("displayName", null),
      (icon == null) ? null : BIcon.make(icon),
      BOrd.make(elem.get("ord")));
    XElem[] kids = elem.elems("node");
    // Children are added in document order, nested to any depth.
    for (int i = 0; i < kids.length; ++i)
      node.addNavChild(decode(kids[i]));
    return node;
  }
}
