/*
 * Captures System.out while StringTable.main runs with no arguments and compares its whole output.
 */
package com.tridium.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Runs StringTable from its own main, as the README shows.
 */
public class StringTableTest
{
  @Test
  public void mainPrintsKeysSortedForwardBackAndForward()
    throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream was = System.out;
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try
    {
      StringTable.main(new String[0]);
    }
    finally
    {
      System.setOut(was);
    }
    // The expected text holds two keys, printed in sorted order, then reversed, then forward again
    // after the dashes. CRLF is replaced with LF so the comparison holds on any platform.
    assertEquals(
      "Size --> 2\n" +
      "\t Next element -> hee\n" +
      "\t Next element -> value\n" +
      "---------\n" +
      "\t Next element -> value\n" +
      "\t Next element -> hee\n" +
      "\t Next element -> hee\n" +
      "\t Next element -> value\n",
      out.toString("UTF-8").replace("\r\n", "\n"));
  }
}
