/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the Swing view of a browser.
 */
package com.teamdev.jxbrowser.chromium.swing;

import com.teamdev.jxbrowser.chromium.Browser;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/** The Swing component of a browser: an empty panel here, since the stand-in draws nothing. */
public class BrowserView
  extends JPanel
{
  /** The view of the given browser. */
  public BrowserView(Browser browser)
  {
    super(new BorderLayout());
  }
}
