package javax.baja.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFormat is a text pattern whose substitutions are filled in from a
 * target object when it is formatted.  Text outside percent signs is
 * copied as it stands and "%%" gives one percent sign.  Between two
 * percent signs stands one substitution:
 * <ul>
 * <li><code>%a.b.c%</code> walks the path from the target: a step on a
 *   complex reads the slot of that name; a step on another object, or
 *   on a complex without that slot, calls its public getter (getA(),
 *   isA() or a(), with no argument or the Context).  The value found is written
 *   with toString(cx).</li>
 * <li><code>%a.b|text%</code> writes text when the path cannot be
 *   resolved or gives null.</li>
 * <li><code>%lexicon(module:key)%</code> writes the lexicon text of the
 *   key (the key itself if there is none), and
 *   <code>%lexicon(module:key:arg0:arg1)%</code> fills the arguments into
 *   it by MessageFormat ({0}, {1}, ...).</li>
 * </ul>
 * Inside a substitution a backslash takes the next character literally.
 * A path that cannot be resolved and has no fallback text is written
 * back as its substitution, percent signs included.
 */
public final class BFormat
  extends BSimple
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Make a format from its pattern.
   */
  public static BFormat make(String pattern)
  {
    if (pattern == null) throw new NullPointerException("pattern");
    // The empty pattern answers the shared NULL, so make("") is NULL.
    if (pattern.isEmpty()) return NULL;
    return new BFormat(pattern);
  }

  private BFormat(String pattern)
  {
    this.pattern = pattern;
  }

////////////////////////////////////////////////////////////////
// Format
////////////////////////////////////////////////////////////////

  /**
   * Get the pattern text.
   */
  public String getFormat()
  {
    return pattern;
  }

  /**
   * Format the pattern against the target object with no context.
   */
  public String format(Object obj)
  {
    return format(pattern, obj, null);
  }

  /**
   * Format the pattern against the target object.
   */
  public String format(Object obj, Context cx)
  {
    return format(pattern, obj, cx);
  }

  /**
   * Format a pattern against the target object.
   */
  public static String format(String pattern, Object obj, Context cx)
  {
    StringBuilder out = new StringBuilder(pattern.length() + 16);
    int len = pattern.length();
    int i = 0;
    while (i < len)
    {
      char ch = pattern.charAt(i);
      if (ch != '%')
      {
        out.append(ch);
        ++i;
        continue;
      }

      // "%%" is a literal percent sign
      if (i + 1 < len && pattern.charAt(i + 1) == '%')
      {
        out.append('%');
        i += 2;
        continue;
      }

      // find the closing percent sign, skipping escaped characters
      int end = i + 1;
      while (end < len && pattern.charAt(end) != '%')
      {
        // A backslash skips the next character, so "\%" does not close a substitution, e.g.
        // "%a\%b%" closes only at the last percent.
        if (pattern.charAt(end) == '\\') ++end;
        ++end;
      }

      // an unclosed substitution is plain text
      if (end >= len)
      {
        // The rest of the pattern, opening percent included, is copied as it stands, e.g. "50%
        // off" formats to "50% off".
        out.append(pattern, i, len);
        break;
      }

      // Escapes stay in the text passed on; substitute unescapes each part itself.
      out.append(substitute(pattern.substring(i + 1, end), obj, cx));
      i = end + 1;
    }
    return out.toString();
  }

  /**
   * Make the pattern which formats to the lexicon text of the message
   * key in the lexicon of the module lexCategory, filled with subs.
   * With no lexCategory the pattern formats to the message itself,
   * filled with subs by MessageFormat when there are any.
   */
  public static String getLexiconPattern(String message, String lexCategory, String[] subs)
  {
    if (lexCategory == null || lexCategory.isEmpty())
    {
      String text = message;
      // Without subs the message is not run through MessageFormat, so braces and quotes in it stay
      // as written.
      if (subs != null && subs.length > 0) text = MessageFormat.format(message, (Object[])subs);
      // Percent signs are doubled so the pattern formats back to the text, e.g. "100%" becomes
      // "100%%", which formats to "100%".
      return text.replace("%", "%%");
    }

    StringBuilder s = new StringBuilder();
    s.append('%').append(LEXICON).append('(');
    // Escaping keeps a ':' or ')' in the category, message or args from splitting the parts or
    // ending the substitution when it is parsed.
    escape(s, lexCategory);
    s.append(':');
    escape(s, message);
    if (subs != null)
    {
      for (String sub : subs)
      {
        s.append(':');
        // A null argument is written as the text "null".
        escape(s, sub == null ? "null" : sub);
      }
    }
    s.append(")%");
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Substitution
////////////////////////////////////////////////////////////////

  /**
   * Evaluate one substitution (the text between the percent signs).
   */
  private static String substitute(String expr, Object obj, Context cx)
  {
    // The lexicon form is checked before the path form, so this text is never resolved as a path.
    if (expr.startsWith(LEXICON + "(") && expr.endsWith(")"))
    {
      String lex = lexicon(expr.substring(LEXICON.length() + 1, expr.length() - 1), cx);
      if (lex != null) return lex;
      // lexicon answers null only when the body has no key; the substitution is then written back
      // as it stands.
      return '%' + expr + '%';
    }

    List<String> parts = split(expr, '|');
    String path = parts.get(0);
    String fallback = null;
    // The fallback is everything after the first unescaped '|', so further '|' signs belong to it,
    // e.g. "a|x|y" falls back to "x|y".
    if (parts.size() > 1) fallback = expr.substring(indexOfUnescaped(expr, '|') + 1);

    String value = resolve(path, obj, cx);
    if (value != null) return value;
    if (fallback != null) return unescape(fallback);
    // An unresolved path with no fallback is written back with its percent signs and escapes as
    // written.
    return '%' + expr + '%';
  }

  /**
   * Get the lexicon text for "module:key[:arg...]" filled with the
   * arguments by MessageFormat; the key itself stands for the text when
   * the lexicon lacks it or the module cannot be loaded.  Null if the
   * body has no key.
   */
  private static String lexicon(String body, Context cx)
  {
    List<String> parts = split(body, ':');
    if (parts.size() < 2) return null;
    String key = unescape(parts.get(1));
    String text = key;
    try
    {
      text = Lexicon.make(unescape(parts.get(0)), cx).get(key, key);
    }
    catch (RuntimeException e)
    {
      // module or lexicon not found: the key stands for the text
    }
    if (parts.size() == 2) return text;
    Object[] args = new Object[parts.size() - 2];
    for (int i = 0; i < args.length; ++i) args[i] = unescape(parts.get(i + 2));
    try
    {
      // A pattern MessageFormat rejects leaves the text unfilled instead of failing the format.
      return MessageFormat.format(text, args);
    }
    catch (IllegalArgumentException e)
    {
      return text;
    }
  }

  /**
   * Walk the dotted path from obj and return the text of the value
   * found, or null if a step fails or the value is null.
   */
  private static String resolve(String path, Object obj, Context cx)
  {
    Object cur = obj;
    for (String step : split(path, '.'))
    {
      // Steps are unescaped and trimmed, so "a . b" walks like "a.b". An empty step such as
      // "a..b", or a null value along the way, leaves the path unresolved.
      String name = unescape(step).trim();
      if (cur == null || name.isEmpty()) return null;
      try
      {
        Object next = null;
        // A null from the slot lookup falls back to a getter of the same name.
        if (cur instanceof BComplex) next = ((BComplex)cur).get(name);
        cur = (next != null) ? next : invokeGetter(cur, name, cx);
      }
      catch (Exception e)
      {
        // Any failure, including a getter that throws, leaves the path unresolved rather than
        // failing the format.
        return null;
      }
    }
    if (cur == null) return null;
    if (cur instanceof BObject) return ((BObject)cur).toString(cx);
    return cur.toString();
  }

  /**
   * Call the public getter for the name: getName(), isName() or name(),
   * taking no argument or a Context.
   */
  private static Object invokeGetter(Object target, String name, Context cx)
    throws Exception
  {
    // The first letter is capitalized, e.g. "displayName" tries getDisplayName, isDisplayName,
    // then displayName.
    String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
    String[] names = { "get" + cap, "is" + cap, name };
    for (String n : names)
    {
      for (Class<?>[] params : GETTER_PARAMS)
      {
        Method m;
        try
        {
          // getMethod finds only public methods, inherited ones included.
          m = target.getClass().getMethod(n, params);
        }
        catch (NoSuchMethodException e)
        {
          continue;
        }
        // A static or void method of a matching name is skipped, and the next candidate is tried.
        if (Modifier.isStatic(m.getModifiers()) || m.getReturnType() == void.class) continue;
        // Without this, a public method declared in a non-public class cannot be invoked
        // reflectively.
        m.setAccessible(true);
        return (params.length == 0) ? m.invoke(target) : m.invoke(target, cx);
      }
    }
    throw new NoSuchMethodException(name);
  }

////////////////////////////////////////////////////////////////
// Escapes
////////////////////////////////////////////////////////////////

  /**
   * Split at the unescaped separators, keeping the escapes in the parts.
   */
  private static List<String> split(String s, char sep)
  {
    List<String> parts = new ArrayList<>();
    int start = 0;
    int len = s.length();
    for (int i = 0; i < len; ++i)
    {
      char ch = s.charAt(i);
      // The escaped character is skipped as a separator but kept in the part, with its backslash.
      if (ch == '\\') { ++i; continue; }
      if (ch == sep)
      {
        parts.add(s.substring(start, i));
        start = i + 1;
      }
    }
    // There is always at least one part; "" gives one empty part.
    parts.add(s.substring(start));
    return parts;
  }

  private static int indexOfUnescaped(String s, char ch)
  {
    for (int i = 0; i < s.length(); ++i)
    {
      char c = s.charAt(i);
      // This skips escapes the same way split does, so the index found agrees with split's first
      // '|'.
      if (c == '\\') { ++i; continue; }
      if (c == ch) return i;
    }
    return -1;
  }

  private static String unescape(String s)
  {
    if (s.indexOf('\\') < 0) return s;
    StringBuilder b = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); ++i)
    {
      char ch = s.charAt(i);
      // A lone backslash at the end is kept as a backslash.
      if (ch == '\\' && i + 1 < s.length()) ch = s.charAt(++i);
      b.append(ch);
    }
    return b.toString();
  }

  private static void escape(StringBuilder b, String s)
  {
    for (int i = 0; i < s.length(); ++i)
    {
      char ch = s.charAt(i);
      // Every character that format, split or the lexicon parse treats specially is escaped.
      if (ch == '\\' || ch == ':' || ch == '%' || ch == '(' || ch == ')' || ch == '|') b.append('\\');
      b.append(ch);
    }
  }

////////////////////////////////////////////////////////////////
// BSimple
////////////////////////////////////////////////////////////////

  /**
   * The empty pattern is NULL.
   */
  public boolean isNull()
  {
    return pattern.isEmpty();
  }

  public int hashCode()
  {
    return pattern.hashCode();
  }

  public boolean equals(Object obj)
  {
    if (obj == this) return true;
    if (!(obj instanceof BFormat)) return false;
    return pattern.equals(((BFormat)obj).pattern);
  }

  /**
   * The pattern text.
   */
  public String toString(Context cx)
  {
    return pattern;
  }

  public void encode(DataOutput out)
    throws IOException
  {
    out.writeUTF(pattern);
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    // Going through make gives NULL for an empty pattern.
    return make(in.readUTF());
  }

  /**
   * The pattern text.
   */
  public String encodeToString()
  {
    return pattern;
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    return make(s);
  }

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final String LEXICON = "lexicon";
  /**
   * Order matters: the no-argument form is tried before the Context form.
   */
  private static final Class<?>[][] GETTER_PARAMS = { {}, { Context.class } };

  private final String pattern;

  /**
   * The empty pattern.
   */
  public static final BFormat NULL = new BFormat("");
  public static final BFormat DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BFormat.class);
}
