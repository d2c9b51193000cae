/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the Swing dialogs of a page.
 */
package com.teamdev.jxbrowser.chromium.swing;

import com.teamdev.jxbrowser.chromium.DialogHandler;

import java.awt.Component;

import javax.swing.JOptionPane;

/** Shows a page's dialogs over a Swing component. */
public class DefaultDialogHandler
  implements DialogHandler
{
  /** The handler of dialogs shown over the given component. */
  public DefaultDialogHandler(Component parent) { this.parent = parent; }

  @Override
  public void onAlert(String message)
  {
    JOptionPane.showMessageDialog(parent, message);
  }

  private final Component parent;
}
