/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the px
 * file decoder of its widget toolkit. It reads the XML of a px file into the widget tree it
 * describes:
 *
 *   <px>
 *     <import><module name="stubs"/></import>
 *     <content>
 *       <Label name="value" layout="10,10,200,20" text="">
 *         <Binding name="binding" ord="station:|slot:/Source/value" widgetProperty="text"/>
 *       </Label>
 *     </content>
 *   </px>
 *
 * An element is a type of an imported module, made with the type's default instance; each
 * attribute but "name" and "layout" (x,y,width,height) sets the property of its name from its
 * string form; child elements are the child components, under their "name".
 */
package javax.baja.ui.px;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * PxDecoder decodes a px document into its widget tree.
 */
public class PxDecoder
{
  /**
   * A decoder of the px file.
   */
  public PxDecoder(BIFile file, Context cx)
    throws Exception
  {
    this(file.getNavOrd(), file.getInputStream(), cx);
  }

  /**
   * A decoder of the px document in the stream, read from the ord.
   */
  public PxDecoder(BOrd ord, InputStream in, Context cx)
  {
    this.ord = ord;
    this.in = in;
    this.cx = cx;
  }

  /**
   * Read the document: the widget of its content.
   */
  public BWidget decodeDocument()
    throws Exception
  {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Element px;
    try (InputStream i = in)
    {
      px = f.newDocumentBuilder().parse(i).getDocumentElement();
    }
    List<String> modules = new ArrayList<>();
    Element content = null;
    for (Element e : elements(px))
    {
      if (e.getTagName().equals("import"))
      {
        for (Element m : elements(e)) modules.add(m.getAttribute("name"));
      }
      else if (e.getTagName().equals("content"))
      {
        content = e;
      }
    }
    List<Element> roots = content == null ? new ArrayList<>() : elements(content);
    if (roots.isEmpty()) throw new IllegalArgumentException("px file has no content: " + ord);
    return (BWidget)decode(roots.get(0), modules);
  }

  private BComponent decode(Element e, List<String> modules)
    throws Exception
  {
    Type type = null;
    for (String m : modules)
    {
      try
      {
        type = Sys.getType(m + ":" + e.getTagName());
        break;
      }
      catch (Exception notInModule)
      {
      }
    }
    if (type == null) throw new IllegalArgumentException("Unknown px type " + e.getTagName() + " in " + ord);
    BComponent c = (BComponent)type.getInstance();
    NamedNodeMap attrs = e.getAttributes();
    for (int i = 0; i < attrs.getLength(); ++i)
    {
      String name = attrs.item(i).getNodeName();
      String value = attrs.item(i).getNodeValue();
      if (name.equals("name")) continue;
      if (name.equals("layout") && c instanceof BWidget)
      {
        String[] n = value.split(",");
        ((BWidget)c).setBounds(Double.parseDouble(n[0]), Double.parseDouble(n[1]), Double.parseDouble(n[2]), Double.parseDouble(n[3]));
        continue;
      }
      Property p = c.getProperty(name);
      if (p == null) throw new IllegalArgumentException("No property " + name + " on " + type + " in " + ord);
      c.set(p, (BValue)((BSimple)c.get(p)).decodeFromString(value), cx);
    }
    for (Element kid : elements(e))
    {
      String name = kid.getAttribute("name");
      c.add(name.isEmpty() ? null : name, decode(kid, modules), cx);
    }
    return c;
  }

  private static List<Element> elements(Element parent)
  {
    List<Element> list = new ArrayList<>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element) list.add((Element)n);
    }
    return list;
  }

  private final BOrd ord;
  private final InputStream in;
  private final Context cx;
}
