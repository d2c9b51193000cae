package javax.baja.util;

/**
 * PatternFilter accepts the strings which match a simple wildcard
 * pattern: '*' matches any run of characters (including none), '?'
 * matches exactly one character, and every other character matches
 * itself.  Matching is case sensitive and covers the whole string.
 */
public class PatternFilter
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Create a filter for the specified pattern.
   */
  public PatternFilter(String pattern)
  {
    this.pattern = pattern;
  }

////////////////////////////////////////////////////////////////
// Filter
////////////////////////////////////////////////////////////////

  /**
   * Return true if the whole string matches the pattern.
   */
  public boolean accept(String s)
  {
    int p = 0;
    int i = 0;
    int starP = -1;
    int starI = 0;
    int plen = pattern.length();
    int slen = s.length();

    // An empty string skips the loop and matches only a pattern of stars, such as "" or "*".
    while (i < slen)
    {
      if (p < plen && pattern.charAt(p) == '*')
      {
        // remember the star; first try to let it match nothing
        starP = p++;
        // The star first matches nothing; starI marks where it would start absorbing characters.
        starI = i;
      }
      else if (p < plen && (pattern.charAt(p) == '?' || pattern.charAt(p) == s.charAt(i)))
      {
        ++p;
        ++i;
      }
      else if (starP >= 0)
      {
        // let the last star absorb one more character and retry
        p = starP + 1;
        // Only the last star seen is retried, taking one more character each time.
        i = ++starI;
      }
      else
      {
        return false;
      }
    }

    // only stars may remain in the pattern
    while (p < plen && pattern.charAt(p) == '*') ++p;
    // Example: "a*c" accepts "abc" and "ac" but rejects "abd".
    return p == plen;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final String pattern;
}
