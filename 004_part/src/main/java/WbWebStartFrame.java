import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * A web launcher window: holds one content view; closing it closes the view.
 */
class WbWebStartFrame
  extends JFrame
{
  /** A window of the launcher's default size, which closes its view when it closes. */
  WbWebStartFrame()
  {
    super("Web Launcher");
    // The frame never closes by itself; the listener below decides, so closing goes through the
    // view when there is one.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    setSize(1024, 768);
    addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosing(WindowEvent e)
      {
        // With no view set yet, the window is only disposed.
        if (view != null) { view.closeViewAndFrame(); } else { dispose(); }
      }
    });
  }

  /** Makes a view the window's content. */
  void setView(WbWebStartContentView view)
  {
    this.view = view;
    setContentPane(view);
  }

  /** Makes the view of a popup the window's content. */
  void initPopupFrame(WbWebStartContentView view)
  {
    setView(view);
  }

  /** Shows the window of a popup at its view's size. */
  void showPopupFrame()
  {
    // pack sizes the popup to its view's preferred size, which replaces the 1024x768 set in the
    // constructor.
    pack();
    setVisible(true);
  }

  /** A new window for a popup. */
  WbWebStartFrame makeNewFrameForPopup()
  {
    return new WbWebStartFrame();
  }

  private WbWebStartContentView view;
}
