/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the Swing download handler.
 */
package com.teamdev.jxbrowser.chromium.swing;

import com.teamdev.jxbrowser.chromium.DownloadHandler;
import com.teamdev.jxbrowser.chromium.DownloadItem;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/** Asks where a download goes with a file chooser over a Swing component. */
public class DefaultDownloadHandler
  implements DownloadHandler
{
  /** The handler that asks over the given component. */
  public DefaultDownloadHandler(Component parent) { this.parent = parent; }

  @Override
  public boolean allowDownload(DownloadItem item)
  {
    AtomicBoolean ok = new AtomicBoolean();
    try
    {
      SwingUtilities.invokeAndWait(() -> {
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(item.getDestinationFile());
        if (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION)
        {
          item.setDestinationFile(chooser.getSelectedFile());
          ok.set(true);
        }
      });
    }
    catch (InterruptedException | InvocationTargetException e)
    {
      e.printStackTrace();
    }
    return ok.get();
  }

  private final Component parent;
}
