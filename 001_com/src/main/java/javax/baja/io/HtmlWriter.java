package javax.baja.io;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.baja.xml.XWriter;

/**
 * HtmlWriter is a PrintWriter with chained helpers to write HTML:
 * w() writes markup as given, safe() writes escaped text, and the
 * table helpers write rows and cells. Cell and title contents are
 * written with w(), so they may hold markup (e.g. links); escape
 * plain text with safe().
 */
public class HtmlWriter
  extends PrintWriter
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Create a writer to the given character stream.
   */
  public HtmlWriter(Writer out)
  {
    super(out);
  }

  /**
   * Create a writer to the given byte stream, encoding as UTF-8.
   */
  public HtmlWriter(OutputStream out)
  {
    // Output is buffered and is not flushed automatically, so flush or close the writer or the
    // output stays unwritten.
    super(new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8)));
  }

////////////////////////////////////////////////////////////////
// Chained output
////////////////////////////////////////////////////////////////

  /**
   * Write an object's string form as is (not escaped).
   */
  public HtmlWriter w(Object obj)
  {
    // Markup goes out as given, and a null object prints as "null".
    print(obj);
    return this;
  }

  /**
   * Write a newline.
   */
  public HtmlWriter nl()
  {
    println();
    return this;
  }

  /**
   * Write text escaped for HTML content and attribute values:
   * &amp;amp; &amp;lt; &amp;gt; &amp;quot; and &amp;#39; replace the special
   * characters, and control characters are written as character references.
   */
  public HtmlWriter safe(String s)
  {
    print(escape(s));
    return this;
  }

  /**
   * Write an attribute, name="value", with the value escaped.
   */
  public HtmlWriter attr(String name, String value)
  {
    print(name);
    print("=\"");
    // The value sits inside double quotes, so it is escaped; a raw quote would end the attribute.
    print(escape(value));
    print('"');
    return this;
  }

  /**
   * Write a link: an anchor to the given reference (see href) around
   * the escaped text.
   */
  public HtmlWriter a(String href, String text)
  {
    print("<a href='");
    // href() percent-encodes single quotes, so the reference cannot close this single-quoted
    // attribute early.
    print(href(href));
    print("'>");
    print(escape(text));
    print("</a>");
    return this;
  }

////////////////////////////////////////////////////////////////
// Tables
////////////////////////////////////////////////////////////////

  /**
   * Start a table, with borders or not.
   */
  public HtmlWriter startTable(boolean border)
  {
    print(border
      ? "<table class='spy-table' border='1' cellpadding='2' cellspacing='0'>\n"
      : "<table class='spy-table' border='0' cellpadding='2' cellspacing='0'>\n");
    return this;
  }

  /**
   * End a table.
   */
  public HtmlWriter endTable()
  {
    print("</table>\n");
    return this;
  }

  /**
   * Write a title row: one header cell spanning the given number of
   * columns.
   */
  public HtmlWriter trTitle(Object title, int span)
  {
    print("<tr><th class='spy-title' align='left' colspan='");
    print(span);
    print("'>");
    w(title);
    print("</th></tr>\n");
    return this;
  }

  /**
   * Write a row of data cells, one for each value.
   */
  public HtmlWriter tr(Object... cells)
  {
    print("<tr>");
    for (Object cell : cells) td(cell);
    print("</tr>\n");
    return this;
  }

  /**
   * Write a data cell.
   */
  public HtmlWriter td(Object cell)
  {
    print("<td>");
    w(cell);
    print("</td>");
    return this;
  }

  /**
   * Write a column header cell.
   */
  public HtmlWriter th(Object cell)
  {
    print("<th align='left'>");
    w(cell);
    print("</th>");
    return this;
  }

  /**
   * Write a column header cell styled as a title.
   */
  public HtmlWriter thTitle(Object cell)
  {
    print("<th class='spy-title' align='left' nowrap='true'>");
    w(cell);
    print("</th>");
    return this;
  }

////////////////////////////////////////////////////////////////
// Escaping
////////////////////////////////////////////////////////////////

  /**
   * Return a URI reference made safe for a quoted href attribute:
   * spaces, quotes, angle brackets, backslashes, control and
   * non-ASCII characters are percent-encoded (UTF-8), and '&amp;'
   * becomes an entity. Other characters are kept, so a reference
   * that is already encoded stays as it is.
   */
  public String href(String uri)
  {
    // Eight extra chars leave room for a few escapes before the builder grows.
    StringBuilder s = new StringBuilder(uri.length() + 8);
    // This works on UTF-8 bytes, so each non-ASCII byte is encoded on its own: é becomes %C3%A9.
    byte[] bytes = uri.getBytes(StandardCharsets.UTF_8);
    for (byte b : bytes)
    {
      // Java bytes are signed. Masking gives 0..255, so the range tests hold and HEX is indexed in
      // bounds: byte -61 becomes 195, written %C3.
      int c = b & 0xFF;
      // '&' becomes an entity, not %26, so the reference keeps its meaning once the HTML parser
      // decodes the attribute.
      if (c == '&')
        s.append("&amp;");
      else if (c <= 0x20 || c >= 0x7F || c == '"' || c == '\'' || c == '<' || c == '>' || c == '\\' || c == '`')
        s.append('%').append(HEX[c >> 4]).append(HEX[c & 0xF]);
      else
        s.append((char)c);
    }
    return s.toString();
  }

  /**
   * Return the text with the HTML special characters replaced by
   * entities, as XWriter.safeToString does; null reads as "null", as
   * print() writes it.
   */
  private static String escape(String s)
  {
    // Null becomes "null" first, matching what print(null) would write.
    return XWriter.safeToString(s == null ? "null" : s, false);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();
}
