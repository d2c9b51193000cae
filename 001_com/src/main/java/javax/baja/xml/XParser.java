package javax.baja.xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * XParser reads an XML document, either as a whole (parse) or as a
 * stream of tokens (next). The input may be plain XML or a zip
 * archive whose first file entry is the XML document; isZipped tells
 * which was read.
 * <p>
 * The tokens that next() answers are: -1 at the end of the document,
 * 1 at an element start, 2 at an element end and 3 at a run of text.
 * An empty element, {@code <a/>}, gives a start and an end. Text made
 * only of whitespace, comments, processing instructions (the XML
 * declaration too) and a document type declaration give no token.
 * Entities and character references are resolved and CDATA sections
 * are read as text. Namespace prefixes of elements and attributes
 * must be declared by an xmlns attribute in scope.
 * <p>
 * Malformed XML throws XException, with the line and column.
 */
public class XParser
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Make a parser reading the given file.
   */
  public static XParser make(File file)
    throws IOException
  {
    return make(new BufferedInputStream(new FileInputStream(file)));
  }

  /**
   * Make a parser reading the given stream: plain XML, or a zip
   * archive holding the document as its first file entry. The
   * character encoding comes from a byte order mark or the XML
   * declaration, else UTF-8.
   */
  public static XParser make(InputStream in)
    throws IOException
  {
    // peek(InputStream, int) below relies on mark and reset to look at the head without consuming
    // it.
    if (!in.markSupported()) in = new BufferedInputStream(in);

    boolean zipped = false;
    byte[] head = peek(in, 4);
    // "PK" followed by the bytes 3 and 4 is the signature that begins a zip archive. Input shorter
    // than 4 bytes is read as plain XML.
    if (head.length == 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4)
    {
      ZipInputStream zin = new ZipInputStream(in);
      ZipEntry entry = zin.getNextEntry();
      while (entry != null && entry.isDirectory()) entry = zin.getNextEntry();
      if (entry == null)
      {
        zin.close();
        throw new XException("Zip input holds no document", 0, 0);
      }
      in = new BufferedInputStream(zin);
      zipped = true;
    }

    // An XML declaration whose "?>" does not fall within these first 1024 bytes is ignored, and
    // UTF-8 is used.
    head = peek(in, HEAD_SIZE);
    String encoding;
    int skip = 0;
    if (startsWith(head, 0xEF, 0xBB, 0xBF)) { encoding = "UTF-8"; skip = 3; }
    else if (startsWith(head, 0xFE, 0xFF)) { encoding = "UTF-16BE"; skip = 2; }
    else if (startsWith(head, 0xFF, 0xFE)) { encoding = "UTF-16LE"; skip = 2; }
    else if (startsWith(head, 0x00, '<')) encoding = "UTF-16BE";
    else if (startsWith(head, '<', 0x00)) encoding = "UTF-16LE";
    else encoding = declaredEncoding(head);
    // peek reset the stream, so the byte order mark is still there. It is dropped here, before the
    // reader is made.
    for (int i = 0; i < skip; i++) in.read();

    Charset charset;
    try
    {
      // This covers an illegal name and an unsupported one alike, since both exceptions extend
      // IllegalArgumentException.
      charset = Charset.forName(encoding);
    }
    catch (IllegalArgumentException e)
    {
      in.close();
      throw new XException("Unsupported encoding \"" + encoding + '"', 1, 1, e);
    }
    return new XParser(new InputStreamReader(in, charset), encoding, zipped);
  }

  private XParser(Reader in, String encoding, boolean zipped)
  {
    this.in = in;
    this.encoding = encoding;
    this.zipped = zipped;
  }

////////////////////////////////////////////////////////////////
// Input
////////////////////////////////////////////////////////////////

  /**
   * Return the name of the character encoding of the document.
   */
  public String getEncoding()
    throws IOException
  {
    return encoding;
  }

  /**
   * Was the document read from a zip archive?
   */
  public boolean isZipped()
    throws IOException
  {
    return zipped;
  }

  /**
   * Return the line of the input reached, starting at 1.
   */
  public int line()
  {
    return line;
  }

  /**
   * Return the column of the input reached on the current line.
   */
  public int column()
  {
    return column;
  }

  /**
   * Close the input. Errors on close are ignored.
   */
  public void close()
  {
    try
    {
      in.close();
    }
    catch (IOException e)
    {
      // nothing more can be read either way
    }
  }

////////////////////////////////////////////////////////////////
// Document
////////////////////////////////////////////////////////////////

  /**
   * Parse the document and return its root element; the input is
   * closed. See parse(boolean).
   */
  public XElem parse()
    throws IOException
  {
    return parse(true);
  }

  /**
   * Parse the rest of the document and return its root element with
   * all its content. If the parser stands on an element start, that
   * element is the one returned. When the root is read, the rest of
   * the input must hold no more markup than comments and processing
   * instructions.
   *
   * @param close whether to close the input afterwards
   */
  public XElem parse(boolean close)
    throws IOException
  {
    try
    {
      if (type != ELEM_START)
      {
        if (type != NONE) throw err("Parser is not at the start of the document");
        if (next() != ELEM_START) throw err("Missing root element");
      }
      XElem root = parseCurrent(false);
      // At depth 0 the returned element is the root. next() then pops it and scans the rest of the
      // input, rejecting text and elements. When parsing started on a nested element, nothing more
      // is read.
      if (depth() == 0 && next() != EOF) throw err("Content after the root element");
      return root;
    }
    finally
    {
      if (close) close();
    }
  }

  /**
   * Parse the element whose start is the current token, with all its
   * content; afterwards the current token is its end. The input is
   * not closed.
   */
  public XElem parseCurrent()
    throws IOException
  {
    return parseCurrent(false);
  }

  /**
   * Parse the element whose start is the current token, with all its
   * content; afterwards the current token is its end.
   *
   * @param close whether to close the input afterwards
   */
  public XElem parseCurrent(boolean close)
    throws IOException
  {
    try
    {
      if (type != ELEM_START) throw err("Expected element start");
      XElem top = elem();
      int d = depth();
      while (true)
      {
        int t = next();
        // The new element is already on the stack, so its parent is the one below it. It is
        // attached before its own content is read; that content later goes into it through the
        // stack.
        if (t == ELEM_START)
          stack.get(stack.size() - 2).addContent(elem());
        else if (t == TEXT)
          elem().addContent(new XText(text));
        else if (t == ELEM_END && depth() == d)
          return top;
      }
    }
    finally
    {
      if (close) close();
    }
  }

////////////////////////////////////////////////////////////////
// Tokens
////////////////////////////////////////////////////////////////

  /**
   * Return the current token: -1 end, 1 element start, 2 element end,
   * 3 text, 0 before the first call to next().
   */
  public int type()
  {
    return type;
  }

  /**
   * Return the element of the current token: the element started or
   * ended, or the element holding the text. Before the first token
   * and at the end of the document, null. An element read by next()
   * has its attributes but no content; see parseCurrent().
   */
  public XElem elem()
  {
    return stack.isEmpty() ? null : stack.get(stack.size() - 1);
  }

  /**
   * Return the depth of the element of the current token, the root
   * being at 0; -1 before the root and at the end.
   */
  public int depth()
  {
    return stack.size() - 1;
  }

  /**
   * Skip to the end of the element of the current token (see
   * skip(int)).
   */
  public void skip()
    throws IOException
  {
    skip(depth());
  }

  /**
   * Read tokens until the current one is the end of the element at
   * the given depth. Nothing is read if the parser already stands
   * on that end, or above that depth, or at the end of the document.
   */
  public void skip(int depth)
    throws IOException
  {
    while (type != EOF && depth() >= depth)
    {
      // This is checked before reading, so standing on the end of the element at that depth reads
      // nothing.
      if (type == ELEM_END && depth() == depth) return;
      next();
    }
  }

  /**
   * Read the next token and return its type.
   */
  public int next()
    throws IOException
  {
    if (type == EOF) return EOF;
    // The ended element is popped only now, so that elem() and depth() still report it during its
    // end token. stack and scopes shrink together.
    if (type == ELEM_END)
    {
      stack.remove(stack.size() - 1);
      scopes.remove(scopes.size() - 1);
    }
    // The start of an empty element was the last token. Its end is answered without reading input.
    if (emptyPending)
    {
      emptyPending = false;
      return type = ELEM_END;
    }
    text = null;

    while (true)
    {
      // ltPending is set when a '<' was already consumed while looking past text. The markup after
      // it is then handled without reading the '<' again.
      if (!ltPending)
      {
        int c = peek();
        if (c < 0)
        {
          if (!stack.isEmpty()) throw err("Unexpected end of document in <" + elem().qname() + '>');
          if (!rootDone) throw err("Missing root element");
          return type = EOF;
        }
        if (c == '<')
        {
          read();
          ltPending = true;
        }
        else
        {
          StringBuilder s = new StringBuilder();
          boolean significant = textRun(s, false);
          // Outside the root, only whitespace and comments may stand between markup.
          if (stack.isEmpty())
          {
            if (significant) throw err("Text outside the root element");
            continue;
          }
          if (!significant) continue;
          text = s.toString();
          return type = TEXT;
        }
      }

      // '<' is consumed
      ltPending = false;
      // This is taken after the '<' is read, so the column is that of the '<'. Errors about the
      // tag's names report this place.
      int tagLine = line, tagColumn = column;
      int c = peek();
      if (c == '/')
      {
        read();
        endTag();
        return type = ELEM_END;
      }
      if (c == '?')
      {
        read();
        skipPast("?>", "processing instruction");
        continue;
      }
      if (c == '!')
      {
        read();
        c = read();
        if (c == '-')
        {
          skipComment();
          continue;
        }
        if (c == '[')
        {
          if (stack.isEmpty()) throw err("CDATA outside the root element");
          StringBuilder s = new StringBuilder();
          cdata(s);
          // Text, references and further CDATA sections right after this section join the same
          // token.
          textRun(s, true);
          text = s.toString();
          return type = TEXT;
        }
        // A DOCTYPE is skipped only before the root; anywhere else "<!D" is an error.
        if (c == 'D' && stack.isEmpty() && !rootDone)
        {
          skipDoctype();
          continue;
        }
        throw err("Unexpected markup <!");
      }
      // rootDone with an empty stack means the root has ended, so a second top-level element is
      // rejected.
      if (stack.isEmpty() && rootDone) throw err("Content after the root element");
      startTag(tagLine, tagColumn);
      return type = ELEM_START;
    }
  }

////////////////////////////////////////////////////////////////
// Markup
////////////////////////////////////////////////////////////////

  private void startTag(int tagLine, int tagColumn)
    throws IOException
  {
    XElem e = new XElem(name());
    e.line = tagLine;
    boolean empty = false;
    while (true)
    {
      // Whitespace must separate attributes from the name and from each other, so <a x="1"y="2">
      // fails at y.
      boolean space = skipSpace();
      int c = peek();
      if (c == '>') { read(); break; }
      if (c == '/')
      {
        read();
        expect('>');
        empty = true;
        break;
      }
      if (c < 0) throw err("Unexpected end of document in start tag <" + e.qname() + '>');
      if (!space) throw err("Expected whitespace or end of tag in <" + e.qname() + '>');
      String an = name();
      skipSpace();
      expect('=');
      skipSpace();
      int q = read();
      if (q != '"' && q != '\'') throw err("Expected quoted value of attribute " + an);
      String value = attrValue(q);
      // The value is read before this check, so a duplicate is reported at the end of its value.
      if (e.get(an) != null) throw err("Duplicate attribute " + an + " in <" + e.qname() + '>');
      e.addAttr(an, value);
    }

    // namespace declarations of this element, then the prefixes in use
    HashMap<String, String> scope = null;
    for (int i = 0; i < e.attrSize(); i++)
    {
      String an = e.attrName(i);
      if (an.equals("xmlns") || an.startsWith("xmlns:"))
      {
        if (scope == null) scope = new HashMap<>();
        // "xmlns" declares the default namespace, stored under "". "xmlns:p" declares the prefix
        // "p".
        scope.put(an.length() == 5 ? "" : an.substring(6), e.attrValue(i));
      }
    }
    // A null scope for an element without declarations keeps scopes aligned index by index with
    // stack.
    scopes.add(scope);
    stack.add(e);
    // This is checked after the element's own scope is pushed, so an element may use a prefix it
    // declares itself.
    checkPrefix(e.qname(), tagLine, tagColumn);
    for (int i = 0; i < e.attrSize(); i++)
    {
      String an = e.attrName(i);
      if (!an.startsWith("xmlns:")) checkPrefix(an, tagLine, tagColumn);
    }

    // This is set at the root's start, not at its end. Reaching the end of input after any root
    // start is therefore not a missing root.
    if (stack.size() == 1) rootDone = true;
    // For <a/>, the next call to next() answers the end without reading.
    emptyPending = empty;
  }

  private void endTag()
    throws IOException
  {
    String qname = name();
    skipSpace();
    expect('>');
    // This is checked after the whole end tag is read, so the error location is after its '>'.
    if (stack.isEmpty()) throw err("Unexpected end tag </" + qname + '>');
    String open = elem().qname();
    // Names are compared as written, prefix included. </p:a> does not close <q:a> even when both
    // prefixes name the same namespace.
    if (!open.equals(qname)) throw err("Expected </" + open + "> but found </" + qname + '>');
  }

  private void checkPrefix(String qname, int tagLine, int tagColumn)
  {
    int colon = qname.indexOf(':');
    if (colon < 0) return;
    String prefix = qname.substring(0, colon);
    // The prefixes xml and xmlns need no declaration.
    if (prefix.equals("xml") || prefix.equals("xmlns")) return;
    // The search runs from the innermost scope outward; a declaration of the prefix in any
    // enclosing scope is enough.
    for (int i = scopes.size() - 1; i >= 0; i--)
    {
      HashMap<String, String> scope = scopes.get(i);
      if (scope != null && scope.containsKey(prefix)) return;
    }
    throw new XException("Undeclared namespace prefix \"" + prefix + "\" in " + qname, tagLine, tagColumn);
  }

  private String name()
    throws IOException
  {
    int c = peek();
    // Only ASCII letters, '_', ':' and characters from 0xC0 up may start a name.
    if (!isNameStart(c)) throw err(c < 0 ? "Unexpected end of document" : "Expected a name, found '" + (char)c + '\'');
    StringBuilder s = new StringBuilder();
    while (isNameChar(peek())) s.append((char)read());
    return s.toString();
  }

  private String attrValue(int quote)
    throws IOException
  {
    StringBuilder s = new StringBuilder();
    while (true)
    {
      int c = read();
      if (c < 0) throw err("Unexpected end of document in attribute value");
      if (c == quote) return s.toString();
      if (c == '<') throw err("Character '<' in attribute value");
      // Characters from references are appended as they are. A literal newline or tab becomes a
      // space, and so does a carriage return, which arrives here as a newline from peek.
      if (c == '&') entity(s);
      else if (c == '\n' || c == '\t') s.append(' ');
      else s.append((char)c);
    }
  }

  /**
   * Read character data, CDATA sections and comments up to markup
   * other than those, or the end of input; a '<' of that markup is
   * consumed (ltPending). Answers whether the run holds more than
   * whitespace: a CDATA section or a reference always counts.
   */
  private boolean textRun(StringBuilder s, boolean significant)
    throws IOException
  {
    while (true)
    {
      int c = peek();
      if (c < 0) return significant;
      // The character is consumed before the test, so a '<' that ends the run is already read.
      // ltPending records this for next().
      read();
      if (c == '<')
      {
        // Only "<!" continues the run, for a CDATA section or a comment. Text on both sides of a
        // comment joins one token.
        if (peek() != '!')
        {
          ltPending = true;
          return significant;
        }
        read();
        c = read();
        if (c == '[')
        {
          cdata(s);
          significant = true;
        }
        else if (c == '-')
        {
          skipComment();
        }
        else
        {
          // Any other "<!" markup, such as a DOCTYPE, is not allowed among text.
          throw err("Unexpected markup <!");
        }
      }
      else if (c == '&')
      {
        entity(s);
        significant = true;
      }
      else
      {
        s.append((char)c);
        if (!isSpace(c)) significant = true;
      }
    }
  }

  /**
   * After "&lt;![": read "CDATA[" and the section up to "]]&gt;".
   */
  private void cdata(StringBuilder s)
    throws IOException
  {
    // The six characters after "<![" must be exactly "CDATA[".
    for (int i = 0; i < 6; i++)
    {
      if (read() != "CDATA[".charAt(i)) throw err("Expected <![CDATA[");
    }
    int start = s.length();
    while (true)
    {
      int c = read();
      if (c < 0) throw err("Unexpected end of document in CDATA section");
      s.append((char)c);
      int n = s.length();
      // The terminator is searched for only in what this section appended, so a "]]" at the end of
      // earlier text in s cannot complete it. "a]]>" leaves "a" after the trim.
      if (c == '>' && n - start >= 3 && s.charAt(n - 2) == ']' && s.charAt(n - 3) == ']')
      {
        s.setLength(n - 3);
        return;
      }
    }
  }

  /**
   * After "&amp;": read an entity or character reference up to ';'
   * and append the character it stands for.
   */
  private void entity(StringBuilder s)
    throws IOException
  {
    StringBuilder name = new StringBuilder();
    while (true)
    {
      int c = read();
      if (c == ';') break;
      // The length is checked before appending, so a name may have up to 13 characters before ';'.
      if (c < 0 || name.length() > 12 || isSpace(c) || c == '<' || c == '&')
        throw err("Unterminated entity &" + name);
      name.append((char)c);
    }
    String n = name.toString();
    switch (n)
    {
      case "lt":   s.append('<'); return;
      case "gt":   s.append('>'); return;
      case "amp":  s.append('&'); return;
      case "quot": s.append('"'); return;
      case "apos": s.append('\''); return;
      default:
    }
    if (n.startsWith("#"))
    {
      // Only a lowercase x means hex. "&#x41;" gives 'A', while "&#X41;" is read as decimal and
      // fails.
      int radix = n.startsWith("#x") ? 16 : 10;
      String digits = n.substring(radix == 16 ? 2 : 1);
      // "&#;" and "&#x;" have no digits, so cp starts at -1 and is rejected as invalid.
      int cp = digits.isEmpty() ? -1 : 0;
      for (int i = 0; i < digits.length() && cp >= 0; i++)
      {
        int d = Character.digit(digits.charAt(i), radix);
        cp = d < 0 ? -1 : cp * radix + d;
        // Stopping above Character.MAX_CODE_POINT keeps cp * radix + d from overflowing an int on
        // long digit strings.
        if (cp > Character.MAX_CODE_POINT) cp = -1;
      }
      if (!Character.isValidCodePoint(cp)) throw err("Invalid character reference &" + n + ';');
      // A code point above 0xFFFF, such as &#x1F600;, is appended as a surrogate pair.
      s.appendCodePoint(cp);
      return;
    }
    throw err("Unknown entity &" + n + ';');
  }

  /**
   * After "&lt;!-": read the second '-' and skip past "--&gt;".
   */
  private void skipComment()
    throws IOException
  {
    if (read() != '-') throw err("Expected <!--");
    skipPast("-->", "comment");
  }

  /**
   * After "&lt;!D": skip the document type declaration, with any
   * internal subset in brackets.
   */
  private void skipDoctype()
    throws IOException
  {
    // The 'D' was read by next(), so the remaining "OCTYPE" must follow.
    for (int i = 0; i < 6; i++)
    {
      if (read() != "OCTYPE".charAt(i)) throw err("Expected <!DOCTYPE");
    }
    int brackets = 0;
    int quote = 0;
    while (true)
    {
      int c = read();
      if (c < 0) throw err("Unexpected end of document in DOCTYPE");
      // Brackets and '>' inside a quoted literal do not count. A '>' inside the brackets of the
      // internal subset does not end the declaration.
      if (quote != 0) { if (c == quote) quote = 0; }
      else if (c == '"' || c == '\'') quote = c;
      else if (c == '[') brackets++;
      else if (c == ']') brackets--;
      else if (c == '>' && brackets <= 0) return;
    }
  }

  private void skipPast(String end, String what)
    throws IOException
  {
    int matched = 0;
    while (matched < end.length())
    {
      int c = read();
      if (c < 0) throw err("Unexpected end of document in " + what);
      if (c == end.charAt(matched)) matched++;
      else if (c == end.charAt(0)) matched = 1;
      else matched = 0;
      // "--->" and "???>" still end the comment or instruction
      while (matched == 2 && end.charAt(0) == end.charAt(1) && peek() == end.charAt(0)) read();
    }
  }

  private boolean skipSpace()
    throws IOException
  {
    boolean any = false;
    while (isSpace(peek()))
    {
      read();
      any = true;
    }
    return any;
  }

  private void expect(char x)
    throws IOException
  {
    int c = read();
    if (c != x) throw err("Expected '" + x + "'" + (c < 0 ? " before end of document" : " but found '" + (char)c + '\''));
  }

////////////////////////////////////////////////////////////////
// Characters
////////////////////////////////////////////////////////////////

  /**
   * Return the next character without consuming it, -1 at the end.
   * Line ends (CR LF, CR) read as LF.
   */
  private int peek()
    throws IOException
  {
    if (ahead == NO_CHAR)
    {
      int c = raw();
      if (c == '\r')
      {
        // For a CR that is the last character of the buffer, this refills to see whether an LF
        // follows. fill resets pos, so the LF is looked for at the start of the new data.
        if (pos >= len) fill();
        if (pos < len && buf[pos] == '\n') pos++;
        c = '\n';
      }
      // This is one character of lookahead. ahead is NO_CHAR (-2) when empty, which is distinct
      // from -1 at the end.
      ahead = c;
    }
    return ahead;
  }

  /**
   * Consume and return the next character, -1 at the end.
   */
  private int read()
    throws IOException
  {
    int c = peek();
    if (c >= 0)
    {
      ahead = NO_CHAR;
      // column counts the characters read on the current line, so it is the 1-based column of the
      // last character read. After a newline it is 0.
      if (c == '\n') { line++; column = 0; }
      else column++;
    }
    return c;
  }

  private int raw()
    throws IOException
  {
    if (pos >= len) fill();
    // A char is never negative, so -1 here only means end of input.
    return pos < len ? buf[pos++] : -1;
  }

  private void fill()
    throws IOException
  {
    pos = 0;
    len = 0;
    int n = in.read(buf, 0, buf.length);
    // At the end of input len stays 0, and raw() answers -1.
    if (n > 0) len = n;
  }

  private static boolean isSpace(int c)
  {
    return c == ' ' || c == '\n' || c == '\t' || c == '\r';
  }

  private static boolean isNameStart(int c)
  {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c == ':' || c >= 0xC0;
  }

  private static boolean isNameChar(int c)
  {
    return isNameStart(c) || (c >= '0' && c <= '9') || c == '-' || c == '.' || c == 0xB7;
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  private XException err(String msg)
  {
    // The location is the position reached after the characters already read, not necessarily the
    // start of the fault.
    return new XException(msg, line, column);
  }

  private static byte[] peek(InputStream in, int n)
    throws IOException
  {
    // The stream is reset to the mark, so the bytes looked at are not consumed.
    in.mark(n);
    byte[] b = new byte[n];
    int count = 0;
    // read may return fewer bytes than asked for, so it is repeated until n bytes are read or the
    // input ends.
    while (count < n)
    {
      int r = in.read(b, count, n - count);
      if (r < 0) break;
      count += r;
    }
    in.reset();
    // Short input gives a shorter array, which the 4-byte zip check and startsWith rely on.
    if (count == n) return b;
    byte[] t = new byte[count];
    System.arraycopy(b, 0, t, 0, count);
    return t;
  }

  private static boolean startsWith(byte[] b, int... prefix)
  {
    if (b.length < prefix.length) return false;
    for (int i = 0; i < prefix.length; i++)
    {
      // Bytes are signed in Java. Masking with 0xFF lets values such as 0xEF compare as written.
      if ((b[i] & 0xFF) != prefix[i]) return false;
    }
    return true;
  }

  /**
   * Return the encoding named by an XML declaration at the head of
   * the bytes, else UTF-8.
   */
  private static String declaredEncoding(byte[] head)
  {
    // ISO-8859-1 maps each byte to one char, so the search works on the raw bytes of any
    // ASCII-compatible encoding.
    String s = new String(head, StandardCharsets.ISO_8859_1);
    // The declaration is recognized only at the very first byte.
    if (!s.startsWith("<?xml")) return "UTF-8";
    int end = s.indexOf("?>");
    if (end < 0) return "UTF-8";
    Matcher m = ENCODING.matcher(s.substring(0, end));
    // Group 2 is the name, and \1 requires the same quote at both ends. encoding='ISO-8859-1'
    // gives "ISO-8859-1".
    return m.find() ? m.group(2) : "UTF-8";
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  static final int NONE       = 0;
  static final int EOF        = -1;
  static final int ELEM_START = 1;
  static final int ELEM_END   = 2;
  static final int TEXT       = 3;

  private static final int HEAD_SIZE = 1024;
  private static final int NO_CHAR = -2;
  private static final Pattern ENCODING = Pattern.compile("\\sencoding\\s*=\\s*([\"'])([A-Za-z0-9._:-]+)\\1");

  private final Reader in;
  private final String encoding;
  private final boolean zipped;
  private final char[] buf = new char[8192];
  private int pos;
  private int len;
  private int ahead = NO_CHAR;
  private int line = 1;
  private int column;

  private int type = NONE;
  private String text;
  private boolean ltPending;
  private boolean emptyPending;
  private boolean rootDone;
  private final ArrayList<XElem> stack = new ArrayList<>();
  /**
   * scopes.get(i) holds the namespace declarations of stack.get(i), or null when there are none.
   * Both lists always have the same size.
   */
  private final ArrayList<HashMap<String, String>> scopes = new ArrayList<>();
}
