package javax.baja.util;

import java.util.Arrays;

/**
 * Version is an immutable dotted version number such as "4.1.2":
 * a sequence of non-negative decimal integers separated by dots.
 * <p>
 * Versions compare part by part, numerically, from the left, so
 * "4.10" is newer than "4.9".  When one version is a prefix of the
 * other, the longer one is newer: "4.1" &lt; "4.1.0" &lt; "4.1.2".
 * Two versions are equal when they have the same parts.
 */
public class Version
  implements Comparable<Version>
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /**
   * The empty version, with no parts; its string form is "".
   * It is older than every other version.
   */
  public static final Version NULL = new Version(new int[0]);

  /**
   * The version "0".
   */
  public static final Version ZERO = new Version(new int[] { 0 });

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Parse a dotted version string such as "4.1.2".  A null or
   * empty string gives a version equal to {@link #NULL}.
   *
   * @throws NumberFormatException if the string is not a dot
   *   separated list of decimal integers
   */
  public Version(String s)
  {
    if (s == null || s.isEmpty())
    {
      this.parts = new int[0];
      return;
    }

    // The limit of -1 keeps trailing empty tokens, so "4.1." is rejected like "4..1" instead of
    // parsing as "4.1".
    String[] tokens = s.split("\\.", -1);
    int[] p = new int[tokens.length];
    for (int i = 0; i < tokens.length; ++i)
    {
      String t = tokens[i];
      if (t.isEmpty()) throw new NumberFormatException("Invalid version: " + s);
      for (int j = 0; j < t.length(); ++j)
      {
        char c = t.charAt(j);
        // Only digits are allowed, which rejects the "+" or "-" sign that parseInt would accept,
        // so "4.-1" throws.
        if (c < '0' || c > '9') throw new NumberFormatException("Invalid version: " + s);
      }
      // This can still throw for a part above Integer.MAX_VALUE, such as "4.99999999999". Leading
      // zeros are dropped, so "04.1" equals "4.1".
      p[i] = Integer.parseInt(t);
    }
    this.parts = p;
  }

  /**
   * Create a version from its parts, most significant first;
   * for example { 4, 1 } gives "4.1".
   */
  public Version(int[] parts)
  {
    // The array is cloned so later changes to the caller's array cannot alter this version. A null
    // array throws.
    this.parts = parts.clone();
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the first part, or 0 if the version has no parts.
   */
  public int major()
  {
    // NULL and ZERO both report a major of 0, yet they differ in equals and compareTo.
    return (parts.length > 0) ? parts[0] : 0;
  }

  /**
   * Get the second part, or 0 if the version has fewer than two parts.
   */
  public int minor()
  {
    return (parts.length > 1) ? parts[1] : 0;
  }

////////////////////////////////////////////////////////////////
// Comparison
////////////////////////////////////////////////////////////////

  /**
   * Compare part by part; when one version is a prefix of the
   * other, the longer one is greater.
   *
   * @return a negative number, zero or a positive number as this
   *   version is older than, equal to or newer than the other
   */
  @Override
  public int compareTo(Version other)
  {
    int n = Math.min(parts.length, other.parts.length);
    for (int i = 0; i < n; ++i)
    {
      // Integer.compare cannot overflow, unlike subtraction. For "4.10" against "4.9", 10 > 9
      // gives a positive result.
      if (parts[i] != other.parts[i]) return Integer.compare(parts[i], other.parts[i]);
    }
    // When all shared parts match, the longer version is newer. "4.1" against "4.1.0" compares
    // lengths 2 and 3 and gives a negative result. NULL, with length 0, is older than every
    // version that has parts.
    return Integer.compare(parts.length, other.parts.length);
  }

  /**
   * Two versions are equal when they have the same parts.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj) return true;
    if (!(obj instanceof Version)) return false;
    // "4.1" and "4.1.0" are not equal, which matches compareTo returning nonzero for them.
    return Arrays.equals(parts, ((Version)obj).parts);
  }

  /**
   * Hash of the parts, consistent with equals.
   */
  @Override
  public int hashCode()
  {
    return Arrays.hashCode(parts);
  }

  /**
   * Get the dotted string form, for example "4.1.2".
   */
  @Override
  public String toString()
  {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < parts.length; ++i)
    {
      if (i > 0) s.append('.');
      s.append(parts[i]);
    }
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final int[] parts;
}
