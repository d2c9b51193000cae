package javax.baja.job;

import com.tridium.util.ThrowableUtil;

import javax.baja.sys.BAbsTime;
import javax.baja.util.BFormat;

/**
 * JobLogItem is one entry of a JobLog: a kind id (0 message,
 * 1 started, 3 success, 4 failed), a timestamp, a message and
 * optional details such as a stack trace.
 */
public final class JobLogItem
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Make an item with a plain message.
   */
  public JobLogItem(int id, String message)
  {
    this(id, message, null, null, null);
  }

  /**
   * Make an item with a plain message and the stack trace of the cause.
   */
  public JobLogItem(int id, String message, Throwable cause)
  {
    this(id, message, null, null, cause);
  }

  /**
   * Make an item whose message is a pattern of the given lexicon
   * category, formatted with the arguments.
   */
  public JobLogItem(int id, String message, String lexCategory, String[] args)
  {
    this(id, message, lexCategory, args, null);
  }

  /**
   * Make an item whose message is a pattern of the given lexicon
   * category, formatted with the arguments, with the stack trace of
   * the cause.  With no category the message is kept as is.
   */
  public JobLogItem(int id, String message, String lexCategory, String[] args, Throwable cause)
  {
    this.id = id;
    // The time is taken when the item is made, not when it is encoded.
    this.timestamp = BAbsTime.make();
    // a plain message is kept as is, like the text JobLog.end() appends
    if (message == null) this.message = "";
    else if (lexCategory == null) this.message = message;
    else this.message = BFormat.getLexiconPattern(message, lexCategory, args);
    // Details stay null without a cause, and encode then writes only three fields.
    if (cause != null) this.details = ThrowableUtil.dumpToString(cause);
  }

  private JobLogItem(int id, BAbsTime timestamp, String message, String details)
  {
    this.id = id;
    this.timestamp = timestamp;
    this.message = message;
    this.details = details;
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  /**
   * Encode this item on one line: id, timestamp millis, message and
   * details separated by ';', with '\', ';' and line breaks escaped.
   */
  public String encode()
  {
    StringBuilder s = new StringBuilder();
    // For example, id 0, time 1000 and message a;b encode as 0;1000;a\;b.
    s.append(id).append(';').append(timestamp.getMillis()).append(';');
    escape(s, message);
    if (details != null)
    {
      s.append(';');
      escape(s, details);
    }
    return s.toString();
  }

  /**
   * Decode an item from the string made by encode().
   */
  public static JobLogItem decode(String s)
    throws Exception
  {
    String[] parts = new String[4];
    int n = 0;
    StringBuilder cur = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      // A backslash escapes the next char: \n and \r become line breaks, and anything else stands
      // for itself. A trailing lone backslash is kept as text.
      if (c == '\\' && i + 1 < s.length())
      {
        char e = s.charAt(++i);
        cur.append(e == 'n' ? '\n' : e == 'r' ? '\r' : e);
      }
      else if (c == ';')
      {
        // A fourth separator means more than four fields.
        if (n == 3) throw new IllegalArgumentException("Invalid job log item: " + s);
        parts[n++] = cur.toString();
        cur.setLength(0);
      }
      else
      {
        cur.append(c);
      }
    }
    // The text after the last separator is the final field, and at least id, time and message are
    // required.
    parts[n++] = cur.toString();
    if (n < 3) throw new IllegalArgumentException("Invalid job log item: " + s);

    // With only three fields parts[3] is null, so details stay null.
    return new JobLogItem(Integer.parseInt(parts[0]), BAbsTime.make(Long.parseLong(parts[1])),
      parts[2], parts[3]);
  }

  /**
   * Escaping the backslash itself lets decode tell an escaped ';' from a field separator.
   */
  private static void escape(StringBuilder s, String text)
  {
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      switch (c)
      {
        case '\\': s.append("\\\\"); break;
        case ';':  s.append("\\;"); break;
        case '\n': s.append("\\n"); break;
        case '\r': s.append("\\r"); break;
        default:   s.append(c);
      }
    }
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public String toString()
  {
    return encode();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  int id;
  BAbsTime timestamp;
  String message;
  String details;
}
