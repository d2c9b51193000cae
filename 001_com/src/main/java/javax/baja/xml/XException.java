package javax.baja.xml;

/**
 * XException reports malformed XML, or XML that does not have the
 * content a reader expects. When the place of the problem is known,
 * the message ends with its line and column, e.g. "Bad entity [3:14]".
 */
public class XException extends RuntimeException
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Create an exception for a message at a line and column of the
   * document, with a cause.
   *
   * @param msg the detail message
   * @param line the line, starting at 1 (0 if unknown)
   * @param column the column, starting at 1 (0 if unknown)
   * @param cause the wrapped throwable, or null
   */
  public XException(String msg, int line, int column, Throwable cause)
  {
    super(msg + location(line, column), cause);
  }

  /**
   * Create an exception for a message at a line and column of the
   * document.
   *
   * @param msg the detail message
   * @param line the line, starting at 1 (0 if unknown)
   * @param column the column, starting at 1 (0 if unknown)
   */
  public XException(String msg, int line, int column)
  {
    this(msg, line, column, null);
  }

  /**
   * Create an exception about an element; the location is the
   * line where the element was read (none for a built element).
   *
   * @param msg the detail message
   * @param elem the element at fault
   */
  public XException(String msg, XElem elem)
  {
    // An element has no column here, so the suffix is " [line N]", or nothing when the line is 0.
    this(msg, elem == null ? 0 : elem.line(), 0, null);
  }

  /**
   * Create an exception at the parser's current line and column.
   *
   * @param msg the detail message
   * @param parser the parser reading the document
   */
  public XException(String msg, XParser parser)
  {
    this(msg, parser == null ? 0 : parser.line(), parser == null ? 0 : parser.column(), null);
  }

  /**
   * Create an exception that wraps a cause; the detail message is
   * taken from the cause.
   *
   * @param cause the wrapped throwable
   */
  public XException(Throwable cause)
  {
    // No location is added. The message is the cause's toString(), or null for a null cause.
    super(cause);
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  private static String location(int line, int column)
  {
    if (line <= 0) return "";
    if (column <= 0) return " [line " + line + ']';
    return " [" + line + ':' + column + ']';
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final long serialVersionUID = 1L;
}
