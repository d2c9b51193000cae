package javax.baja.xml;

/**
 * XText is a run of character data inside an element. The string
 * is kept as read, with entities and CDATA sections already
 * resolved, and is escaped again when written.
 */
public class XText
  extends XContent
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Create a text node holding the given string.
   *
   * @param text the character data, not null
   */
  public XText(String text)
  {
    // A null is rejected here rather than when the text is written.
    if (text == null) throw new NullPointerException("text");
    this.text = text;
  }

////////////////////////////////////////////////////////////////
// Output
////////////////////////////////////////////////////////////////

  /**
   * Write the text, escaped for element content.
   *
   * @param out the writer to write to
   */
  public void write(XWriter out)
  {
    // Newlines and tabs are kept literally in element content, where a reader keeps them. Carriage
    // returns and control characters still become references.
    out.w(XWriter.safeToString(text, false));
  }

  /**
   * Return the character data.
   */
  public String toString()
  {
    return text;
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  XContent dup()
  {
    // The string is immutable, so the copy can share it.
    return new XText(text);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  final String text;
}
