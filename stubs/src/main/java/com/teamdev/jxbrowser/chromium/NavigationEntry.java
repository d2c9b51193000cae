/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): an entry of a browser's history.
 */
package com.teamdev.jxbrowser.chromium;

/** An entry of a browser's history: the URL asked for and the URL loaded. */
public class NavigationEntry
{
  NavigationEntry(String originalUrl, String url)
  {
    this.originalUrl = originalUrl;
    this.url = url;
  }

  /** The URL loaded, after redirects. */
  public String getURL()
  {
    return url;
  }

  /** The URL asked for. */
  public String getOriginalURL()
  {
    return originalUrl;
  }

  final String originalUrl;
  String url;
}
