package javax.baja.nre.util;

import java.util.ArrayList;
import java.util.Locale;

/**
 * TextUtil holds static helpers for working with strings: splitting,
 * replacing, padding, case changes and hex conversion.
 */
public final class TextUtil
{
  private TextUtil() {}

////////////////////////////////////////////////////////////////
// Split and Replace
////////////////////////////////////////////////////////////////

  /**
   * Split a string at each occurrence of a separator character.
   * Every token is kept, including empty ones between adjacent
   * separators or at either end: "a,,b," gives "a", "", "b", "".
   * An empty string gives an empty array.
   */
  public static String[] split(String s, char separator)
  {
    // An empty string must give no tokens; without this check the final add would return one empty
    // token.
    if (s.isEmpty()) return new String[0];
    ArrayList<String> tokens = new ArrayList<>();
    int start = 0;
    int n = s.length();
    for (int i=0; i<n; ++i)
    {
      if (s.charAt(i) == separator)
      {
        // The token ends just before the separator; start then moves past it, so adjacent
        // separators give an empty token.
        tokens.add(s.substring(start, i));
        start = i+1;
      }
    }
    // The text after the last separator is always added, so "a," gives "a" and "".
    tokens.add(s.substring(start));
    return tokens.toArray(new String[tokens.size()]);
  }

  /**
   * Replace every occurrence of from in s with to, scanning left to
   * right without rescanning replaced text. An empty from leaves s
   * unchanged.
   */
  public static String replace(String s, String from, String to)
  {
    // An empty from must return here: indexOf of "" finds a match at start every time, and start
    // would never advance, so the loop would not end.
    if (from.isEmpty()) return s;
    int i = s.indexOf(from);
    // With no match, s itself is returned and no builder is made.
    if (i < 0) return s;
    StringBuilder buf = new StringBuilder(s.length());
    int start = 0;
    while (i >= 0)
    {
      buf.append(s, start, i).append(to);
      // Searching again from the end of the match keeps replaced text from being rescanned:
      // replacing "aa" with "b" in "aaa" gives "ba".
      start = i + from.length();
      i = s.indexOf(from, start);
    }
    buf.append(s, start, s.length());
    return buf.toString();
  }

////////////////////////////////////////////////////////////////
// Padding
////////////////////////////////////////////////////////////////

  /**
   * Pad s with trailing spaces up to width characters, so that
   * columns line up left-justified. A string already at least
   * width long is returned unchanged.
   */
  public static String pad(String s, int width)
  {
    if (s.length() >= width) return s;
    return s + getSpaces(width - s.length());
  }

  /**
   * Pad s on its right side with spaces up to width characters;
   * the same as pad. A string already at least width long is
   * returned unchanged.
   */
  public static String padRight(String s, int width)
  {
    return pad(s, width);
  }

  /**
   * Get a string of n spaces; zero or less gives "".
   */
  public static String getSpaces(int n)
  {
    if (n <= 0) return "";
    char[] c = new char[n];
    for (int i=0; i<n; ++i) c[i] = ' ';
    return new String(c);
  }

////////////////////////////////////////////////////////////////
// Case
////////////////////////////////////////////////////////////////

  /**
   * Lower case s independently of the default locale.
   */
  public static String toLowerCase(String s)
  {
    // Locale.ROOT keeps results fixed, e.g. "I" does not become a dotless i under a Turkish
    // default locale.
    return s.toLowerCase(Locale.ROOT);
  }

  /**
   * Upper case s independently of the default locale.
   */
  public static String toUpperCase(String s)
  {
    return s.toUpperCase(Locale.ROOT);
  }

  /**
   * Upper case the first character of s: "fooBar" gives "FooBar".
   */
  public static String capitalize(String s)
  {
    if (s.isEmpty() || Character.isUpperCase(s.charAt(0))) return s;
    return Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  /**
   * Turn an identifier into words for display: the first character
   * is capitalized and a space starts each new word, where a word
   * begins at an upper case letter that follows a lower case letter
   * or digit, or at the last capital of a run of capitals that is
   * followed by a lower case letter. "fooBar" gives "Foo Bar" and
   * "HTTPBasicScheme" gives "HTTP Basic Scheme".
   */
  public static String toFriendly(String s)
  {
    int n = s.length();
    if (n == 0) return s;
    StringBuilder buf = new StringBuilder(n + 8);
    // The first character is upper cased even when it is not a letter that starts a word.
    buf.append(Character.toUpperCase(s.charAt(0)));
    for (int i=1; i<n; ++i)
    {
      char c = s.charAt(i);
      if (Character.isUpperCase(c))
      {
        char prev = s.charAt(i-1);
        boolean afterLower = Character.isLowerCase(prev) || Character.isDigit(prev);
        // The bound check keeps the look-ahead inside s. In "HTTPBasic" only the 'B' has an upper
        // case letter before it and a lower case letter after it, so one space goes before 'B' and
        // none inside "HTTP".
        boolean endOfCaps = Character.isUpperCase(prev) && i+1 < n && Character.isLowerCase(s.charAt(i+1));
        if (afterLower || endOfCaps) buf.append(' ');
      }
      buf.append(c);
    }
    return buf.toString();
  }

////////////////////////////////////////////////////////////////
// Names
////////////////////////////////////////////////////////////////

  /**
   * Get the name of a class without its package: "java.lang.String"
   * gives "String", a nested class keeps its outer name ("Map$Entry"),
   * and an array gives its component name followed by "[]".
   */
  public static String getClassName(Class<?> cls)
  {
    // Arrays recurse on the component type, so int[][] gives "int[][]" rather than the raw array
    // name.
    if (cls.isArray()) return getClassName(cls.getComponentType()) + "[]";
    String name = cls.getName();
    // With no '.', lastIndexOf gives -1 and the whole name is kept. A '$' is not cut, so nested
    // classes keep their outer name.
    return name.substring(name.lastIndexOf('.') + 1);
  }

////////////////////////////////////////////////////////////////
// Hex
////////////////////////////////////////////////////////////////

  /**
   * Encode bytes as a string of lower case hex digits, two per byte.
   */
  public static String bytesToHexString(byte[] bytes)
  {
    char[] c = new char[bytes.length*2];
    for (int i=0; i<bytes.length; ++i)
    {
      // The shift sign-extends a negative byte, so the mask is needed: byte -1 gives 'f' and 'f'.
      c[2*i]   = HEX[(bytes[i] >> 4) & 0xf];
      c[2*i+1] = HEX[bytes[i] & 0xf];
    }
    return new String(c);
  }

  /**
   * Get the value 0 to 15 of a hex digit, upper or lower case.
   *
   * @throws IllegalArgumentException if c is not a hex digit.
   */
  public static int hexCharToInt(char c)
  {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    throw new IllegalArgumentException("Not a hex digit: " + c);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final char[] HEX = "0123456789abcdef".toCharArray();
}
