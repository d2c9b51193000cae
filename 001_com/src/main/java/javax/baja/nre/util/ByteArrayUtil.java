package javax.baja.nre.util;

import java.io.PrintWriter;

/**
 * ByteArrayUtil holds static helpers for byte arrays: conversion
 * to and from hex strings and hex dumps.
 */
public final class ByteArrayUtil
{
  private ByteArrayUtil() {}

////////////////////////////////////////////////////////////////
// Hex Strings
////////////////////////////////////////////////////////////////

  /**
   * Encode bytes as lower case hex digits, two per byte. A null array,
   * such as the hardware address of an interface that has none,
   * gives "".
   */
  public static String toHexString(byte[] bytes)
  {
    // A null array gives "" here and is never passed to TextUtil.
    if (bytes == null) return "";
    return TextUtil.bytesToHexString(bytes);
  }

  /**
   * Decode a string of hex digits, upper or lower case, two per byte.
   *
   * @throws IllegalArgumentException if the length is odd or a
   *   character is not a hex digit.
   */
  public static byte[] hexStringToBytes(String s)
  {
    int n = s.length();
    // The length is checked before anything is decoded, so a trailing lone digit is refused rather
    // than dropped: "abc" fails, while "0abc" gives two bytes.
    if ((n & 1) != 0) throw new IllegalArgumentException("Odd length hex string");
    byte[] bytes = new byte[n/2];
    for (int i=0; i<bytes.length; ++i)
    {
      int hi = TextUtil.hexCharToInt(s.charAt(2*i));
      int lo = TextUtil.hexCharToInt(s.charAt(2*i+1));
      // hi fills the top four bits, so "7f" gives 0x7f; the cast makes values above 0x7f negative
      // bytes, so "ff" gives -1.
      bytes[i] = (byte)((hi << 4) | lo);
    }
    return bytes;
  }

////////////////////////////////////////////////////////////////
// Dump
////////////////////////////////////////////////////////////////

  /**
   * Write a hex dump of len bytes of b starting at offset, sixteen
   * bytes a line. Each line holds the offset from the start of the
   * dump as four hex digits, the bytes in hex, and the bytes as
   * characters where printable ASCII, '.' otherwise. The writer is
   * flushed at the end.
   */
  public static void hexDump(PrintWriter out, byte[] b, int offset, int len)
  {
    for (int line=0; line<len; line+=BYTES_PER_LINE)
    {
      int count = Math.min(BYTES_PER_LINE, len - line);
      StringBuilder s = new StringBuilder(80);
      String addr = Integer.toHexString(line);
      // Pads the offset to four hex digits, so the second line prints "0010"; an offset of 0x10000
      // or more prints all of its digits.
      for (int i=addr.length(); i<4; ++i) s.append('0');
      s.append(addr).append(": ");
      for (int i=0; i<BYTES_PER_LINE; ++i)
      {
        if (i < count)
        {
          // offset only moves where reading starts; the printed addresses count from the start of
          // the dump.
          int v = b[offset + line + i] & 0xff;
          s.append(HEX.charAt(v >> 4)).append(HEX.charAt(v & 0xf)).append(' ');
        }
        else
        {
          // Blank cells on a short last line keep the character column lined up with the full
          // lines above.
          s.append("   ");
        }
      }
      s.append(' ');
      for (int i=0; i<count; ++i)
      {
        int v = b[offset + line + i] & 0xff;
        s.append((v >= 0x20 && v < 0x7f) ? (char)v : '.');
      }
      out.println(s);
    }
    out.flush();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final int BYTES_PER_LINE = 16;
  private static final String HEX = "0123456789abcdef";
}
