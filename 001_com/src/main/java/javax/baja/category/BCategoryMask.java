package javax.baja.category;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCategoryMask
 *
 */
public final class BCategoryMask
  extends BSimple
{

////////////////////////////////////////////////////////////////
// BValue
////////////////////////////////////////////////////////////////

  @Override
  public boolean isNull() { return this==NULL; }

  /**
   * Both checks compare identity; this works because make returns cached singletons.
   */
  public boolean isWildcard() { return this==WILDCARD; }

////////////////////////////////////////////////////////////////
// Operations
////////////////////////////////////////////////////////////////

  /**
   * Return number of bits represented by this category.
   */
  public int size()
  {
    // Counts bits up to the highest set bit; the leading digit is never '0'. Example: "1f" is 8
    // bits, minus 3 for the top digit 1, which gives 5.
    int nbits = hex.length() * 4;
    if (nbits > 0)
    {
      char c = hex.charAt(0);
      int nybble = c <= '9' ? c - '0' : c - 'a' + 10;
      if ((nybble & 0x8) != 0) return nbits;
      if ((nybble & 0x4) != 0) return nbits-1;
      if ((nybble & 0x2) != 0) return nbits-2;
      if ((nybble & 0x1) != 0) return nbits-3;
    }
    return nbits;
  }

  /**
   * Check if the bit specified by index is set
   * to 1 or 0 in this category.
   */
  public boolean get(int index)
  {
    // check index
    if (index < 1) throw new IllegalArgumentException("index < 1");

    // all bits turned on for wildcard
    if (this == WILDCARD) return true;

    // (index-1)/4 is offset from right into array
    int i = index-1;
    // Bit 1 is the lowest bit of the last hex digit. Example: index 6 gives digit offset 1 from
    // the right, bit 1.
    int idx = i / 4;
    int bit = i % 4;

    // if greater than array size, always false
    int last = hex.length();
    // Bits beyond the stored digits read as 0.
    if (idx >= last) return false;

    // convert ASCII character to integer nybble
    char c = hex.charAt(last-idx-1);
    int nybble = c <= '9' ? c - '0' : c - 'a' + 10;

    // now check the bit
    return (nybble & (1<<bit)) != 0;
  }

  /**
   * Return a category mask which has the bitwise ORed
   * mask specified by a and b.
   */
  public static BCategoryMask or(BCategoryMask a, BCategoryMask b)
  {
    // easy cases
    if (a == WILDCARD || b == WILDCARD) return WILDCARD;
    // Masks are interned, so identical masks are the same object.
    if (a == b) return a;

    // get each mask as hex string where c is
    // always the smaller string and d is the
    // bigger with x and y being number of hex
    // digits in each
    String c, d;
    int    x, y;
    String a1 = a.hex;
    String b1 = b.hex;
    int ax = a1.length();
    int bx = b1.length();
    // An empty (NULL) mask contributes no bits, so the other mask is returned unchanged.
    if (ax == 0) return b;
    if (bx == 0) return a;
    // The shorter string is right-aligned against the longer one; the extra leading digits are
    // copied as they are.
    if (ax < bx) { c = a1; x = ax; d = b1; y = bx; }
    else         { c = b1; x = bx; d = a1; y = ax; }

    // we know result has y digits
    char[] r = new char[y];
    int j = 0;

    // just copy straight higher digits from d
    for (int i=0; i<y-x; ++i)
      r[j++] = d.charAt(i);

    // now get each digit we need to OR and joint
    int offset = y - x;
    for (int i=0; i<x; ++i)
    {
      // get hex digits and OR them
      char    c1 = c.charAt(i);
      // Decodes one lowercase hex digit; make only accepts characters 0-9 and a-f.
      int    dig1 = c1 <= '9' ? c1 - '0' : c1 - 'a' + 10;
      char    c2 = d.charAt(i+offset);
      int    dig2 = c2 <= '9' ? c2 - '0' : c2 - 'a' + 10;
      int     dig = dig1 | dig2;

      // convert result back to a hex digit
      char    c3 = dig < 10 ? (char)('0'+dig) : (char)('a'+(dig-10));

      // stuff into result digit array
      r[j++] = c3;
    }

    // construct result string
    return make(new String(r));
  }

  /**
   * Return a category mask which has the bitwise ANDed
   * mask specified by a and b.
   */
  public static BCategoryMask and(BCategoryMask a, BCategoryMask b)
  {
    // easy cases
    if (a == WILDCARD) return b;
    // The wildcard acts as all ones, so ANDing with it returns the other mask.
    if (b == WILDCARD) return a;
    if (a == b) return a;

    // get each mask as hex string where c is
    // always the smaller string and d is the
    // bigger with x and y being number of hex
    // digits in each
    String c, d;
    int    x, y;
    String a1 = a.hex;
    String b1 = b.hex;
    int ax = a1.length();
    int bx = b1.length();
    // ANDing with an empty mask always gives NULL.
    if (ax == 0) return NULL;
    if (bx == 0) return NULL;
    if (ax < bx) { c = a1; x = ax; d = b1; y = bx; }
    else         { c = b1; x = bx; d = a1; y = ax; }

    // we know result has x digits
    char[] r = new char[x];
    int j = 0;

    // now get each digit we need to AND and join
    int offset = y - x;
    for (int i=0; i<x; ++i)
    {
      // get hex digits and AND them
      char    c1 = c.charAt(i);
      int    dig1 = c1 <= '9' ? c1 - '0' : c1 - 'a' + 10;
      char    c2 = d.charAt(i+offset);
      int    dig2 = c2 <= '9' ? c2 - '0' : c2 - 'a' + 10;
      int     dig = dig1 & dig2;

      // convert result back to a hex digit
      char    c3 = dig < 10 ? (char)('0'+dig) : (char)('a'+(dig-10));

      // stuff into result digit array
      r[j++] = c3;
    }

    // drop leading zeros
    int k = 0;
    while (k<r.length && r[k] == '0') ++k;
    // Leading zeros are stripped because make rejects them; a result that is all zeros becomes the
    // empty string, which is NULL.
    return make(new String(r, k, r.length-k));
  }

  /**
   * Construct a mask from the array of integer indexes.
   */
  public static BCategoryMask make(int[] indexes)
  {
    // check for null case
    if (indexes.length == 0) return NULL;

    // iterate through ints to find largest hex digit we need
    int nyblex = 0;
    // Indexes must be 1 or greater; duplicates are harmless because their bits are ORed in.
    for (int i=0; i<indexes.length; ++i)
    {
      int idx = indexes[i];
      if (idx < 1) throw new IllegalArgumentException("index < 1");
      nyblex = Math.max(nyblex, (idx-1)/4);
    }

    // allocate char array to build up hex
    char[] arr = new char[nyblex+1];
    for (int i=0; i<arr.length; ++i) arr[i] = '0';

    // iterate through indexes we need/want to set
    // and OR them into the char array
    for (int i=0; i<indexes.length; ++i)
    {
      int idx = indexes[i] - 1;
      int nyb = idx / 4;
      int bit = idx % 4;
      // Digits run from most significant on the left, so digit offset nyb from the right is stored
      // at nyblex-nyb. Example: indexes {1,5} give "11".
      int arrIdx = (nyblex - nyb);

      int    c1 = arr[arrIdx];
      int    d1 = c1 <= '9' ? c1 - '0' : c1 - 'a' + 10;
      int     or = 1 << bit;
      int    d2 = d1 | or;
      char    c2 = d2 < 10 ? (char)('0'+d2) : (char)('a'+(d2-10));

      arr[arrIdx] = c2;
    }

    // now we basically have a hex string, so return the reuslt
    return make(new String(arr));
  }

  /**
   * Make a Category Mask from a hex encoding.  Throw an
   * exception if an invalid character is encountered.
   */
  public static BCategoryMask make(String hex)
  {
    // check null and "*" special cases
    int size = hex.length();
    // The empty string means NULL and "*" means WILDCARD; both are preloaded into the cache.
    if (size == 0) return NULL;
    if (size == 1 && hex.charAt(0) == '*') return WILDCARD;

    // we need to check the cache for 2 reasons:
    //  1) avoid parsing
    //  2) maintain identity semantics for equals with respect to the same hex string
    synchronized (cache)
    {
      // Interning keeps one instance per hex string, so identity equality stays correct.
      BCategoryMask result = cache.get(hex);
      if (result != null) return result;

      // character checks:
      // 1) no leading zero allowed
      // 2) all characters must be lowercase hex
      if (hex.charAt(0) == '0') throw new IllegalArgumentException("No leading zero allowed");
      for (int i=0; i<size; ++i)
      {
        if (!isValid(hex.charAt(i))) throw new IllegalArgumentException("Invalid char " + hex.charAt(i));
      }

      // add to cache
      result = new BCategoryMask(hex);
      cache.put(hex, result);
      return result;
    }
  }

  /**
   * Return if the hex digit is valid within the encoding.
   */
  static boolean isValid(int hex)
  {
    return ('0'<=hex && hex<='9') || ('a'<=hex && hex<='f');
  }

////////////////////////////////////////////////////////////////
// Java
////////////////////////////////////////////////////////////////

  private BCategoryMask(String hex) { this.hex = hex; }

  @Override
  public int hashCode()
  {
    // Identity hashing matches the identity-based equals; interning makes equal strings give the
    // same object.
    return System.identityHashCode(this);
  }

  @Override
  public boolean equals(Object that)
  {
    return this == that;
  }

  @Override
  public String toString(Context cx)
  {
    return hex;
  }

////////////////////////////////////////////////////////////////
// Persistence
////////////////////////////////////////////////////////////////

  @Override
  public void encode(DataOutput out) throws IOException
  {
    out.writeUTF(hex);
  }

  @Override
  public BObject decode(DataInput in) throws IOException
  {
    // Decoding goes through make, so read values are validated and interned.
    return make(in.readUTF());
  }

  @Override
  public String encodeToString() { return hex; }

  @Override
  public BObject decodeFromString(String s)
  {
    return make(s);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  final static HashMap<String, BCategoryMask> cache = new HashMap<>();
  /**
   * NULL and WILDCARD are built with the private constructor, skipping the validation in make.
   */
  public static final BCategoryMask NULL     = new BCategoryMask("");
  public static final BCategoryMask WILDCARD = new BCategoryMask("*");
  public static final BCategoryMask DEFAULT  = NULL;
  static { cache.put("", NULL); cache.put("*", WILDCARD); }

  private final String hex;

  public static final Type TYPE = Sys.loadType(BCategoryMask.class);
}
