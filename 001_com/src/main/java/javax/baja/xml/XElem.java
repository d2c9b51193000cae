package javax.baja.xml;

import java.util.ArrayList;

import com.tridium.nre.util.IElement;

/**
 * XElem is an element of a light XML document model: a qualified
 * name, attributes in document order and content, which is a list
 * of child elements and text runs.
 * <p>
 * An element's name may carry a namespace prefix, as in "p:item":
 * qname() answers the whole name and name() the local part. The
 * xmlns declarations are kept as ordinary attributes.
 * <p>
 * XElem is also the IElement of the tokens an XParser reads.
 */
public class XElem
  extends XContent
  implements IElement
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Create an element with no attributes and no content.
   *
   * @param qname the qualified name, e.g. "license" or "p:item"
   */
  public XElem(String qname)
  {
    // A null or empty name is rejected, so name() and qname() are never empty.
    if (qname == null || qname.isEmpty()) throw new IllegalArgumentException("Element name required");
    this.qname = qname;
    // Only the first colon splits the name: "p:item" gives "item", and "a:b:c" gives "b:c".
    int colon = qname.indexOf(':');
    this.name = colon < 0 ? qname : qname.substring(colon + 1);
  }

////////////////////////////////////////////////////////////////
// Identity
////////////////////////////////////////////////////////////////

  /**
   * Return the local name, without any namespace prefix.
   */
  public String name()
  {
    return name;
  }

  /**
   * Return the qualified name as written, prefix included.
   */
  public String qname()
  {
    return qname;
  }

  /**
   * Return the line of the document where this element's start tag
   * was read, or 0 if the element was built in memory.
   */
  public int line()
  {
    return line;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Return the number of attributes.
   */
  public int attrSize()
  {
    return attrCount;
  }

  /**
   * Return the name of the attribute at the given index.
   */
  public String attrName(int index)
  {
    checkAttrIndex(index);
    // The arrays may be longer than attrCount. Without this check, an index past the last
    // attribute would return an unused null slot.
    return attrNames[index];
  }

  /**
   * Return the value of the attribute at the given index.
   */
  public String attrValue(int index)
  {
    checkAttrIndex(index);
    return attrValues[index];
  }

  /**
   * Return the value of the named attribute, or null if the
   * element has no such attribute.
   */
  public String get(String name)
  {
    // The first match wins. addAttr allows duplicate names, and a later duplicate is never found
    // here.
    int i = indexOf(name);
    return i < 0 ? null : attrValues[i];
  }

  /**
   * Return the value of the named attribute, or def if the element
   * has no such attribute.
   */
  public String get(String name, String def)
  {
    int i = indexOf(name);
    return i < 0 ? def : attrValues[i];
  }

  /**
   * Return the named attribute as a boolean ("true" or "false",
   * in any case), or def if the element has no such attribute.
   *
   * @throws XException if the value is neither true nor false
   */
  public boolean getb(String name, boolean def)
  {
    String s = get(name);
    if (s == null) return def;
    // Any case is accepted, as in "TRUE", but the value is not trimmed, so " true" throws.
    if (s.equalsIgnoreCase("true")) return true;
    if (s.equalsIgnoreCase("false")) return false;
    throw new XException("Invalid boolean attribute " + name + "=\"" + s + '"', this);
  }

  /**
   * Return the named attribute as an int.
   *
   * @throws XException if the attribute is missing or not an int
   */
  public int geti(String name)
  {
    String s = required(name);
    // Surrounding spaces are trimmed, so " 12 " parses as 12. A missing attribute throws from
    // required.
    try { return Integer.parseInt(s.trim()); }
    catch (NumberFormatException e) { throw invalid("int", name, s); }
  }

  /**
   * Return the named attribute as an int, or def if the element
   * has no such attribute.
   *
   * @throws XException if the value is not an int
   */
  public int geti(String name, int def)
  {
    // Only a missing attribute gives def. A present but invalid value still throws.
    return get(name) == null ? def : geti(name);
  }

  /**
   * Return the named attribute as a long.
   *
   * @throws XException if the attribute is missing or not a long
   */
  public long getl(String name)
  {
    String s = required(name);
    try { return Long.parseLong(s.trim()); }
    catch (NumberFormatException e) { throw invalid("long", name, s); }
  }

  /**
   * Return the named attribute as a long, or def if the element
   * has no such attribute.
   *
   * @throws XException if the value is not a long
   */
  public long getl(String name, long def)
  {
    return get(name) == null ? def : getl(name);
  }

  /**
   * Return the named attribute as a float.
   *
   * @throws XException if the attribute is missing or not a number
   */
  public float getf(String name)
  {
    String s = required(name);
    // Float.parseFloat also accepts forms such as "NaN", "Infinity" and "1.5f". The same holds for
    // getd.
    try { return Float.parseFloat(s.trim()); }
    catch (NumberFormatException e) { throw invalid("float", name, s); }
  }

  /**
   * Return the named attribute as a float, or def if the element
   * has no such attribute.
   *
   * @throws XException if the value is not a number
   */
  public float getf(String name, float def)
  {
    return get(name) == null ? def : getf(name);
  }

  /**
   * Return the named attribute as a double.
   *
   * @throws XException if the attribute is missing or not a number
   */
  public double getd(String name)
  {
    String s = required(name);
    try { return Double.parseDouble(s.trim()); }
    catch (NumberFormatException e) { throw invalid("double", name, s); }
  }

  /**
   * Return the named attribute as a double, or def if the element
   * has no such attribute.
   *
   * @throws XException if the value is not a number
   */
  public double getd(String name, double def)
  {
    return get(name) == null ? def : getd(name);
  }

  /**
   * Append an attribute after the existing ones, without looking
   * for one of the same name.
   */
  public void addAttr(String name, String value)
  {
    // Nulls are refused here, so get returns null only for a missing attribute.
    if (name == null || value == null) throw new NullPointerException();
    // When full, the arrays double with a minimum of 4, growing 0, 4, 8, 16.
    if (attrCount == attrNames.length)
    {
      int size = Math.max(4, attrCount * 2);
      String[] names = new String[size];
      String[] values = new String[size];
      System.arraycopy(attrNames, 0, names, 0, attrCount);
      System.arraycopy(attrValues, 0, values, 0, attrCount);
      attrNames = names;
      attrValues = values;
    }
    attrNames[attrCount] = name;
    attrValues[attrCount] = value;
    attrCount++;
  }

  /**
   * Set the value of the named attribute, replacing its value in
   * place if it exists, else appending it.
   */
  public void setAttr(String name, String value)
  {
    // A null name finds no match and reaches addAttr, which throws.
    if (value == null) throw new NullPointerException();
    int i = indexOf(name);
    // Only the first attribute of that name is replaced. Later duplicates keep their values.
    if (i < 0) addAttr(name, value);
    else attrValues[i] = value;
  }

  /**
   * Remove the named attribute if present.
   */
  public void removeAttr(String name)
  {
    int i = indexOf(name);
    if (i < 0) return;
    // This counts the entries after i. With 5 attributes and i = 1, three are shifted left.
    int tail = attrCount - i - 1;
    System.arraycopy(attrNames, i + 1, attrNames, i, tail);
    System.arraycopy(attrValues, i + 1, attrValues, i, tail);
    attrCount--;
    // The vacated slot is cleared so the removed strings are not kept, and slots past attrCount
    // stay null.
    attrNames[attrCount] = null;
    attrValues[attrCount] = null;
  }

////////////////////////////////////////////////////////////////
// Content
////////////////////////////////////////////////////////////////

  /**
   * Return the number of content nodes, child elements and text
   * runs together.
   */
  public int contentSize()
  {
    return content.size();
  }

  /**
   * Add a child element or text run after the existing content.
   */
  public void addContent(XContent child)
  {
    if (child == null) throw new NullPointerException();
    // An element holding itself would make copy recurse without end.
    if (child == this) throw new IllegalArgumentException("Element cannot contain itself");
    content.add(child);
  }

  /**
   * Add a text run after the existing content.
   */
  public void addText(String text)
  {
    addContent(new XText(text));
  }

  /**
   * Remove the given content node (the same instance) if present.
   */
  public void removeContent(XContent child)
  {
    for (int i = 0; i < content.size(); i++)
    {
      // Matching is by identity, so an equal but different node is not removed.
      if (content.get(i) == child)
      {
        content.remove(i);
        return;
      }
    }
  }

  /**
   * Return the content node at the given index as an element.
   *
   * @throws XException if that node is text, not an element
   */
  public XElem elem(int index)
  {
    // An index outside the content throws IndexOutOfBoundsException from the list, not XException.
    XContent c = content.get(index);
    if (c instanceof XElem) return (XElem)c;
    throw new XException("Content " + index + " of <" + qname + "> is text, not an element", this);
  }

  /**
   * Return the first child element with the given local name, or
   * null if there is none.
   */
  public XElem elem(String name)
  {
    for (XContent c : content)
    {
      // Only local names are compared, so "item" matches both "p:item" and "q:item".
      if (c instanceof XElem && ((XElem)c).name.equals(name)) return (XElem)c;
    }
    return null;
  }

  /**
   * Return all child elements, in document order.
   */
  public XElem[] elems()
  {
    ArrayList<XElem> list = new ArrayList<>();
    for (XContent c : content)
    {
      if (c instanceof XElem) list.add((XElem)c);
    }
    // A new array is returned on each call. Changing it does not change the content, but the
    // elements are the same instances.
    return list.toArray(new XElem[0]);
  }

  /**
   * Return the child elements with the given local name, in
   * document order.
   */
  public XElem[] elems(String name)
  {
    ArrayList<XElem> list = new ArrayList<>();
    for (XContent c : content)
    {
      if (c instanceof XElem && ((XElem)c).name.equals(name)) list.add((XElem)c);
    }
    return list.toArray(new XElem[0]);
  }

  /**
   * Return the first text run of the content, or null if there is
   * none.
   */
  public XText text()
  {
    for (XContent c : content)
    {
      if (c instanceof XText) return (XText)c;
    }
    return null;
  }

  /**
   * Return the text of the content: all text runs joined, or ""
   * if there are none.
   */
  public String string()
  {
    StringBuilder s = new StringBuilder();
    for (XContent c : content)
    {
      // Text runs are joined with nothing between them, and child elements are skipped.
      if (c instanceof XText) s.append(((XText)c).text);
    }
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Copy
////////////////////////////////////////////////////////////////

  /**
   * Return a deep copy: the same name, line and attributes, and a
   * copy of every content node.
   */
  public XElem copy()
  {
    XElem x = new XElem(qname);
    x.line = line;
    // Cloning the arrays lets attributes change on either element without affecting the other.
    x.attrNames = attrNames.clone();
    x.attrValues = attrValues.clone();
    x.attrCount = attrCount;
    // Each node copies itself through dup, so the copy recurses as deep as the nesting.
    for (XContent c : content) x.content.add(c.dup());
    return x;
  }

  XContent dup()
  {
    return copy();
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  /**
   * Return the start tag of this element, with its attributes.
   */
  public String toString()
  {
    StringBuilder s = new StringBuilder();
    s.append('<').append(qname);
    for (int i = 0; i < attrCount; i++)
      s.append(' ').append(attrNames[i]).append("=\"").append(XWriter.safeToString(attrValues[i], true)).append('"');
    return s.append('>').toString();
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  private int indexOf(String name)
  {
    for (int i = 0; i < attrCount; i++)
    {
      // Slots below attrCount are never null because addAttr refuses nulls. A null name matches
      // nothing.
      if (attrNames[i].equals(name)) return i;
    }
    return -1;
  }

  private void checkAttrIndex(int index)
  {
    if (index < 0 || index >= attrCount) throw new IndexOutOfBoundsException("Attribute index " + index);
  }

  private String required(String name)
  {
    String s = get(name);
    if (s == null) throw new XException("Missing attribute \"" + name + "\" in <" + qname + '>', this);
    return s;
  }

  private XException invalid(String kind, String name, String value)
  {
    return new XException("Invalid " + kind + " attribute " + name + "=\"" + value + '"', this);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final String[] NONE = new String[0];

  private final String qname;
  private final String name;
  /**
   * This is 0 unless set by code in this package, such as the parser.
   */
  int line;
  /**
   * The empty array is shared. addAttr replaces it before the first write, since its length 0
   * equals attrCount 0.
   */
  private String[] attrNames = NONE;
  private String[] attrValues = NONE;
  private int attrCount;
  /**
   * Capacity starts at 0, so elements that never get content keep no spare slots.
   */
  private final ArrayList<XContent> content = new ArrayList<>(0);
}
