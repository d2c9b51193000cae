/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the parameters of a load.
 */
package com.teamdev.jxbrowser.chromium;

/** A load about to start: its URL and how it came about. */
public class LoadParams
{
  /** How a load came about. */
  public enum LoadType
  {
    /** A URL given to the browser (loadURL, reload, back, forward). */
    Typed,
    /** A page's own navigation (a script's history or window change). */
    Other
  }

  LoadParams(String url, LoadType type)
  {
    this.url = url;
    this.type = type;
  }

  /** The URL. */
  public String getURL() { return url; }

  /** How the load came about. */
  public LoadType getType() { return type; }

  private final String url;
  private final LoadType type;
}
