/*
 * Version parts compare as numbers from the left, and a prefix sorts before any longer version
 * that extends it. The tests also cover null and empty strings and which malformed strings are
 * refused.
 */
package javax.baja.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Tests the ordering and parsing rules of Version.
 */
public class VersionTest
{
  @Test
  public void comparesPartsNumericallyFromTheLeft()
  {
    // 10 > 9 as numbers, whereas comparing the strings would put "4.10" below "4.9".
    assertTrue(new Version("4.10").compareTo(new Version("4.9")) > 0);
    assertTrue(new Version("3.8.1").compareTo(new Version("4.0")) < 0);
    assertEquals(0, new Version("4.1.2").compareTo(new Version("4.1.2")));
    assertEquals(new Version("4.1.2"), new Version(new int[] { 4, 1, 2 }));
  }

  @Test
  public void longerVersionIsNewerWhenOtherIsPrefix()
  {
    // The shared parts are equal, so the longer version is newer: the trailing zero counts, and
    // the two are not equal.
    assertTrue(new Version("4.1").compareTo(new Version("4.1.0")) < 0);
    assertTrue(new Version("4.1.2").compareTo(new Version("4.1")) > 0);
    assertFalse(new Version("4.1").equals(new Version("4.1.0")));
    // NULL sorts below ZERO.
    assertTrue(Version.NULL.compareTo(Version.ZERO) < 0);
  }

  @Test
  public void nullOrEmptyStringIsTheNullVersion()
  {
    assertEquals(Version.NULL, new Version((String)null));
    assertEquals(Version.NULL, new Version(""));
    assertEquals("", Version.NULL.toString());
    // major() of NULL gives 0 rather than throwing.
    assertEquals(0, Version.NULL.major());
  }

  @Test
  public void rejectsMalformedStrings()
  {
    // Each string has an empty part, a non-digit, a sign or a leading space, and each must raise
    // NumberFormatException.
    for (String s : new String[] { "4..1", "4.", ".4", "4.x", "-1", "4.+1", " 4" })
    {
      try
      {
        new Version(s);
        fail("accepted " + s);
      }
      catch (NumberFormatException expected)
      {
      }
    }
  }
}
