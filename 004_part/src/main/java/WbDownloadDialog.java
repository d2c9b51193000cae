import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * The progress of a download, with a button that cancels it. It is not modal: the download goes
 * on while it shows.
 */
class WbDownloadDialog
  extends JDialog
{
  /** A dialog over the given window. */
  WbDownloadDialog(Frame owner)
  {
    super(owner, "Download", false);
  }

  /** Lays out the dialog for a file of the given name and size (-1 when not known). */
  void init(String fileName, long totalBytes)
  {
    JPanel p = new JPanel(new BorderLayout(8, 8));
    p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    // A size of 0 is shown as unknown too.
    p.add(new JLabel(fileName + (totalBytes > 0 ? " (" + totalBytes + " bytes)" : "")), BorderLayout.NORTH);
    // While the size is unknown, the bar runs indeterminate and shows no percent text.
    bar.setIndeterminate(totalBytes <= 0);
    bar.setStringPainted(totalBytes > 0);
    p.add(bar, BorderLayout.CENTER);
    JPanel buttons = new JPanel();
    buttons.add(cancel);
    p.add(buttons, BorderLayout.SOUTH);
    setContentPane(p);
    // init must run before the dialog shows; pack sizes the dialog to this content.
    pack();
  }

  /** Sets what the cancel button does. */
  void setCancelListener(ActionListener l)
  {
    // Each call adds one more listener; none is replaced.
    cancel.addActionListener(l);
  }

  /** Shows how far the download has come, 0 to 100 (less than 0: not known). */
  void updateProgressBarPercent(int percent)
  {
    bar.setIndeterminate(percent < 0);
    // A negative value leaves the bar's last value in place.
    if (percent >= 0) { bar.setValue(percent); }
  }

  /** The download has ended: the dialog closes. */
  void complete()
  {
    setVisible(false);
    // dispose frees the native window once it is hidden.
    dispose();
  }

  private final JProgressBar bar = new JProgressBar(0, 100);
  private final JButton cancel = new JButton("Cancel");
}
