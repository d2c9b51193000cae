/*
 * Feeds CommandLineArguments one array of strings and checks how it sorts them into options,
 * option values and parameters.
 */
package com.tridium.util;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Reads a command line the way com.tridium.sys.Nre does.
 */
public class CommandLineArgumentsTest
{
  @Test
  public void splitsOptionsValuesAndParameters()
  {
    // "-modules:baja*" splits at the colon into option and value, and "-hostid" has no value.
    // "-:x" stays whole as the option ":x". Entries without a dash become the parameters, in
    // order.
    CommandLineArguments args = new CommandLineArguments(
      new String[] { "-modules:baja*", "-hostid", "com.tridium.sys.station.Station", "demo", "-:x" });

    assertArrayEquals(new String[] { "com.tridium.sys.station.Station", "demo" }, args.parameters);
    assertTrue(args.hasOption("modules"));
    assertEquals("baja*", args.getOption("modules"));
    assertTrue(args.hasOption("hostid"));
    assertNull(args.getOption("hostid"));
    // For an absent option, getOption with a default returns the default.
    assertEquals("en", args.getOption("locale", "en"));
    assertFalse(args.hasOption("version"));
    assertTrue(args.hasOption(":x"));
  }
}
