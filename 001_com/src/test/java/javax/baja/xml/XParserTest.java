/*
 * Checks XParser against small UTF-8 documents built in memory, using both the whole-tree parse()
 * and the token-by-token next()/skip() pull API. It also checks XWriter by writing an XElem tree,
 * plain and zipped, then parsing the bytes back and comparing tree to tree. The helpers share the
 * work: in() encodes the text, parse() builds the tree, and assertFails() expects an XException
 * whose message holds a given fragment. write() serializes an element recursively and
 * assertEqual() compares two trees recursively.
 */
package javax.baja.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Tests XParser on entities, CDATA, namespaces, tokens and zipped
 * input, and XWriter output read back by XParser.
 */
public class XParserTest
{
  @Test
  public void resolvesEntitiesAndCharacterReferences()
    throws Exception
  {
    // Attribute w holds a raw tab and newline; the parser turns each into a space (checked below),
    // which is why XWriter escapes them in attribute values.
    XElem root = parse("<?xml version='1.0' encoding='UTF-8'?>\n"
      + "<a v='&lt;&gt;&amp;&quot;&apos;&#65;&#x42;' w='x\ty\nz'>1 &lt; 2 &#x263A;</a>");
    assertEquals("<>&\"'AB", root.get("v"));
    assertEquals("x y z", root.get("w"));
    assertEquals("1 < 2 \u263A", root.string());

    // Only the predefined entities and character references resolve, so &nbsp; is rejected.
    assertFails("<a>&nbsp;</a>", "Unknown entity");
    assertFails("<a>&#xZZ;</a>", "Invalid character reference");
  }

  @Test
  public void readsCdataAsTextAndDropsCommentsAndBlankText()
    throws Exception
  {
    // The comments, the processing instruction and the whitespace-only text between tags are
    // dropped, so b is the root's one content item; inside b, the CDATA text and the "z" after it
    // merge into a single text item.
    XElem root = parse("<!-- head --><a>\n  <b><![CDATA[<x> & ]] y]]>z<!-- c --></b>\n  <?pi data?>\n</a>");
    assertEquals(1, root.contentSize());
    XElem b = root.elem(0);
    assertEquals("<x> & ]] yz", b.string());
    assertEquals(1, b.contentSize());
    // An empty CDATA section still reads as the empty string.
    assertEquals("", parse("<a><![CDATA[]]></a>").string());
    // Unlike blank plain text, a CDATA section holding only a space is kept as content.
    assertEquals(1, parse("<a><![CDATA[ ]]></a>").contentSize());
  }

  @Test
  public void splitsPrefixesAndRequiresTheirDeclaration()
    throws Exception
  {
    // name() gives the local part and qname() the prefixed form; xmlns declarations stay readable
    // as ordinary attributes, and elem("b") matches by local name.
    XElem root = parse("<p:a xmlns:p='urn:p' xmlns='urn:d' p:x='1'><p:b/><c/></p:a>");
    assertEquals("a", root.name());
    assertEquals("p:a", root.qname());
    assertEquals("urn:p", root.get("xmlns:p"));
    assertEquals("1", root.get("p:x"));
    assertEquals("p:b", root.elem("b").qname());
    assertEquals(2, root.elems().length);

    assertFails("<a><q:b/></a>", "Undeclared namespace prefix");
    assertFails("<a q:x='1'/>", "Undeclared namespace prefix");
  }

  @Test
  public void pullsTokensAndSkipsElements()
    throws Exception
  {
    // By these assertions 1 is a start tag, 2 an end tag and -1 the end of input; skip() on the
    // start of s moves to s's own end tag.
    XParser p = XParser.make(in("<r><s id='1'><t>text</t></s><u/></r>"));
    assertEquals(1, p.next());
    assertEquals(0, p.depth());
    assertEquals(1, p.next());
    assertEquals("s", p.elem().name());
    assertEquals(1, p.elem().geti("id"));
    p.skip();
    assertEquals(2, p.type());
    assertEquals("s", p.elem().name());
    assertEquals(1, p.next());
    assertEquals("u", p.elem().name());
    // The empty element u yields a start token and then an end token, followed by r's end.
    assertEquals(2, p.next());
    assertEquals(2, p.next());
    assertEquals("r", p.elem().name());
    assertEquals(-1, p.next());
  }

  @Test
  public void reportsMalformedXmlWithItsLine()
  {
    // The mismatched </a> is on the second line, and the message is expected to carry that line
    // number in brackets.
    assertFails("<a>\n<b></a>", "[2:");
    assertFails("<a x='1' x='2'/>", "Duplicate attribute");
    assertFails("<a></a><b/>", "after the root");
    assertFails("<a>", "Unexpected end");
  }

  @Test
  public void readsZippedInputAndTellsWhich()
    throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The archive is built with ZipOutputStream and an entry named doc.xml, not XWriter's entry
    // name, so detection is checked on a zip the writer did not make.
    try (ZipOutputStream zip = new ZipOutputStream(bytes))
    {
      zip.putNextEntry(new ZipEntry("doc.xml"));
      zip.write("<a b='c'>d</a>".getBytes(StandardCharsets.UTF_8));
      zip.closeEntry();
    }
    XParser p = XParser.make(new ByteArrayInputStream(bytes.toByteArray()));
    assertTrue(p.isZipped());
    XElem root = p.parse();
    assertEquals("c", root.get("b"));
    assertEquals("d", root.string());

    XParser plain = XParser.make(in("<a/>"));
    assertFalse(plain.isZipped());
    // The plain input has no XML declaration, and its encoding is still reported as UTF-8.
    assertEquals("UTF-8", plain.getEncoding());
  }

  @Test
  public void writtenDocumentReadsBackEqual()
    throws Exception
  {
    XElem doc = new XElem("doc");
    // The attribute holds every markup character that safeToString escapes, plus a newline and a
    // tab, which only survive because attr() escapes whitespace.
    doc.addAttr("s", "a<b>&\"c'\n\td");
    XElem kid = new XElem("kid");
    // The text mixes markup characters, a newline and non-ASCII characters, checking both escaping
    // and UTF-8 output.
    kid.addText("x < y & z\nline \u00e9\u263A");
    doc.addContent(kid);
    doc.addContent(new XElem("empty"));

    for (boolean zipped : new boolean[] { false, true })
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      XWriter w = new XWriter(bytes);
      // setZipped comes before the first w(), because the writer builds its sink on first use and
      // refuses a change after that.
      w.setZipped(zipped);
      w.w("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").nl();
      write(doc, w);
      w.close();

      XParser p = XParser.make(new ByteArrayInputStream(bytes.toByteArray()));
      assertEquals(zipped, p.isZipped());
      assertEqual(doc, p.parse());
    }

    // a zipped writer closed before anything is written still makes its archive
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // close() goes through sink(), which creates the zip stream and its entry even though nothing
    // was written; it then ends the entry and finishes the archive.
    XWriter w = new XWriter(bytes);
    w.setZipped(true);
    w.close();
    assertTrue(XParser.make(new ByteArrayInputStream(bytes.toByteArray())).isZipped());
  }

  @Test
  public void safeToStringEscapesMarkupAndOptionallyWhitespace()
  {
    // With escapeWhitespace false, a newline passes through unchanged (next line); with true, a
    // newline becomes &#x0a; and a tab &#x09;.
    assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;&#39;", XWriter.safeToString("<a href=\"x\">&'", false));
    assertEquals("a\nb", XWriter.safeToString("a\nb", false));
    assertEquals("a&#x0a;b&#x09;", XWriter.safeToString("a\nb\t", true));
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  private static ByteArrayInputStream in(String xml)
  {
    return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
  }

  private static XElem parse(String xml)
    throws Exception
  {
    return XParser.make(in(xml)).parse();
  }

  private static void assertFails(String xml, String messagePart)
  {
    try
    {
      parse(xml);
      fail("parsed " + xml);
    }
    catch (XException e)
    {
      // The real message is passed as the assertion text, so a mismatch shows what the parser
      // actually reported.
      assertTrue(e.getMessage(), e.getMessage().contains(messagePart));
    }
    catch (Exception e)
    {
      throw new AssertionError(e);
    }
  }

  /**
   * Elements without content are written self-closing; child elements go on lines of their own and
   * text follows them. The newlines between tags read back as blank text, which the parser drops.
   */
  private static void write(XElem e, XWriter out)
  {
    out.w('<').w(e.qname());
    for (int i = 0; i < e.attrSize(); i++) out.w(' ').attr(e.attrName(i), e.attrValue(i));
    if (e.contentSize() == 0)
    {
      out.w("/>").nl();
      return;
    }
    out.w('>');
    // The newline is written only when there are child elements, so a text-only element gets no
    // extra newline in front of its text, which would change string().
    if (e.elems().length > 0) out.nl();
    for (XElem kid : e.elems()) write(kid, out);
    if (e.text() != null) e.text().write(out);
    out.w("</").w(e.qname()).w('>').nl();
  }

  /**
   * Compares qname, attributes in order, string() and children recursively.
   */
  private static void assertEqual(XElem expected, XElem actual)
  {
    assertEquals(expected.qname(), actual.qname());
    assertEquals(expected.attrSize(), actual.attrSize());
    for (int i = 0; i < expected.attrSize(); i++)
    {
      assertEquals(expected.attrName(i), actual.attrName(i));
      assertEquals(expected.attrValue(i), actual.attrValue(i));
    }
    assertEquals(expected.string(), actual.string());
    XElem[] e = expected.elems();
    XElem[] a = actual.elems();
    assertEquals(e.length, a.length);
    for (int i = 0; i < e.length; i++) assertEqual(e[i], a[i]);
    // Also checks that an element with no text does not gain a text node when read back.
    if (expected.text() == null) assertNull(actual.text());
  }
}
