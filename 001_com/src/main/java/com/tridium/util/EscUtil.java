/*
 * Encodes strings so that every character fits an allowed set, and decodes them back. Characters
 * outside the set are written as '$' plus two lowercase hex digits, or as '$u' plus four digits
 * for code points 0x100 and above. escape, unescape and isValid all read the same ASCII charMap
 * bit table, and the two shared instances, slot and ord, differ only in which bits isStart and
 * isPart test.
 */
package com.tridium.util;

import javax.baja.nre.util.TextUtil;

/**
 * The EscUtil classes provide escaping for slot and ord names.
 * 
 *
 */
public abstract class EscUtil
{

////////////////////////////////////////////////////////////////
// API
////////////////////////////////////////////////////////////////

  public boolean isValid(String orig)
  {
    try
    {
      int len = orig.length();
      if (len == 0) return false;
      for (int j=0; j<len; ++j)
      {
        char c = orig.charAt(j);
        // The first character is judged by isStart and the rest by isPart, so for slot names a
        // leading digit must appear escaped, e.g. "$31x".
        if (j == 0 ? !isStart(c) : !isPart(c))
        {
          if (c == '$')
          {
            c = orig.charAt(++j);
            if (c == 'u')
            {
              // A charMap index of 128 or more, or a read past the end of the string, throws
              // IndexOutOfBoundsException, which the catch below turns into false.
              if ((charMap[orig.charAt(++j)] & CM_HEX) == 0) return false;
              if ((charMap[orig.charAt(++j)] & CM_HEX) == 0) return false;
              if ((charMap[orig.charAt(++j)] & CM_HEX) == 0) return false;
              if ((charMap[orig.charAt(++j)] & CM_HEX) == 0) return false;
            }
            else
            {
              if ((charMap[c] & CM_HEX) == 0) return false;
              if ((charMap[orig.charAt(++j)] & CM_HEX) == 0) return false;
            }
          }
          else
          {
            return false;
          }
        }
      }
      return true;
    }
    catch (IndexOutOfBoundsException e)
    {
      return false; // truncated escape or not a valid hex digit
    }
  }

  public String escape(String orig)
  {
    int len = orig.length();
    if (len == 0) return orig;
    
    char[] chars = null;
    int n = 0;
    // Six is the longest form of one escaped character, '$u' plus four hex digits, so this buffer
    // can never overflow.
    int maxLen = len * 6;
    
    char c = orig.charAt(0);
    // The buffer is created only at the first character that needs escaping; if none does, the
    // original string is returned without copying.
    if (!isStart(c))
    {
      chars = new char[maxLen];
      n = escape(c, chars, n);
    }
    
    for (int j=1; j<len; ++j)
    {
      c = orig.charAt(j);
      if (isPart(c))
      {
        if (chars != null) chars[n++] = c;
      }
      else
      {
        if (chars == null)
        {
          chars = new char[maxLen];
          // Characters before j all passed unchanged, so they are copied in bulk before the first
          // escape is written.
          orig.getChars(0, j, chars, 0);
          n = j;
        }
        n = escape(c, chars, n);
      }
    }
    
    if (chars == null) return orig;
    return new String(chars, 0, n);
  }

  public String unescape(String orig)
  {
    char[] chars = null;
    int n = 0;
    
    int len = orig.length();
    for (int j=0; j<len; ++j)
    {
      char c = orig.charAt(j);
      if (c == '$')
      {
        if (chars == null)
        {
          // Decoding never lengthens the text, since each escape of three or six characters yields
          // one character, so len is enough.
          chars = new char[len];
          orig.getChars(0, j, chars, 0);
          n = j;
        }
        
        c = orig.charAt(++j);
        if (c == 'u')
        {         
          c = 0;
          c |= (TextUtil.hexCharToInt(orig.charAt(++j))<<12);
          c |= (TextUtil.hexCharToInt(orig.charAt(++j))<<8);
          c |= (TextUtil.hexCharToInt(orig.charAt(++j))<<4);
          c |= (TextUtil.hexCharToInt(orig.charAt(++j)));
          chars[n++] = c;
        }
        else
        {
          // Two-digit form, e.g. "$20" becomes 0x20, a space.
          c = (char)((TextUtil.hexCharToInt(c)<<4) | TextUtil.hexCharToInt(orig.charAt(++j)));
          chars[n++] = c;
        }
      }
      else
      {
        if (chars != null) chars[n++] = c;
      }
    }
    
    if (chars == null) return orig;
    return new String(chars, 0, n);
  }
  
////////////////////////////////////////////////////////////////
// Testing
////////////////////////////////////////////////////////////////
  
  public static void main(String[] args)
  {
    // Manual check that prints the slot and ord escapes of the first argument and whether the raw
    // input already passes each isValid.
    String s = args[0];
    System.out.println("raw:  " + s);
    System.out.println("slot: " + slot.escape(s) + " [" + slot.isValid(s) + "]");
    System.out.println("ord:  " + ord.escape(s) + " [" + ord.isValid(s) + "]");
  }

////////////////////////////////////////////////////////////////
// Escaping
////////////////////////////////////////////////////////////////  
  
  public static int escape(char c, char[] chars, int n)
  {
    // Integer.toHexString gives lowercase digits without padding, so each branch pads to a fixed
    // width: 0x9 gives "$09", 0xE9 gives "$e9", 0x3A9 gives "$u03a9" and 0x20AC gives "$u20ac".
    String s = Integer.toHexString(c);
    chars[n++] = '$';
    if      (c <    0x10) { chars[n++] = '0'; chars[n++] = s.charAt(0);  }
    else if (c <   0x100) { chars[n++] = s.charAt(0); chars[n++] = s.charAt(1); }
    else if (c <  0x1000) { chars[n++] = 'u'; chars[n++] = '0'; chars[n++] = s.charAt(0); chars[n++] = s.charAt(1); chars[n++] = s.charAt(2); }    
    else                  { chars[n++] = 'u'; chars[n++] = s.charAt(0); chars[n++] = s.charAt(1); chars[n++] = s.charAt(2); chars[n++] = s.charAt(3); }
    return n;
  }

  public abstract boolean isStart(int c);

  public abstract boolean isPart(int c);

////////////////////////////////////////////////////////////////
// EscSlot
////////////////////////////////////////////////////////////////  

  static class SlotEsc
    extends EscUtil
  { 
    /**
     * Code points of 128 and up are rejected before indexing, so every non-ASCII character gets
     * escaped.
     */
    public boolean isStart(int c) { return c < CM_LENGTH && (charMap[c] & CM_START) != 0; }
    public boolean isPart(int c)  { return c < CM_LENGTH && (charMap[c] & CM_PART) != 0;  }
  }
  
////////////////////////////////////////////////////////////////
// EscOrd
////////////////////////////////////////////////////////////////  

  static class OrdEsc
    extends EscUtil
  { 
    /**
     * Ord text applies the same test at every position, so unlike slot names a leading digit needs
     * no escape.
     */
    public boolean isStart(int c) { return c < CM_LENGTH && (charMap[c] & CM_ORD) != 0; }
    public boolean isPart(int c)  { return c < CM_LENGTH && (charMap[c] & CM_ORD) != 0;  }
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final EscUtil slot = new SlotEsc();
  public static final EscUtil ord  = new OrdEsc();

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////  
  
  private static final int CM_LENGTH = 128;
  private static final int CM_HEX   = 1 << 0;
  private static final int CM_START = 1 << 1;
  private static final int CM_PART  = 1 << 2;
  private static final int CM_ORD   = 1 << 3;
 
  /**
   * Each entry holds bit flags: hex digit, valid slot start, valid slot part and valid ord
   * character. Entries below 0x20 never get CM_ORD, so control characters are always escaped.
   */
  private static byte[] charMap = new byte[CM_LENGTH];
  
  static
  {
    // lower and upper case letters are start and part, digits 0-9 are hex and part
    for (int c='a'; c<='z'; ++c) charMap[c] = CM_START | CM_PART;
    for (int c='A'; c<='Z'; ++c) charMap[c] = CM_START | CM_PART;
    // Digits get CM_HEX by plain assignment here, while the hex letters below use |= so that their
    // start and part bits survive.
    for (int c='0'; c<='9'; ++c) charMap[c] = CM_HEX | CM_PART;

    // hex code
    for (int c='a'; c<='f'; ++c) charMap[c] |= CM_HEX;
    for (int c='A'; c<='F'; ++c) charMap[c] |= CM_HEX;
    
    // any other old part characters
    charMap['_'] = CM_PART;

    // all printable ascii chars are valid in ords except $ and |
    for (int c=0x20; c<0x80; ++c)
      if (c != '$' && c != '|')
        charMap[c] |= CM_ORD; 
  }

}
