/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the product information.
 */
package com.teamdev.jxbrowser.chromium;

/** The version of the engine. */
public final class ProductInfo
{
  private ProductInfo() {}

  /** The version of the engine (of this stand-in). */
  public static String getVersion()
  {
    // This stub always gives this fixed string; JxBrowser gives the library's version.
    return "6.0-stub";
  }
}
