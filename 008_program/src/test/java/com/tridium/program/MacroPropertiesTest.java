package com.tridium.program;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * MacroProperties expands %name% macros.
 */
public class MacroPropertiesTest
{
  /**
   * Nested macros and %% expand; a missing key or an open macro fails;
   * the default stands only for a missing key.
   */
  @Test
  public void resolve()
  {
    // Each resolve below runs on this one instance, and copy() must resolve the same way.
    MacroProperties p = new MacroProperties();
    p.put("a", "x%b%y%%");
    p.put("b", "%c%-%c%");
    p.put("c", "1");
    p.put("open", "x%c");
    p.put("missing", "%nope%");
    // %b% becomes 1-1 through c twice, and %% a single %, so x%b%y%% gives x1-1y%.
    assertEquals("x1-1y%", p.resolve("a"));
    assertEquals("x1-1y%", p.resolve("a", "def"));
    assertEquals("def", p.resolve("none", "def"));
    assertEquals("x1-1y%", p.copy().resolve("a"));

    // x%c has no closing %, so it fails instead of standing as text.
    try { p.resolve("open"); fail(); }
    catch (IllegalStateException e) { assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid macro prop: open=x%c")); }
    try { p.resolve("missing"); fail(); }
    catch (IllegalStateException e) { assertEquals("Missing property: nope", e.getMessage()); }
  }
}
