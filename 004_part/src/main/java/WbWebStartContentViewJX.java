/*
 * Embeds a JxBrowser Chromium view in the web start frame's Swing content area and links page
 * scripts to the embedded applet shell. initView sets the Chromium directory, builds the Browser
 * on a lazily created shared BrowserContext, then wires Swing controls, browser listeners and
 * window-level JavaScript callbacks before loading the start URL. Popup windows get a fresh view
 * whose insertBrowser runs the same wiring on the popup's Browser. loadURL and the installed load
 * handler refuse URLs that fail isWhitelisted. inspectLoadedPage and findAppletToLoad read meta
 * elements and an applet descriptor from the finished page, and allowDownload routes downloads
 * through a save dialog and a progress dialog.
 */
import com.teamdev.jxbrowser.chromium.BeforeSendHeadersParams;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.BrowserContext;
import com.teamdev.jxbrowser.chromium.BrowserContextParams;
import com.teamdev.jxbrowser.chromium.BrowserPreferences;
import com.teamdev.jxbrowser.chromium.BrowserType;
import com.teamdev.jxbrowser.chromium.DefaultLoadHandler;
import com.teamdev.jxbrowser.chromium.DownloadHandler;
import com.teamdev.jxbrowser.chromium.DownloadItem;
import com.teamdev.jxbrowser.chromium.HttpHeadersEx;
import com.teamdev.jxbrowser.chromium.JSFunction;
import com.teamdev.jxbrowser.chromium.JSFunctionCallback;
import com.teamdev.jxbrowser.chromium.JSObject;
import com.teamdev.jxbrowser.chromium.JSValue;
import com.teamdev.jxbrowser.chromium.LoadParams;
import com.teamdev.jxbrowser.chromium.LoggerProvider;
import com.teamdev.jxbrowser.chromium.NavigationEntry;
import com.teamdev.jxbrowser.chromium.PopupContainer;
import com.teamdev.jxbrowser.chromium.PopupHandler;
import com.teamdev.jxbrowser.chromium.ProductInfo;
import com.teamdev.jxbrowser.chromium.dom.DOMElement;
import com.teamdev.jxbrowser.chromium.dom.DOMNode;
import com.teamdev.jxbrowser.chromium.dom.DOMNodeType;
import com.teamdev.jxbrowser.chromium.events.ConsoleListener;
import com.teamdev.jxbrowser.chromium.events.FailLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.FinishLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.LoadAdapter;
import com.teamdev.jxbrowser.chromium.events.LoadListener;
import com.teamdev.jxbrowser.chromium.events.NetError;
import com.teamdev.jxbrowser.chromium.events.ProvisionalLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.ScriptContextAdapter;
import com.teamdev.jxbrowser.chromium.events.ScriptContextEvent;
import com.teamdev.jxbrowser.chromium.events.StartLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.StatusListener;
import com.teamdev.jxbrowser.chromium.events.TitleListener;
import com.teamdev.jxbrowser.chromium.internal.ChromiumProfileLock;
import com.teamdev.jxbrowser.chromium.internal.SharedMemoryLibrary;
import com.teamdev.jxbrowser.chromium.swing.DefaultDialogHandler;
import com.teamdev.jxbrowser.chromium.swing.DefaultDownloadHandler;
import com.teamdev.jxbrowser.chromium.swing.DefaultNetworkDelegate;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import netscape.javascript.JSException;

/**
 * The view where the browser portion is rendered in the WbWebStartFrame.
 */
@SuppressWarnings("deprecation")
class WbWebStartContentViewJX
  extends WbWebStartContentView
  implements PopupContainer, DownloadHandler
{
  /**
   * The browser field stays unset here; initView or insertBrowser must run before any method that
   * touches browser.
   */
  public WbWebStartContentViewJX(WbWebStartFrame frame)
  {
    super(frame);
  }

////////////////////////////////////////////////////////////////
// JxBrowser Init Support
////////////////////////////////////////////////////////////////

  /**
  * Load a URL into the browser.
  */
  @Override
  void loadURL(java.net.URL u)
  {
    // A rejected URL never reaches the browser, and its error message is queued on the event
    // dispatch thread with invokeLater rather than shown inline.
    if (!isWhitelisted(u.toExternalForm())) {
      SwingUtilities.invokeLater(() -> displayWhitelistErrorMessage(u.toExternalForm()));
    }
    else {
      browser.loadURL(u.toExternalForm());
    }
  }

  @Override
  protected String getBrowserURL() { return browser.getURL(); }

  @Override
  protected boolean hasBackwardHistory() { return browser.canGoBack(); }

  @Override
  protected boolean hasForwardHistory() { return browser.canGoForward(); }

  @Override
  protected boolean isLoading() { return browser.isLoading(); }

  @Override
  public void executeJsOnBrowserThread(String js) {
    // Script failures are only printed, so callers never learn that the script failed.
    try {
      browser.executeJavaScript(js);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  void initView(String address)
  {
    // Everything in this block must happen before the Browser below is constructed. When the
    // codebase is null, the user home comes from a localhost URL. The directory is
    // userHome/webstart/userdata/jxbrowser plus a role suffix, for example ".../jxbrowserOp" for a
    // non-admin user.
    AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
      // Class initialization always runs the static initializer first, so this WARNING level
      // replaces the level that was read from the jxbrowserLogLevel parameter there.
      LoggerProvider.setLevel(Level.WARNING);

      try {
        java.net.URL codebase = WbWebStartApp.instance().getCodeBase();
        File userHome = WbAppletUtil.getNiagaraUserHome(new URL("http://localhost"));
        if (codebase != null) { userHome = WbAppletUtil.getNiagaraUserHome(codebase); }
        String defaultDir = new File(userHome,
          "webstart" + File.separator + "userdata" + File.separator + "jxbrowser")
          .toString();
        if (OS_ADMIN) { defaultDir = defaultDir + ADMIN_SUFFIX; } else { defaultDir = defaultDir + OP_SUFFIX; }
        BrowserPreferences.setChromiumDir(defaultDir);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      return null;
    });

    // create the browser
    browser = AccessController.doPrivileged((PrivilegedAction<Browser>)() ->
      new Browser(
        HEAVYWEIGHT_MODE ? BrowserType.HEAVYWEIGHT : BrowserType.LIGHTWEIGHT,
        getBrowserContext())
    );
    // This needs the browser created just above, because it installs a network delegate on the
    // browser's context.
    setUserAgent();

    // Only the first Browser passed here backs the JVM-wide cookie handler; later views leave it
    // unchanged.
    wrapCookieManager(browser);

    // The order matters: the components must exist before their listeners attach, and the
    // script-context listeners must be registered before the first load so that the first page
    // already receives the window callbacks.
    createSwingComponents();
    configureSwingEvents();
    configureBrowserEvents();
    registerBrowserFunctions();
    try {
      java.net.URL url = new java.net.URL(address);
      setAddressTextField(url);
      stationUrl = url.toExternalForm();
      // This calls the Browser directly instead of this class's loadURL, so the early whitelist
      // test there is not run for the start address.
      browser.loadURL(stationUrl); // this should trigger the browser.LoadListener
      // The remote debugging URL is meaningful because the static initializer adds a
      // remote-debugging switch when debug is on.
      if (debug) { System.out.println("remote debugging url: " + browser.getRemoteDebuggingURL()); }
    } catch (MalformedURLException ex) {
      ex.printStackTrace();
    }
  }

  private void setUserAgent() {
    browser.getContext().getNetworkService().setNetworkDelegate(new DefaultNetworkDelegate() {
      // Runs for each outgoing request and appends the suffix to the User-Agent header already
      // present.
      public void onBeforeSendHeaders(BeforeSendHeadersParams params)
      {
        HttpHeadersEx headers = params.getHeadersEx();
        String userAgent = headers.getHeader("User-Agent");
        headers.setHeader("User-Agent", userAgent + getNiagaraUserAgent());
      }
    });
  }

  private String getNiagaraUserAgent() {
    // The leading space separates the suffix from the original agent string, and the version comes
    // from the library's ProductInfo.
    return " Niagara4/WebStart JxBrowser" + "/" + ProductInfo.getVersion();
  }

  @Override
  protected Container makeBrowserContainer()
  {
    // The view is kept in a field so that insertBrowser can later set its preferred size.
    browserView = new com.teamdev.jxbrowser.chromium.swing.BrowserView(browser);
    return browserView;
  }

  @Override
  protected final void configureSwingEvents()
  {
    // Must run on the event dispatch thread, because it attaches listeners to Swing components.
    expectEventDispatchThread();

    backBtnListener = (event) -> {
      if (debug) { dumpHistoryEntries(); }
      if (browser.canGoBack()) {
        browser.goBack();
      }
    };
    backButton.addActionListener(backBtnListener);

    forwardBtnListener = (event) -> {
      if (debug) { dumpHistoryEntries(); }
      if (browser.canGoForward()) {
        browser.goForward();
      }
    };
    forwardButton.addActionListener(forwardBtnListener);

    refreshBtnListener = (event) -> {
      // One button serves two purposes: while a load is in progress it stops the load; otherwise
      // it reloads the page.
      if (browser.isLoading()) { browser.stop(); }
      else { browser.reload(true); }
    };
    refreshOrStopButton.addActionListener(refreshBtnListener);

    addressTxtListener = (event) -> {
      try {
        java.net.URL context = getPageLocation();
        java.net.URL location = new java.net.URL(context, addressTxtField.getText());
        showDocument(location, "_top");
      } catch (MalformedURLException ex) {
        ex.printStackTrace();
      }
    };
    addressTxtField.addActionListener(addressTxtListener);
  }

  private void registerBrowserFunctions() {
    // Each callback checks the type and count of its JavaScript arguments and ignores calls that
    // don't match. Here href is required, while target may be missing and then stays null.
    registerCallbackInBrowser("niagaraWebStart_handleAnchorClick", (jsValues) -> {
      String href = null;
      String target = null;
      if (jsValues.length > 0 && jsValues[0] instanceof String) { href = jsValues[0].toString(); }
      if (jsValues.length > 1 && jsValues[1] instanceof String) { target = jsValues[1].toString(); }
      if (href != null) { handleAnchorClick(href, target); }
      return null;
    });

    registerCallbackInBrowser("niagaraWebStart_onAppletEmbedded", (jsValues) -> {
      if (jsValues.length > 0 && jsValues[0] instanceof JSObject) {
        onAppletEmbedded((JSObject) jsValues[0]);
      }
      return null;
    });

    registerCallbackInBrowser("niagaraWebStart_hideApplet", (jsValues) -> {
      hideApplet();
      return null;
    });

    registerCallbackInBrowser("niagaraWebStart_onPushHistoryState", (jsValues) -> {
      onPushHistoryState();
      return null;
    });

    registerCallbackInBrowser("niagaraWebStart_onPopHistoryState", (jsValues) -> {
      if (jsValues.length > 0) {
        // A first argument that is not a string becomes an empty ord; a call with no arguments is
        // ignored.
        String ord = (jsValues[0] instanceof String) ? jsValues[0].toString() : "";
        onPopHistoryState(ord);
      }
      return null;
    });

    registerCallbackInBrowser("niagaraWebStart_fixBrowserDimension", (jsValues) -> {
      // intValue truncates, so 120.7 becomes 120; negative values are dropped later by the px > -1
      // test in fixBrowserDimension.
      if (jsValues.length > 0 && jsValues[0] instanceof Number) {
        fixBrowserDimension(((Number) jsValues[0]).intValue());
      }
      return null;
    });

    registerCallbackInBrowser("niagaraWebStart_fixAppletDimension", (jsValues) -> {
      if (jsValues.length > 0 && jsValues[0] instanceof Number) {
        fixAppletDimension(((Number) jsValues[0]).intValue());
      }
      return null;
    });

    registerCallbackInBrowser("niagaraWebStart_notifyAppletPos", (jsValues) -> {
      // Exactly four numeric arguments are required, but only the first one (top) is used. It goes
      // to fixBrowserDimension, the same thing the public notifyAppletPos method does with its top
      // argument.
      if (jsValues.length != 4) return null;
      boolean validParams = true;
      for (Object v : jsValues) { if (!(v instanceof Number)) { validParams = false; break; } }
      if (validParams) {
        fixBrowserDimension(((Number) jsValues[0]).intValue());
      }
      return null;
    });

    registerCallbackInBrowser("niagaraWebStart_notifyAppletVisibility", (jsValues) -> {
      if (jsValues.length > 0 && jsValues[0] instanceof Boolean) {
        notifyAppletVisibility(((Boolean) jsValues[0]));
      }
      return null;
    });
  }

  /**
   * Every call adds one ScriptContextListener, so each new script context (each page) gets
   * window[name] set to a callback that passes the JavaScript arguments array to func. The method
   * reference fits JSFunctionCallback because both take an Object[] and return an Object.
   */
  private void registerCallbackInBrowser(String name, java.util.function.Function<Object[], Object> func) {
    AccessController.doPrivileged((PrivilegedAction<Void>)() -> {
      // expose the callback on window each time a script context is created
      browser.addScriptContextListener(new ScriptContextAdapter() {
        @Override
        public void onScriptContextCreated(ScriptContextEvent event) {
          browser.executeJavaScriptAndReturnValue("window")
            .asObject().setProperty(name, ((JSFunctionCallback) func::apply));
        }
      });
      return null;
    });
  }

  @Override
  protected void postToEdt(Runnable r) {
    SwingUtilities.invokeLater(r);
  }

  @Override
  void closeViewAndFrame()
  {
    try {
      // Teardown order: Swing listeners are detached, the applet is stopped while the browser
      // still exists, and then browser listeners are removed. The finally block disposes the
      // browser and frame even if a step throws, and it nulls both fields, so the view cannot be
      // reused afterwards.
      expectEventDispatchThread();

      // bye bye listeners
      unconfigureSwingEvents();
      // stop applet before removing browser
      tryStopLoadedApplet();
      unconfigureBrowserEvents();

      // prepare to destroy the frame. This will tear everything down so
      // don't expect anything to function normally at this point.
      removeAll();
      frame.setVisible(false);
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      browser.dispose();
      browser = null;

      frame.dispose();
      frame = null;
    }
  }

  private void configureBrowserEvents()
  {
    // This download handler is replaced at the end of this method by this class itself, so
    // allowDownload below is the handler that takes effect.
    browser.setDownloadHandler(new DefaultDownloadHandler(this));
    browser.setDialogHandler(new DefaultDialogHandler(this));
    titleListener = (event) -> onTitleTextChanged(event.getTitle());
    browser.addTitleListener(titleListener);
    statusListener = (event) -> onStatusTextChanged(event.getText());
    browser.addStatusListener(statusListener);
    // Page console messages are echoed to standard output with a "js > " prefix.
    consoleListener = (event) -> System.out.println("js > " + event.getMessage());
    browser.addConsoleListener(consoleListener);

    loadListener = new LoadAdapter()
      {
        @Override
        public void onStartLoadingFrame(StartLoadingEvent event)
        {
          // Only cross-document loads of the main frame count here; fragment changes and
          // same-document history updates do not set the wait cursor or stop the applet.
          if (event.isMainFrame() && !event.isSameDocument()) {
            onPageLoadStarting();
          }
        }

        @Override
        public void onProvisionalLoadingFrame(ProvisionalLoadingEvent event)
        {
          if (event.isMainFrame() && !event.isSameDocument()) {
            onLocationChanged(browser.getURL());
          }
        }

        @Override
        public void onFinishLoadingFrame(FinishLoadingEvent event)
        {
          if (event.isMainFrame()) {
            onPageLoadCompleted();
          }
        }

        @Override
        public void onFailLoadingFrame(FailLoadingEvent event)
        {
          if (event.isMainFrame()) {
            // ABORTED loads, such as those cut short by the stop button, produce no error page.
            // Any other main-frame failure shows its description with the numeric code, for
            // example "text (-105)".
            if (event.getErrorCode() != NetError.ABORTED) {
              onLoadError(event.getErrorDescription() + " (" + event.getErrorCode() + ")");
            }
          }
        }
      };
    browser.addLoadListener(loadListener);

    // popups open in a new frame with their own content view
    popupHandler = (e) -> {
      WbWebStartFrame newFrame = frame.makeNewFrameForPopup();
      return new WbWebStartContentViewJX(newFrame);
    };
    browser.setPopupHandler(popupHandler);
    browser.setDownloadHandler(this);
    browser.setLoadHandler(new DefaultLoadHandler() {
      @Override
      public boolean onLoad(LoadParams params) {
        String url = params.getURL();
        // NOTE: not an exact science as this isn't an event based on document.location
        //       and doesn't pick up clicks on #anchors.
        boolean isNavigationFromMainFrame =
          url.equals(browser.getURL()) || params.getType() != LoadParams.LoadType.Other;
        if (!isWhitelisted(url)) {
          if (isNavigationFromMainFrame) {
            WbWebStartContentViewJX.this.displayWhitelistErrorMessage(url);
          }
          return true; // block the load
        }
        return super.onLoad(params);
      }
    });
  }

  private void unconfigureBrowserEvents()
  {
    // Reverses configureBrowserEvents and nulls the listener fields so this view no longer holds
    // them. It must run before browser.dispose in closeViewAndFrame.
    browser.setDownloadHandler(null);
    browser.setDialogHandler(null);
    browser.removeTitleListener(titleListener);
    browser.removeStatusListener(statusListener);
    browser.removeConsoleListener(consoleListener);
    browser.removeLoadListener(loadListener);
    this.browser.setPopupHandler(null);
    this.browser.setDialogHandler(null);
    this.browser.setDownloadHandler(null);

    titleListener = null;
    statusListener = null;
    consoleListener = null;
    loadListener = null;
    popupHandler = null;
  }

////////////////////////////////////////////////////////////////
// BrowserListener callbacks
////////////////////////////////////////////////////////////////

  private void onLoadError(String err)
  {
    // A null error is only logged; no failure page is shown for it.
    dbg("page load error -> " + ((err != null) ? err : ""));
    if (err != null) { displayPageLoadFailureMessage(err); }
  }

  private void onPageLoadStarting()
  {
    dbg("page load starting...");
    // The cursor changes at once on the calling thread, while stopping the applet and refreshing
    // the UI are queued on the event dispatch thread.
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    SwingUtilities.invokeLater(() -> {
      tryStopLoadedApplet();
      updateSwingUIOnPageStateChange();
    });
  }

  private void onPageLoadCompleted()
  {
    dbg("page load finished...");

    setCursor(Cursor.getDefaultCursor());
    // inspecting the page for the applet descriptor must happen
    // before we continue.
    pageLoaded();
    // pageLoaded has already run synchronously by this point; the UI refresh is queued afterwards.
    if (debug) { dumpHistoryEntries(); }

    SwingUtilities.invokeLater(this::updateSwingUIOnPageStateChange);
  }

////////////////////////////////////////////////////////////////
// JS Injection and Page Load
////////////////////////////////////////////////////////////////

  @Override
  protected void loadViewSupportJs() {
    try {
      browser.executeJavaScriptAndReturnValue("window;");
      // Errors are reported to stderr and not rethrown, so a failing support script leaves the
      // page loaded without whatever that script defines.
      browser.executeJavaScript(readViewSupportJs());
    } catch (JSException e) {
      System.err.println("ERROR: JS error in support script, " + e.getMessage());
    } catch (IOException e) {
      System.err.println("ERROR: failed to load support script, " + e.getMessage());
      e.printStackTrace();
    }
  }

  @Override
  protected String getErrorPageCssHref() { return getResourceImageAsDataURI(
    getClass().getResource("rc/error.css"), "UTF-8", "text/css"); }

  @Override
  protected String getErrorIconHref() { return getResourceImageAsDataURI(
    getClass().getResource("rc/x32/error.png"), null, "image/png"); }

  /**
   * Wrapper around JxBrowser load method.
   */
  @Override
  protected void browserLoadHtmlString(String content) {
    browser.loadHTML(content);
  }
  /**
   * Builds a data URI such as "data:text/css;charset=UTF-8;base64,..." or, with no charset,
   * "data:image/png;base64,...". A null media type becomes text/plain, and a null resource returns
   * "". On an IOException the trace is printed and whatever prefix was already built is returned.
   */
  private String getResourceImageAsDataURI(java.net.URL resource, String charset, String mediaType) {
    StringBuilder sb = new StringBuilder();
    if (mediaType == null) { mediaType = "text/plain"; }
    if (resource != null) {
      try(BufferedInputStream istream = new BufferedInputStream(resource.openStream());
          ByteArrayOutputStream ostream = new ByteArrayOutputStream();
          OutputStream wrapper = Base64.getEncoder().wrap(ostream);) {

          sb.append("data:").append(mediaType);
          if (charset != null) { sb.append(";charset=").append(charset); }
          byte[] buf = new byte[4096];
          int len;
          // read returns -1 only at the end of the stream, so a zero-length read simply loops
          // again.
          while ((len = istream.read(buf)) > -1) { wrapper.write(buf, 0, len); }
          // the Base64 wrapper writes its last, padded block only on close
          wrapper.close();
          // Base64 output is plain ASCII, so decoding it as UTF-8 gives exactly the encoded text.
          sb.append(";base64,").append(ostream.toString("UTF-8"));
        } catch (IOException ex) { ex.printStackTrace(); }
      }
      return sb.toString();
    }

////////////////////////////////////////////////////////////////
// DOM Examination
////////////////////////////////////////////////////////////////

  /**
   * Walk the DOM looking for key content.
   */
  @Override
  protected void inspectLoadedPage()
  {
    try {
      // Traversal starts at the children of the document element, so the root element itself is
      // never tested as a meta element. Any failure is printed and inspection stops.
      DOMElement doc = browser.getDocument().getDocumentElement();
      doc.getChildren().stream().forEach(this::traverseNode);
    } catch (Exception ex) {
      System.err.println("ERROR: Failed to examine the page's DOM");
      ex.printStackTrace();
    }
  }

  @Override
  protected AppletInstance findAppletToLoad() {
    AppletInstance instance = null;
    try {
      // Looks for a descriptor object under window and returns null if none is found. An
      // IllegalArgumentException also ends in null, while other runtime exceptions rethrown below
      // reach the caller.
      JSObject window = asJSObject(browser.executeJavaScriptAndReturnValue("window;"));
      if (window != null) {

        JSObject niagaraWebStart = null;
        try {
          niagaraWebStart = getJSChildObject(window, "niagaraWebstart");
        } catch (Exception ex) {
          // try again
          niagaraWebStart = asJSObject(browser.executeJavaScriptAndReturnValue("window.niagaraWebstart;"));
          if (niagaraWebStart != null) {
            System.out.println("JxBrowser failed to initialize, reloading page.");
            browser.reload(); // try again.
            return null;
          }
          else {
            throw ex;
          }
        }


        if (niagaraWebStart != null) {
          JSObject appletDesc = getJSChildObject(niagaraWebStart, "appletDesc");
          if (appletDesc != null) {
            dbg("found applet");
            instance = parseAppletDescriptor(appletDesc);
            // remove the reference
            browser.executeJavaScript("delete window.niagaraWebstart.appletDesc;");
          }
        }
      }
    } catch (IllegalArgumentException ex) {
    }
    return instance;
  }

  private AppletInstance parseAppletDescriptor(JSObject appletDesc) {
    try {
      JSValue code = appletDesc.getProperty("code");
      // Only descriptors whose code is the string "WbApplet.class" and whose ver is "N4" are
      // accepted; all others return null.
      if (!code.isString()||!"WbApplet.class".equals(code.asString().getStringValue())) {
        // we currently only respond when the (webstart) applet code is WbApplet
        return null;
      }
      String width = fromJsValueToString(appletDesc.getProperty("width"));
      String height = fromJsValueToString(appletDesc.getProperty("height"));
      String id = fromJsValueToString(appletDesc.getProperty("id"));
      String ver = fromJsValueToString(appletDesc.getProperty("ver"));
      if (!"N4".equals(ver)) {
        dbg("Trying to display an applet for a non-Niagara4 station");
        return null;
      }

      HashMap<String, String> map = new HashMap<>();
      JSObject params = getJSChildObject(appletDesc, "params");
      // Evaluating this script yields a function that returns Object.getOwnPropertyNames of its
      // argument; it is invoked with a null this on params. If the result is not a JSFunction, the
      // cast throws and the outer catch returns null.
      JSFunction getParameterNames = (JSFunction)browser.executeJavaScriptAndReturnValue(
        "(function () { return function (o) { return Object.getOwnPropertyNames(o); }; })();");

      if (params == null || getParameterNames == null) { return null; }
      JSObject propertyNames = asJSObject(getParameterNames.invoke(null, params));
      if (propertyNames == null) { return null; }
      // The names arrive as a JavaScript array and are read by index "0" through length-1. A
      // parameter literally named "length" is skipped. For example, params {a:"1", b:2} give the
      // map {a="1", b="2"}.
      int length = propertyNames.getProperty("length").asNumber().getInteger();
      for (int i = 0; i < length; i++) {
        String name = fromJsValueToString(propertyNames.getProperty(String.valueOf(i)));
        if ("length".equals(name)) { continue; }
        String value = fromJsValueToString(params.getProperty(name));
        map.put(name, value);
      }
      return new AppletInstance(id, width, height, map);
    } catch (Exception ex) {
      System.err.println("ERROR: Failed to read applet descriptor properties");
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * null becomes "", while numbers go through getInteger and are written as integers, so width 400
   * becomes "400". Undefined and any other type fall through to toString.
   */
  private static String fromJsValueToString(JSValue value) {
    if (value.isNull()) { return ""; } else
    if (value.isString()) { return value.asString().getStringValue(); } else
    if (value.isNumber()) { return String.valueOf(value.asNumber().getInteger()); } else
    if (value.isBoolean()) { return String.valueOf(value.asBoolean().getBooleanValue()); } else
    return value.toString();
  }

  private JSObject getJSChildObject(JSObject parent, String name) {
    if (parent != null) {
      JSValue val = parent.getProperty(name);
      // Returns the child only when it is an object that can be cast to JSObject; a null parent, a
      // missing property or a primitive value gives null.
      if (val != null && !val.isUndefined() && val.isObject() && val instanceof JSObject) {
        return (JSObject)val;
      }
    }
    return null;
  }

  private JSObject asJSObject(JSValue val) {
    // The cast relies on isObject meaning that the value is a JSObject.
    if (val != null && val.isObject()) { return (JSObject)val; } else { return null; }
  }

  private void traverseNode(DOMNode node)
  {
    // Non-element nodes are skipped. A meta element is passed to handleMetaElement and its
    // children are not visited; every other element is searched recursively.
    if (node.getNodeType() == DOMNodeType.ElementNode)
    {
      DOMElement element = (DOMElement)node;
      String name = element.getNodeName().toLowerCase();
      if ("meta".equals(name))
      {
        String metaname = element.getAttribute("name");
        String metacontent = element.getAttribute("content");
        handleMetaElement(metaname, metacontent);
      }
      else
      {
        // recursively call this on each child
        node.getChildren().stream().forEach(this::traverseNode);
      }
    }
  }

////////////////////////////////////////////////////////////////
// relevant PopupContainer callbacks
////////////////////////////////////////////////////////////////

 public void insertBrowser(Browser popupBrowser, Rectangle initialBounds)
 {
   // Runs on the event dispatch thread. It adopts the popup's Browser, repeats initView's wiring
   // without the Chromium directory, user agent, cookie and first-load steps, and resizes only
   // when both width and height are positive.
   SwingUtilities.invokeLater(() -> {
     browser = popupBrowser;
     frame.initPopupFrame(this);
     initFromPopup();
     // not sure about this approach with Rectangle,
     // think this API should use Dimension
     if (initialBounds.width > 0 && initialBounds.height > 0) {
       this.browserView.setPreferredSize(initialBounds.getSize());
     }
     try {
       // An unreadable popup URL is ignored and leaves the address field unchanged.
       setAddressTextField(new URL(this.browser.getURL()));
     } catch (Exception ex) {}
     frame.setLocation(initialBounds.getLocation());
     frame.showPopupFrame();
     // The load listener was attached only just now, so a popup that has already finished loading
     // never fires onFinishLoadingFrame; pageLoaded is called directly to cover that case.
     if (!popupBrowser.isLoading()) {
       pageLoaded(); // run through the DOM for any declared applets.
     }
   });
 }

 private void initFromPopup() {
   // Needs browser already assigned, and follows the same order as initView.
   expectEventDispatchThread();
   createSwingComponents();
   configureSwingEvents();
   configureBrowserEvents();
   registerBrowserFunctions();
 }

////////////////////////////////////////////////////////////////
// relevant DownloadHandler callbacks
////////////////////////////////////////////////////////////////

  @Override
  public boolean allowDownload(DownloadItem downloadItem) {
    // invokeAndWait blocks the calling thread until the user decides, and it throws an Error if
    // called on the event dispatch thread itself. The AtomicBoolean carries the decision out of
    // the lambda and starts false, so cancelling, declining a replace, or any exception means no
    // download.
    AtomicBoolean res = new AtomicBoolean();

    try {
      SwingUtilities.invokeAndWait(() -> {
        updateSwingUIOnPageStateChange();
        setCursor(Cursor.getDefaultCursor());

        File dest = downloadItem.getDestinationFile();
        // A suggested name of "ord" is replaced by a name derived from the download URL; if that
        // URL is malformed, the name stays "ord". Any other suggested name only passes through
        // cleanDownloadFileName.
        if ("ord".equals(dest.getName())) {
          try {
            java.net.URL downloadURL = new URL(downloadItem.getURL());
            dest = new File(dest.getParentFile(), getDefaultDownloadFileName(downloadURL));
          } catch (MalformedURLException e1) {
            e1.printStackTrace();
          }
        }
        else {
          dest = new File(dest.getParentFile(), cleanDownloadFileName(dest.getName()));
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(dest);
        int opt = chooser.showSaveDialog(WbWebStartContentViewJX.this);
        if (opt == JFileChooser.APPROVE_OPTION) {
          boolean doDownload = true;
          if (chooser.getSelectedFile().exists()) {
            WbWebStartApp app = WbWebStartApp.instance();
            // Lexicon strings fall back to the defaults given here, and MessageFormat fills {0},
            // for example producing Replace file "report.csv"?
            String msg = app.getLexString("lexFileReplaceMsg", "Replace file \"{0}\"?");
            String title = app.getLexString("lexFileReplaceTitle", "Confirm File Replace");
            opt = JOptionPane.showConfirmDialog(WbWebStartContentViewJX.this,
              MessageFormat.format(msg, chooser.getSelectedFile().getName()), title,
              JOptionPane.YES_NO_OPTION);
            if (opt != JOptionPane.YES_OPTION) { doDownload = false; }
          }
          if (doDownload) {
            downloadItem.setDestinationFile(chooser.getSelectedFile());
            WbDownloadDialog progressDialog = new WbDownloadDialog(frame);
            downloadItem.addDownloadListener((e) -> {
              DownloadItem item = e.getDownloadItem();
              // Each progress event is sent to the dialog on the event dispatch thread: a
              // completed or cancelled item closes it, and anything else updates the percentage.
              if (item.isCompleted() || item.isCanceled()) {
                SwingUtilities.invokeLater(progressDialog::complete);
              }
              else {
              SwingUtilities.invokeLater(
                () -> progressDialog.updateProgressBarPercent(item.getPercentComplete()));
              }
            });
            progressDialog.init(dest.getName(), downloadItem.getTotalBytes());
            // The dialog's cancel action cancels the browser download itself.
            progressDialog.setCancelListener((e) -> { downloadItem.cancel(); });
            progressDialog.setLocationRelativeTo(frame);
            progressDialog.setVisible(true);

            // return true and do the download
            res.set(true);
          }
        }
      });
    } catch (InterruptedException | InvocationTargetException e) {
      e.printStackTrace();
    }
    // return flag indicating whether to download
    return res.get();
  }

  public void handleAnchorClick(String href, String target) {
    try {
      // The href is resolved against the current page location, and the document is opened on the
      // event dispatch thread with the given target, which may be null.
      java.net.URL url = toURL(href, getPageLocation());
      SwingUtilities.invokeLater(() -> showDocument(url, target));
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void onAppletEmbedded(JSObject descriptor) {
    dbg("new applet created via embedApplet().");
    // The descriptor is parsed on the calling thread, while its JavaScript objects are still
    // reachable. Stopping the current applet and creating the new shell then happen together on
    // the event dispatch thread.
    AppletInstance appletToLoad = parseAppletDescriptor(descriptor);
    if (appletToLoad != null) {
      SwingUtilities.invokeLater(() -> {
        tryStopLoadedApplet();
        createWbShell(appletToLoad);
      });
    }
  }

  public void hideApplet() {
    dbg("request from JS to stop applet.");
    SwingUtilities.invokeLater(() -> {
      // This only hides the shell when an applet exists; the applet itself keeps running.
      if (applet != null) { shellLayout.setShellVisible(false); }
    });
  }

  public void onPopHistoryState(String ord) {
    dbg("request from JS to pop history: " + ord);
    // Unlike the other callbacks, the history pop runs directly on the calling thread.
    popHistory(ord);
  }

  public void onPushHistoryState() {
    dbg("item pushed to browser history via JS.");
    SwingUtilities.invokeLater(this::updateAddressAndStatusBars);
  }

  public void fixBrowserDimension(int px) {
    // Zero is accepted, but any negative value, such as -1, is ignored.
    if (px > -1) {
      SwingUtilities.invokeLater(() -> shellLayout.fixBrowserDimension(px));
    }
  }

  public void fixAppletDimension(int px) {
    if (px > -1) {
      SwingUtilities.invokeLater(() -> shellLayout.fixAppletDimension(px));
    }
  }

  public void notifyAppletPos(int top, int left, int bottom, int right)  {
    // Only top is used; left, bottom and right have no effect.
    if (top > -1) {
      SwingUtilities.invokeLater(() -> shellLayout.fixBrowserDimension(top));
    }
  }

  public void notifyAppletVisibility(boolean visible) {
    SwingUtilities.invokeLater(() -> shellLayout.setShellVisible(visible));
  }

////////////////////////////////////////////////////////////////
// History Support
////////////////////////////////////////////////////////////////

  private void dumpHistoryEntries()
  {
    int current = browser.getCurrentNavigationEntryIndex();
    for (int i = 0; i < browser.getNavigationEntryCount(); i++)
    {
      NavigationEntry entry = browser.getNavigationEntryAtIndex(i);
      // Prints lines such as "2: url (originalUrl) *", where the star marks the current entry.
      String str =
        String.format("%d: %s (%s)%s", i, entry.getURL(), entry.getOriginalURL(),
                           ((i == current) ? " *" : ""));
      System.out.println(str);
    }
  }

////////////////////////////////////////////////////////////////
// Config
////////////////////////////////////////////////////////////////

  private TitleListener titleListener;
  private StatusListener statusListener;
  private LoadListener loadListener;
  private ConsoleListener consoleListener;
  private PopupHandler popupHandler;

  /**
   * Boolean.getBoolean returns true only when the property equals "true" in any case; when the
   * property is unset, the lightweight browser type is used.
   */
  private static final boolean HEAVYWEIGHT_MODE = AccessController.doPrivileged(
    (PrivilegedAction<Boolean>) ()-> Boolean.getBoolean("niagara.jxbrowser.heavyweight"));

  /**
   * Defaults to true when the property is unset; any value other than "true", in any case, turns
   * it off.
   */
  private static final boolean LIGHTWEIGHT_ACCELERATION = AccessController.doPrivileged(
    (PrivilegedAction<Boolean>) ()-> System.getProperty("niagara.jxbrowser.lightweight.accelerated", "true")
        .equalsIgnoreCase("true"));

  static
  {
    // Class initialization finishes before any instance exists, so these switches are set before
    // any Browser is created. An invalid jxbrowserLogLevel makes Level.parse throw after the
    // switches are already applied, so only the log level setting is skipped.
    try {
      List<String> switches = new ArrayList<>();
      if (debug) { switches.add("--remote-debugging-port=9222"); }
      // some browser modes can access Google services - disable this
      switches.add("--disable-google-traffic");
      // The GPU-disabling switches apply only in lightweight mode with acceleration left on.
      if (!HEAVYWEIGHT_MODE && LIGHTWEIGHT_ACCELERATION) {
        // disable GPU in favour of "begin-frame-scheduling"
        switches.add("--disable-gpu");
        switches.add("--disable-gpu-compositing");
        switches.add("--enable-begin-frame-scheduling");
        switches.add("--software-rendering-fps=60");
      }
      BrowserPreferences.setChromiumSwitches(switches.toArray(new String[switches.size()]));

      Level jxBrowserLogLevel = Level.parse(
      WbWebStartApp.instance().getParameter("jxbrowserLogLevel", "OFF"));
      LoggerProvider.setLevel(jxBrowserLogLevel);
    } catch (Exception ex) {
    }
  }

////////////////////////////////////////////////////////////////
// Browser Context
////////////////////////////////////////////////////////////////

  private static synchronized BrowserContext getBrowserContext()
  {
    // Synchronized and lazy: the first caller creates one context per JVM, and every later view
    // and popup reuses it. The data directory gets the role suffix and then a number. For example,
    // base D tries "DOp" first, then "DOp1", "DOp2", and so on until a profile lock is not held.
    // If an exception occurs, the context assigned last is kept and returned.
    try {
      if (browserContext == null) {

        String defaultDataDir = BrowserContext.defaultContext().getDataDir();
        if (OS_ADMIN) { defaultDataDir = defaultDataDir + ADMIN_SUFFIX; } else { defaultDataDir = defaultDataDir + OP_SUFFIX; }
        // The current process id is passed to each ChromiumProfileLock, which is then asked
        // whether the data directory is locked.
        long id = SharedMemoryLibrary.getInstance().getCurrentProcessId();
        browserContext = BrowserContext.defaultContext();
        // find the first data dir that is not locked by another process
        ChromiumProfileLock lock = null;
        // lock starts as null, so the loop always runs at least once.
        for (int i = 0; lock == null || lock.isLocked(); i++) {
          String dataDir = (i == 0) ? defaultDataDir : defaultDataDir + i;
          browserContext = new BrowserContext(new BrowserContextParams(dataDir));
          lock = new ChromiumProfileLock(browserContext.getDataDir(), browserContext.getIdentifier(), id);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return browserContext;
  }

  /**
   * Synchronized with the flag below, so only the first Browser ever becomes the backing store of
   * the JVM-wide default CookieHandler, which accepts all cookies.
   */
  private static synchronized void wrapCookieManager(Browser browser) {
    if (!setCookieManager) {
      // only set the default cookie handler once
      CookieHandler.setDefault(new java.net.CookieManager(new JxBrowserCookieStore(browser), CookiePolicy.ACCEPT_ALL));
      setCookieManager = true;
    }
  }
  private static boolean setCookieManager;
  private static BrowserContext browserContext;

  /**
   * Reassigned by insertBrowser for popups and set to null in closeViewAndFrame.
   */
  private Browser browser;
  private com.teamdev.jxbrowser.chromium.swing.BrowserView browserView;

  /**
   * Tests whether the system preferences root can be written by putting, removing and flushing a
   * key; any exception means false. System.err is swapped out during the test and restored in the
   * finally block while its lock is held.
   */
  private static boolean isOsAdmin() {
    // admin if the system preferences root is writable
    return AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> {
      java.util.prefs.Preferences prefs = java.util.prefs.Preferences.systemRoot();
      PrintStream systemErr = System.err;
      synchronized(systemErr) {
        System.setErr(null);
        try {
          prefs.put("jxBrowserAdminTest", "true");
          prefs.remove("jxBrowserAdminTest");
          prefs.flush();
          return true;
        } catch (Exception ex) {
          return false;
        } finally {
          System.setErr(systemErr);
        }
      }
    });
  }

  /**
   * Computed once during class initialization, before any instance method reads it. It picks the
   * suffix for both the Chromium directory and the context data directory, so admin and non-admin
   * runs use separate directories.
   */
  private static boolean OS_ADMIN = isOsAdmin();
  /**
   * These suffixes are appended directly, for example "jxbrowser" becomes "jxbrowserAdmin".
   */
  private static String ADMIN_SUFFIX = "Admin";
  private static String OP_SUFFIX = "Op";
}
