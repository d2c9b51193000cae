package javax.baja.xml;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * XWriter writes XML text as UTF-8 to an output stream. The w()
 * methods write markup as given and return the writer for chaining;
 * attr() and safe() escape values.
 * <p>
 * A writer asked to be zipped (setZipped, before anything is
 * written) stores the document as the single entry of a zip
 * archive, the form XParser recognizes when reading.
 * <p>
 * The chained methods report a failure of the underlying stream as
 * an UncheckedIOException.
 */
public class XWriter
  extends Writer
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Create a writer to the given stream; close() closes the stream.
   */
  public XWriter(OutputStream out)
  {
    if (out == null) throw new NullPointerException();
    this.raw = out;
  }

  /**
   * Create a writer to a new file (replacing an existing one).
   */
  public XWriter(File file)
    throws IOException
  {
    this(new BufferedOutputStream(new FileOutputStream(file)));
  }

////////////////////////////////////////////////////////////////
// Zip
////////////////////////////////////////////////////////////////

  /**
   * Is the document written as a zip entry?
   */
  public boolean isZipped()
  {
    return zipped;
  }

  /**
   * Choose whether the document is written as the single entry of a
   * zip archive. Must be called before anything is written.
   *
   * @throws IOException if output has already started
   */
  public void setZipped(boolean zipped)
    throws IOException
  {
    if (out != null) throw new IOException("Cannot change zipped after writing has started");
    this.zipped = zipped;
  }

////////////////////////////////////////////////////////////////
// Chained output
////////////////////////////////////////////////////////////////

  /**
   * Write a string as is (markup is not escaped).
   */
  public XWriter w(String s)
  {
    try
    {
      sink().write(String.valueOf(s));
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
    return this;
  }

  /**
   * Write a character as is.
   */
  public XWriter w(char c)
  {
    try
    {
      sink().write(c);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
    return this;
  }

  /**
   * Write a newline.
   */
  public XWriter nl()
  {
    return w('\n');
  }

  /**
   * Write the indentation of the given nesting level, two spaces a
   * level.
   */
  public XWriter indent(int level)
  {
    for (int i = 0; i < level; i++) w("  ");
    return this;
  }

  /**
   * Write an attribute, name="value", with the value escaped.
   */
  public XWriter attr(String name, String value)
  {
    return w(name).w("=\"").safe(value).w('"');
  }

  /**
   * Write a string escaped so that it is safe in element content
   * and in a quoted attribute value (newlines and tabs included).
   */
  public XWriter safe(String s)
  {
    return w(safeToString(s, true));
  }

  /**
   * Return the string with the XML special characters replaced by
   * entities: &amp; &lt; &gt; &quot; and &#39; for the apostrophe.
   * Control characters and carriage returns are always written as
   * character references; newlines and tabs only when
   * escapeWhitespace is true (needed in attribute values, where a
   * reader turns them into spaces).
   *
   * @param s the string to escape, not null
   * @param escapeWhitespace whether to escape newlines and tabs
   */
  public static String safeToString(String s, boolean escapeWhitespace)
  {
    StringBuilder b = null;
    for (int i = 0, n = s.length(); i < n; i++)
    {
      char c = s.charAt(i);
      String rep;
      switch (c)
      {
        case '&':  rep = "&amp;"; break;
        case '<':  rep = "&lt;"; break;
        case '>':  rep = "&gt;"; break;
        case '"':  rep = "&quot;"; break;
        case '\'': rep = "&#39;"; break;
        case '\r': rep = "&#x0d;"; break;
        case '\n': rep = escapeWhitespace ? "&#x0a;" : null; break;
        case '\t': rep = escapeWhitespace ? "&#x09;" : null; break;
        default:
          rep = c < 0x20 ? "&#x" + Integer.toHexString(c) + ';' : null;
      }
      if (rep == null)
      {
        if (b != null) b.append(c);
      }
      else
      {
        if (b == null) b = new StringBuilder(n + 16).append(s, 0, i);
        b.append(rep);
      }
    }
    return b == null ? s : b.toString();
  }

////////////////////////////////////////////////////////////////
// Writer
////////////////////////////////////////////////////////////////

  /**
   * Write characters as is.
   */
  public void write(char[] cbuf, int off, int len)
    throws IOException
  {
    sink().write(cbuf, off, len);
  }

  /**
   * Flush buffered text to the stream.
   */
  public void flush()
  {
    try
    {
      sink().flush();
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Flush, end the zip entry and archive if zipped, and close the
   * stream. Closing twice does nothing.
   */
  public void close()
    throws IOException
  {
    if (closed) return;
    try
    {
      sink().flush();
      if (zip != null)
      {
        zip.closeEntry();
        zip.finish();
      }
    }
    finally
    {
      closed = true;
      raw.close();
    }
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  /**
   * The text sink, made on first use, once zipped is settled.
   */
  private Writer sink()
    throws IOException
  {
    if (out == null)
    {
      if (closed) throw new IOException("Writer closed");
      OutputStream stream = raw;
      if (zipped)
      {
        zip = new ZipOutputStream(raw);
        zip.putNextEntry(new ZipEntry(ENTRY_NAME));
        stream = zip;
      }
      out = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
    }
    return out;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /** The name of the one entry of a zipped document. */
  static final String ENTRY_NAME = "file.xml";

  private final OutputStream raw;
  private ZipOutputStream zip;
  private Writer out;
  private boolean zipped;
  private boolean closed;
}
