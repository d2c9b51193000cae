/*
 * Captures System.out while EscUtil.main runs on one argument and compares the printed lines. The
 * previous stream is restored in finally even if main throws.
 */
package com.tridium.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Runs EscUtil from its own main, as the README shows.
 */
public class EscUtilTest
{
  @Test
  public void mainPrintsSlotAndOrdEscapes()
    throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream was = System.out;
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try
    {
      EscUtil.main(new String[] { "1 a/\u03a9" });
    }
    finally
    {
      System.setOut(was);
    }
    // '1', the space and '/' are escaped as $31, $20 and $2f in the slot form but kept in the ord
    // form. Ω becomes $u03a9 in both. CRLF is replaced with LF so the comparison holds on any
    // platform.
    assertEquals(
      "raw:  1 a/\u03a9\n" +
      "slot: $31$20a$2f$u03a9 [false]\n" +
      "ord:  1 a/$u03a9 [false]\n",
      out.toString("UTF-8").replace("\r\n", "\n"));
  }
}
