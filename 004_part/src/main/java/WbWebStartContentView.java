import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * The content view of a web launcher frame: a toolbar (back, forward, refresh or stop, the
 * address), the browser's container with the desktop tools' shell below it, and a status line.
 * A subclass supplies the browser; this class follows its loads and keeps the Swing side in step.
 */
abstract class WbWebStartContentView
  extends JPanel
{
  /**
   * A view of the given frame; its components are made in createSwingComponents.
   */
  WbWebStartContentView(WbWebStartFrame frame)
  {
    super(new BorderLayout());
    // frame may be null; onTitleTextChanged checks for that.
    this.frame = frame;
  }

////////////////////////////////////////////////////////////////
// Browser
////////////////////////////////////////////////////////////////

  /** Loads a URL into the browser. */
  abstract void loadURL(URL u);

  /** Makes the browser and loads the address into it. */
  abstract void initView(String address);

  /** Tears down the view, its browser and its frame. */
  abstract void closeViewAndFrame();

  /** The URL of the browser's page. */
  protected abstract String getBrowserURL();

  /** Whether the browser can go back. */
  protected abstract boolean hasBackwardHistory();

  /** Whether the browser can go forward. */
  protected abstract boolean hasForwardHistory();

  /** Whether the browser is loading. */
  protected abstract boolean isLoading();

  /** Runs a script in the browser's page. */
  public abstract void executeJsOnBrowserThread(String js);

  /** The Swing container that shows the browser. */
  protected abstract Container makeBrowserContainer();

  /** Adds the listeners of the toolbar. */
  protected abstract void configureSwingEvents();

  /** Runs on the event dispatch thread, later. */
  protected abstract void postToEdt(Runnable r);

  /** Runs the view's support script in the page. */
  protected abstract void loadViewSupportJs();

  /** The href of the error page's style sheet. */
  protected abstract String getErrorPageCssHref();

  /** The href of the error page's icon. */
  protected abstract String getErrorIconHref();

  /** Shows an HTML page in the browser. */
  protected abstract void browserLoadHtmlString(String content);

  /** Walks the page's DOM; meta elements go to handleMetaElement. */
  protected abstract void inspectLoadedPage();

  /** The applet that the page declares, null when none. */
  protected abstract AppletInstance findAppletToLoad();

////////////////////////////////////////////////////////////////
// Swing
////////////////////////////////////////////////////////////////

  /**
   * Makes the toolbar, the browser's container (with the shell's place below it) and the status
   * line.
   */
  protected void createSwingComponents()
  {
    // Every component below is made and added on the event dispatch thread only.
    expectEventDispatchThread();
    backButton = new JButton("<");
    forwardButton = new JButton(">");
    // The text switches between REFRESH and STOP as loading starts and ends.
    refreshOrStopButton = new JButton(REFRESH);
    addressTxtField = new JTextField();
    // A single space keeps the label one line high; an empty label takes no height.
    statusLabel = new JLabel(" ");
    JToolBar bar = new JToolBar();
    bar.setFloatable(false);
    bar.add(backButton);
    bar.add(forwardButton);
    bar.add(refreshOrStopButton);
    bar.add(addressTxtField);

    JPanel content = new JPanel();
    // ShellLayout adds the browser's container to content itself, so it is not added here.
    shellLayout = new ShellLayout(content, makeBrowserContainer());
    content.setLayout(shellLayout);

    add(bar, BorderLayout.NORTH);
    add(content, BorderLayout.CENTER);
    add(statusLabel, BorderLayout.SOUTH);
    // The buttons match the browser's state from the start.
    updateSwingUIOnPageStateChange();
  }

  /** Removes the listeners of the toolbar. */
  protected void unconfigureSwingEvents()
  {
    backButton.removeActionListener(backBtnListener);
    forwardButton.removeActionListener(forwardBtnListener);
    refreshOrStopButton.removeActionListener(refreshBtnListener);
    addressTxtField.removeActionListener(addressTxtListener);
  }

  /** Throws unless called on the event dispatch thread. */
  protected void expectEventDispatchThread()
  {
    if (!SwingUtilities.isEventDispatchThread())
    {
      throw new IllegalStateException("not on the event dispatch thread");
    }
  }

  /** Shows a URL in the address field. */
  protected void setAddressTextField(URL u)
  {
    addressTxtField.setText(u.toExternalForm());
  }

  /** The back and forward buttons follow the history, the refresh button the loading. */
  protected void updateSwingUIOnPageStateChange()
  {
    backButton.setEnabled(hasBackwardHistory());
    forwardButton.setEnabled(hasForwardHistory());
    refreshOrStopButton.setText(isLoading() ? STOP : REFRESH);
  }

  /** The address field shows the browser's URL; the status line is cleared. */
  protected void updateAddressAndStatusBars()
  {
    try
    {
      setAddressTextField(new URL(getBrowserURL()));
    }
    catch (MalformedURLException e)
    {
      // a page of no address (an error page): the field keeps what it shows
    }
    statusLabel.setText(" ");
  }

  /** The page's title becomes the frame's. */
  protected void onTitleTextChanged(String title)
  {
    // Browser callbacks may come off the event dispatch thread, so the Swing change is posted to
    // it.
    postToEdt(() -> { if (frame != null) { frame.setTitle(title); } });
  }

  /** The browser's status text goes to the status line. */
  protected void onStatusTextChanged(String text)
  {
    // A null or empty status becomes a space, so the line keeps its height.
    postToEdt(() -> statusLabel.setText(text == null || text.isEmpty() ? " " : text));
  }

  /** A new page's URL goes to the address field (a page of no address, an error page, does not). */
  protected void onLocationChanged(String url)
  {
    postToEdt(() -> {
      try
      {
        setAddressTextField(new URL(url));
      }
      catch (MalformedURLException e)
      {
        dbg("no address to show: " + url);
      }
    });
  }

////////////////////////////////////////////////////////////////
// Pages
////////////////////////////////////////////////////////////////

  /**
   * A page has loaded: the support script goes in, the DOM is walked, and the applet that the
   * page declares is embedded.
   */
  protected void pageLoaded()
  {
    // The order is fixed: first the support script, then the DOM walk, then the applet lookup.
    loadViewSupportJs();
    inspectLoadedPage();
    AppletInstance instance = findAppletToLoad();
    if (instance != null)
    {
      // Only the shell change is posted. The old shell is taken out first, so at most one is
      // embedded.
      postToEdt(() -> {
        tryStopLoadedApplet();
        createWbShell(instance);
      });
    }
  }

  /** The support script that hands the page's navigations to the view's callbacks. */
  protected String readViewSupportJs()
    throws IOException
  {
    // With no leading slash, the name is looked up relative to this class's package.
    try (InputStream in = WbWebStartContentView.class.getResourceAsStream("rc/webStartViewSupport.js"))
    {
      // A missing resource is an IOException, never a null script.
      if (in == null) { throw new IOException("rc/webStartViewSupport.js not found"); }
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** Records a meta element of the page (printed in debug). */
  protected void handleMetaElement(String name, String content)
  {
    dbg("meta " + name + " = " + content);
  }

  /** Whether the view may load the URL: the station's own pages, and pages of no address. */
  protected boolean isWhitelisted(String url)
  {
    // Before a station URL is known, every address passes. about: and data: pages always pass.
    if (stationUrl == null || url.startsWith("about:") || url.startsWith("data:")) { return true; }
    try
    {
      URL u = new URL(url);
      URL s = new URL(stationUrl);
      return u.getProtocol().equals(s.getProtocol()) && u.getHost().equalsIgnoreCase(s.getHost())
        && u.getPort() == s.getPort();
    }
    catch (MalformedURLException e)
    {
      // An address that does not parse is refused.
      return false;
    }
  }

  /** Shows the error page of a URL that the view may not load. */
  protected void displayWhitelistErrorMessage(String url)
  {
    // In MessageFormat two apostrophes print one, so a lexicon text must double its apostrophes
    // too. {0} is the URL.
    displayErrorPage(lex("lexWhitelistTitle", "Address Not Allowed"),
      MessageFormat.format(lex("lexWhitelistMsg", "The address {0} is not one of the station''s."), url));
  }

  /** Shows the error page of a page that did not load. */
  protected void displayPageLoadFailureMessage(String err)
  {
    displayErrorPage(lex("lexLoadFailTitle", "Page Not Loaded"), err);
  }

  private void displayErrorPage(String title, String detail)
  {
    // The title and the detail are escaped for HTML.
    browserLoadHtmlString(
      "<!DOCTYPE html>\n<html><head><title>" + escape(title) + "</title>"
      + "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + getErrorPageCssHref() + "\"></head>\n"
      + "<body><div class=\"error\"><img src=\"" + getErrorIconHref() + "\" alt=\"\">"
      + "<h1>" + escape(title) + "</h1><p>" + escape(detail) + "</p></div></body></html>\n");
  }

  /** The page's location. */
  protected URL getPageLocation()
    throws MalformedURLException
  {
    return new URL(getBrowserURL());
  }

  /** An href of the page as a URL. */
  protected URL toURL(String href, URL context)
    throws MalformedURLException
  {
    return new URL(context, href);
  }

  /**
   * Shows a URL: in this view for _self, _top, _parent or no target, in a new launcher window
   * for any other.
   */
  protected void showDocument(URL url, String target)
  {
    // Frame targets stay in this view. A named target opens a new launcher window, which leaves
    // the launcher's codebase unchanged.
    if (target == null || target.isEmpty() || target.equals("_self") || target.equals("_top") || target.equals("_parent"))
    {
      loadURL(url);
    }
    else
    {
      WbWebStartApp.instance().open(url.toExternalForm());
    }
  }

  /** The page popped its history to an ord: the address follows. */
  protected void popHistory(String ord)
  {
    // The ord is not read. The address comes from the browser, on the event dispatch thread.
    postToEdt(this::updateAddressAndStatusBars);
  }

////////////////////////////////////////////////////////////////
// Applet shell
////////////////////////////////////////////////////////////////

  /**
   * Embeds the desktop tools' shell for an applet below the browser, at the applet's height. The
   * desktop tools are not in this runtime, so the shell says so in words.
   */
  protected void createWbShell(AppletInstance instance)
  {
    // {0} is the applet's id.
    applet = new JLabel(MessageFormat.format(
      lex("lexNoDesktopTools", "The desktop tools for applet \"{0}\" are not in this runtime."), instance.getId()),
      JLabel.CENTER);
    shellLayout.setShell(applet);
    try
    {
      // The height must be whole pixels. Any other text, such as 50%, is logged, and the shell
      // keeps its last fixed height.
      shellLayout.fixAppletDimension(Integer.parseInt(instance.getHeight()));
    }
    catch (NumberFormatException e)
    {
      dbg("applet height " + instance.getHeight());
    }
    shellLayout.setShellVisible(true);
  }

  /** Removes the embedded shell, if there is one. */
  protected void tryStopLoadedApplet()
  {
    // shellLayout is null before createSwingComponents; in that case there is nothing to remove.
    if (applet != null && shellLayout != null)
    {
      shellLayout.setShell(null);
      applet = null;
    }
  }

////////////////////////////////////////////////////////////////
// Downloads
////////////////////////////////////////////////////////////////

  /** The name of a file downloaded from an ord URL: the last name of the ord, or "download". */
  protected String getDefaultDownloadFileName(URL url)
  {
    // The ord is taken from the query when there is one, else from the path. For example, query
    // file:%5Edocs/report%20v2.pdf decodes to file:^docs/report v2.pdf, and the text after the
    // last /, ^ or : is report v2.pdf. Decoding also turns + into a space.
    String ord = url.getQuery() != null ? url.getQuery() : url.getPath();
    ord = URLDecoder.decode(ord, StandardCharsets.UTF_8);
    String name = ord.substring(Math.max(ord.lastIndexOf('/'), Math.max(ord.lastIndexOf('^'), ord.lastIndexOf(':'))) + 1);
    // An ord that ends in a separator gives no name, so the name becomes download.
    return name.isEmpty() ? "download" : cleanDownloadFileName(name);
  }

  /** A file name with the characters that file systems refuse replaced by _. */
  protected String cleanDownloadFileName(String name)
  {
    // Replaced are \ / : * ? " < > | and the control characters 0 to 31; a:b?.txt becomes
    // a_b_.txt.
    return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  /** Prints a line in debug. */
  protected void dbg(String msg)
  {
    if (debug) { System.out.println("webLauncher: " + msg); }
  }

  private static String lex(String key, String def)
  {
    return WbWebStartApp.instance().getLexString(key, def);
  }

  private static String escape(String s)
  {
    // & goes first, or the entities made after it would be escaped again: <a&b> becomes
    // &lt;a&amp;b&gt;.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /**
   * Lays out the browser and, below it, the desktop tools' shell: the browser takes its fixed
   * height (or what the shell leaves), the shell its fixed height (or what the browser leaves);
   * a hidden or missing shell leaves the browser the whole space.
   */
  static class ShellLayout
    implements LayoutManager
  {
    ShellLayout(Container parent, Component browser)
    {
      this.parent = parent;
      this.browser = browser;
      // The browser is added once, here; only the shell is added and removed later.
      parent.add(browser);
    }

    /** Sets the shell, null to remove it. */
    void setShell(Component c)
    {
      // The old shell leaves the parent before the new one joins, so the parent never holds two.
      if (shell != null) { parent.remove(shell); }
      shell = c;
      if (c != null) { parent.add(c); }
      changed();
    }

    /** Shows or hides the shell. */
    void setShellVisible(boolean visible)
    {
      shellVisible = visible;
      changed();
    }

    /** Fixes the browser's height when the shell shows. */
    void fixBrowserDimension(int px)
    {
      browserPx = px;
      changed();
    }

    /** Fixes the shell's height. */
    void fixAppletDimension(int px)
    {
      appletPx = px;
      changed();
    }

    @Override
    public void layoutContainer(Container c)
    {
      Insets in = c.getInsets();
      int w = c.getWidth() - in.left - in.right;
      int h = c.getHeight() - in.top - in.bottom;
      boolean showShell = shell != null && shellVisible;
      int bh = h;
      if (showShell)
      {
        // The browser gets its fixed height capped at h, else what the shell's fixed height
        // leaves, else half. With h 600: browserPx -1 and appletPx 200 give 400; both at -1 give
        // 300.
        bh = browserPx >= 0 ? Math.min(browserPx, h) : appletPx >= 0 ? Math.max(0, h - appletPx) : h / 2;
      }
      browser.setBounds(in.left, in.top, w, bh);
      if (shell != null)
      {
        // A hidden shell stays in the parent and is only made invisible.
        shell.setVisible(showShell);
        // The shell gets at most what the browser leaves. With h 600, bh 400 and appletPx 150, it
        // gets 150 and 50 px stay blank; with appletPx -1 it gets 200.
        int sh = appletPx >= 0 ? Math.min(appletPx, h - bh) : h - bh;
        shell.setBounds(in.left, in.top + bh, w, sh);
      }
    }

    @Override
    public Dimension preferredLayoutSize(Container c)
    {
      // Only the browser counts toward the preferred size.
      return browser.getPreferredSize();
    }

    @Override
    public Dimension minimumLayoutSize(Container c)
    {
      return new Dimension(0, 0);
    }

    /**
     * Components are tracked through the constructor and setShell, not through add.
     */
    @Override
    public void addLayoutComponent(String name, Component c) {}

    @Override
    public void removeLayoutComponent(Component c) {}

    private void changed()
    {
      // revalidate lays out the parent again; repaint redraws the area that changed.
      parent.revalidate();
      parent.repaint();
    }

    private final Container parent;
    private final Component browser;
    private Component shell;
    private boolean shellVisible;
    /**
     * -1 means no fixed height.
     */
    private int browserPx = -1;
    private int appletPx = -1;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /** Debug output, with -Dniagara.webstart.debug=true. */
  static final boolean debug = Boolean.getBoolean("niagara.webstart.debug");

  private static final String REFRESH = "Refresh";
  private static final String STOP = "Stop";

  WbWebStartFrame frame;
  /**
   * While this is null, isWhitelisted lets every address through.
   */
  String stationUrl;
  JButton backButton;
  JButton forwardButton;
  JButton refreshOrStopButton;
  JTextField addressTxtField;
  JLabel statusLabel;
  /**
   * The listeners are kept so that unconfigureSwingEvents removes the same objects that were
   * added.
   */
  ActionListener backBtnListener;
  ActionListener forwardBtnListener;
  ActionListener refreshBtnListener;
  ActionListener addressTxtListener;
  ShellLayout shellLayout;
  /**
   * Non-null only while a shell is embedded.
   */
  Component applet;
}
