/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the parameters of a popup.
 */
package com.teamdev.jxbrowser.chromium;

/** A popup that a page opens: its URL. */
public class PopupParams
{
  PopupParams(String url) { this.url = url; }

  /** The URL that the popup loads. */
  public String getURL() { return url; }

  private final String url;
}
