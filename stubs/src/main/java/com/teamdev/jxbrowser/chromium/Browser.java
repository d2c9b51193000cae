/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the browser. It
 * fetches pages over HTTP with java.net.http (following redirects, keeping the context's cookies),
 * fires the load events in a page load's order, runs the plain statements of a page's inline
 * scripts and of executeJavaScript (see Script) against the window's registered Java objects,
 * saves downloads through the download handler, and draws nothing.
 */
package com.teamdev.jxbrowser.chromium;

import com.teamdev.jxbrowser.chromium.dom.DOMDocument;
import com.teamdev.jxbrowser.chromium.dom.DOMElement;
import com.teamdev.jxbrowser.chromium.events.ConsoleEvent;
import com.teamdev.jxbrowser.chromium.events.ConsoleListener;
import com.teamdev.jxbrowser.chromium.events.FailLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.FinishLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.LoadListener;
import com.teamdev.jxbrowser.chromium.events.NetError;
import com.teamdev.jxbrowser.chromium.events.ProvisionalLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.ScriptContextEvent;
import com.teamdev.jxbrowser.chromium.events.ScriptContextListener;
import com.teamdev.jxbrowser.chromium.events.StartLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.StatusListener;
import com.teamdev.jxbrowser.chromium.events.TitleEvent;
import com.teamdev.jxbrowser.chromium.events.TitleListener;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A browser: loads pages one after the other on a thread of its own, and tells its listeners.
 */
public class Browser
{
  /** A browser of the given type in the given context. */
  public Browser(BrowserType type, BrowserContext context)
  {
    // The type is ignored here, unlike JxBrowser, where it picks heavyweight or lightweight
    // rendering.
    this.context = context;
    client = HttpClient.newBuilder()
      .followRedirects(HttpClient.Redirect.NORMAL)
      .connectTimeout(Duration.ofSeconds(10))
      .cookieHandler(new CookieManager(context.getCookieStorage().getStore(), CookiePolicy.ACCEPT_ALL))
      .build();
    loader = Executors.newSingleThreadExecutor(r -> {
      loaderThread = new Thread(r, "Browser loader");
      loaderThread.setDaemon(true);
      return loaderThread;
    });
  }

////////////////////////////////////////////////////////////////
// Loading
////////////////////////////////////////////////////////////////

  /** Loads a URL as a new history entry. */
  public void loadURL(String url)
  {
    navigate(url, null, true, LoadParams.LoadType.Typed);
  }

  /** Shows an HTML page (URL about:blank) as a new history entry. */
  public void loadHTML(String html)
  {
    navigate("about:blank", html, true, LoadParams.LoadType.Typed);
  }

  /** Loads the current entry again. */
  public void reload()
  {
    reload(false);
  }

  /** Loads the current entry again (there is no cache to ignore). */
  public void reload(boolean ignoreCache)
  {
    if (current >= 0) { navigate(entries.get(current).url, null, false, LoadParams.LoadType.Typed); }
  }

  /** Stops the load under way, which fails as aborted. */
  public synchronized void stop()
  {
    // a listener on the loader thread that starts a new load does not interrupt itself
    if (pending != null) { pending.cancel(Thread.currentThread() != loaderThread); }
  }

  /** Whether a load is under way. */
  public boolean isLoading() { return loading; }

  /** The URL of the page. */
  public String getURL() { return url; }

  /** The page's document. */
  public DOMDocument getDocument() { return document; }

  /** The context. */
  public BrowserContext getContext() { return context; }

  /** The cookies of the context. */
  public CookieStorage getCookieStorage() { return context.getCookieStorage(); }

  /** The remote debugging URL: null, the stand-in has no remote debugging. */
  public String getRemoteDebuggingURL() { return null; }

  /** Stops the loads and drops the listeners. */
  public void dispose()
  {
    stop();
    loader.shutdownNow();
    loadListeners.clear();
    scriptContextListeners.clear();
    titleListeners.clear();
    statusListeners.clear();
    consoleListeners.clear();
  }

////////////////////////////////////////////////////////////////
// History
////////////////////////////////////////////////////////////////

  /** Whether there is an entry before the current one. */
  public boolean canGoBack() { return current > 0; }

  /** Whether there is an entry after the current one. */
  public boolean canGoForward() { return current < entries.size() - 1; }

  /** Loads the entry before the current one. */
  public synchronized void goBack()
  {
    if (canGoBack()) { current--; navigate(entries.get(current).url, null, false, LoadParams.LoadType.Typed); }
  }

  /** Loads the entry after the current one. */
  public synchronized void goForward()
  {
    if (canGoForward()) { current++; navigate(entries.get(current).url, null, false, LoadParams.LoadType.Typed); }
  }

  /** The index of the current entry. */
  public int getCurrentNavigationEntryIndex() { return current; }

  /** The number of entries. */
  public int getNavigationEntryCount() { return entries.size(); }

  /** The entry at an index. */
  public NavigationEntry getNavigationEntryAtIndex(int index) { return entries.get(index); }

////////////////////////////////////////////////////////////////
// Scripts
////////////////////////////////////////////////////////////////

  /** Runs a script (see Script for what it runs). */
  public void executeJavaScript(String script)
  {
    executeJavaScriptAndReturnValue(script);
  }

  /** Runs a script and answers the value of its last statement. */
  public JSValue executeJavaScriptAndReturnValue(String script)
  {
    return new Script(this).run(script);
  }

  JSObject getWindow() { return window; }

  /** A page's history.pushState: a new entry of the same document, told as such. */
  void pushState(String to)
  {
    String target = URI.create(url).resolve(to).toString();
    fireStart(true, target);
    synchronized (this) { addEntry(target, target); }
    url = target;
    for (LoadListener l : loadListeners) { l.onProvisionalLoadingFrame(new ProvisionalLoadingEvent(this, true, true, target)); }
  }

  /** A page's window.open: the popup handler's container takes a new browser loading the URL. */
  void openPopup(String to)
  {
    String target = URI.create(url).resolve(to).toString();
    PopupContainer c = popupHandler == null ? null : popupHandler.handlePopup(new PopupParams(target));
    if (c == null) { return; }
    Browser popup = new Browser(BrowserType.LIGHTWEIGHT, context);
    popup.loadURL(target);
    c.insertBrowser(popup, new Rectangle());
  }

  void alert(String message)
  {
    if (dialogHandler != null) { dialogHandler.onAlert(message); }
  }

  void console(String message)
  {
    for (ConsoleListener l : consoleListeners) { l.onMessage(new ConsoleEvent(message)); }
  }

////////////////////////////////////////////////////////////////
// Handlers and listeners
////////////////////////////////////////////////////////////////

  /** Sets the handler of downloads; without one nothing is saved. */
  public void setDownloadHandler(DownloadHandler h) { downloadHandler = h; }

  /** Sets the handler of the page's dialogs. */
  public void setDialogHandler(DialogHandler h) { dialogHandler = h; }

  /** Sets the handler of popups; without one they are refused. */
  public void setPopupHandler(PopupHandler h) { popupHandler = h; }

  /** Sets the handler that may cancel a load. */
  public void setLoadHandler(LoadHandler h) { loadHandler = h; }

  /** Adds a load listener. */
  public void addLoadListener(LoadListener l) { loadListeners.add(l); }

  /** Removes a load listener. */
  public void removeLoadListener(LoadListener l) { loadListeners.remove(l); }

  /** Adds a listener told of each new script context. */
  public void addScriptContextListener(ScriptContextListener l) { scriptContextListeners.add(l); }

  /** Adds a title listener. */
  public void addTitleListener(TitleListener l) { titleListeners.add(l); }

  /** Removes a title listener. */
  public void removeTitleListener(TitleListener l) { titleListeners.remove(l); }

  /** Adds a status listener (the status text changes as the mouse moves over links). */
  public void addStatusListener(StatusListener l) { statusListeners.add(l); }

  /** Removes a status listener. */
  public void removeStatusListener(StatusListener l) { statusListeners.remove(l); }

  /** Adds a listener of the scripts' console messages. */
  public void addConsoleListener(ConsoleListener l) { consoleListeners.add(l); }

  /** Removes a console listener. */
  public void removeConsoleListener(ConsoleListener l) { consoleListeners.remove(l); }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  private synchronized void navigate(String target, String html, boolean push, LoadParams.LoadType type)
  {
    if (loadHandler != null && html == null && loadHandler.onLoad(new LoadParams(target, type))) { return; }
    stop();
    loading = true;
    pending = loader.submit(() -> load(target, html, push));
  }

  /** A page load: start, the response, provisional (committed), script context, scripts, finish. */
  private void load(String target, String html, boolean push)
  {
    fireStart(false, target);
    String body = html;
    String at = target;
    try
    {
      if (html == null)
      {
        HttpResponse<InputStream> r = client.send(request(target), HttpResponse.BodyHandlers.ofInputStream());
        at = r.uri().toString();
        if (isDownload(r))
        {
          fail(target, NetError.ABORTED, "The response is a download");
          Thread t = new Thread(() -> download(r), "Browser download");
          t.setDaemon(true);
          t.start();
          return;
        }
        try (InputStream in = r.body())
        {
          body = new String(in.readAllBytes(), charset(r));
        }
      }
    }
    catch (Exception e)
    {
      fail(target, error(e), e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
      return;
    }
    if (Thread.currentThread().isInterrupted()) { fail(target, NetError.ABORTED, "Stopped"); return; }

    synchronized (this)
    {
      if (push) { addEntry(target, at); } else { entries.get(current).url = at; }
    }
    url = at;
    for (LoadListener l : loadListeners) { l.onProvisionalLoadingFrame(new ProvisionalLoadingEvent(this, true, false, at)); }

    document = DOMDocument.parse(body);
    window = new JSObject();
    for (ScriptContextListener l : scriptContextListeners) { l.onScriptContextCreated(new ScriptContextEvent(this)); }
    for (TitleListener l : titleListeners) { l.onTitleChange(new TitleEvent(document.getTitle())); }
    for (DOMElement s : document.findElements("script"))
    {
      if (!s.hasAttribute("src")) { executeJavaScript(s.getTextContent()); }
    }
    loading = false;
    for (LoadListener l : loadListeners) { l.onFinishLoadingFrame(new FinishLoadingEvent(this, true, at)); }
  }

  private void fireStart(boolean sameDocument, String target)
  {
    for (LoadListener l : loadListeners) { l.onStartLoadingFrame(new StartLoadingEvent(this, true, sameDocument, target)); }
  }

  private void fail(String target, NetError error, String description)
  {
    LoggerProvider.getBrowserLogger().log(Level.FINE, "load of " + target + " failed: " + error);
    loading = false;
    for (LoadListener l : loadListeners) { l.onFailLoadingFrame(new FailLoadingEvent(this, true, target, error, description)); }
  }

  private void addEntry(String original, String at)
  {
    while (entries.size() > current + 1) { entries.remove(entries.size() - 1); }
    entries.add(new NavigationEntry(original, at));
    current = entries.size() - 1;
  }

  /** The request with the headers that the context's network delegate leaves. */
  private HttpRequest request(String target)
  {
    HttpHeadersEx headers = new HttpHeadersEx(Map.of("User-Agent", USER_AGENT, "Accept", "text/html,*/*"));
    NetworkDelegate d = context.getNetworkService().getNetworkDelegate();
    if (d != null) { d.onBeforeSendHeaders(new BeforeSendHeadersParams(target, headers)); }
    HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(target)).timeout(Duration.ofSeconds(30));
    headers.headers.forEach(b::header);
    return b.build();
  }

  /** An attachment, or a type that a page cannot show, is saved rather than shown. */
  private static boolean isDownload(HttpResponse<?> r)
  {
    if (r.headers().firstValue("Content-Disposition").orElse("").toLowerCase().startsWith("attachment")) { return true; }
    String type = r.headers().firstValue("Content-Type").orElse("text/html").toLowerCase();
    return !(type.startsWith("text/") || type.startsWith("image/") || type.contains("html")
      || type.contains("xml") || type.contains("json") || type.contains("javascript"));
  }

  private void download(HttpResponse<InputStream> r)
  {
    String name = r.uri().getPath();
    name = name.substring(name.lastIndexOf('/') + 1);
    Matcher m = FILENAME.matcher(r.headers().firstValue("Content-Disposition").orElse(""));
    if (m.find()) { name = m.group(1); }
    if (name.isEmpty()) { name = "download"; }
    File dir = new File(System.getProperty("user.home"), "Downloads");
    DownloadItem item = new DownloadItem(r.uri().toString(), new File(dir, name),
      r.headers().firstValueAsLong("Content-Length").orElse(-1));
    try (InputStream in = r.body())
    {
      if (downloadHandler == null || !downloadHandler.allowDownload(item)) { return; }
      File file = item.getDestinationFile();
      try (OutputStream out = Files.newOutputStream(file.toPath()))
      {
        byte[] buf = new byte[8192];
        long count = 0;
        for (int n; !item.isCanceled() && (n = in.read(buf)) > -1; )
        {
          out.write(buf, 0, n);
          count += n;
          item.update(count, false);
        }
        if (!item.isCanceled()) { item.update(count, true); }
      }
      if (item.isCanceled())
      {
        Files.deleteIfExists(file.toPath());
        item.update(item.getReceivedBytes(), false);
      }
    }
    catch (IOException e)
    {
      item.cancel();
      item.update(item.getReceivedBytes(), false);
      LoggerProvider.getBrowserLogger().log(Level.WARNING, "download of " + item.getURL() + " failed", e);
    }
  }

  private static Charset charset(HttpResponse<?> r)
  {
    Matcher m = CHARSET.matcher(r.headers().firstValue("Content-Type").orElse(""));
    try { return m.find() ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8; }
    catch (IllegalArgumentException e) { return StandardCharsets.UTF_8; }
  }

  private static NetError error(Throwable e)
  {
    for (Throwable t = e; t != null; t = t.getCause())
    {
      if (t instanceof InterruptedException) { return NetError.ABORTED; }
      if (t instanceof ConnectException) { return NetError.CONNECTION_REFUSED; }
      if (t instanceof UnknownHostException) { return NetError.NAME_NOT_RESOLVED; }
      if (t instanceof HttpTimeoutException) { return NetError.TIMED_OUT; }
    }
    return NetError.FAILED;
  }

  private static final String USER_AGENT = "Mozilla/5.0 (stand-in) Chrome/" + ProductInfo.getVersion();
  private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);
  private static final Pattern FILENAME = Pattern.compile("filename=\"?([^\";]+)", Pattern.CASE_INSENSITIVE);

  private final BrowserContext context;
  private final HttpClient client;
  private final ExecutorService loader;
  private final List<NavigationEntry> entries = new ArrayList<>();
  private final List<LoadListener> loadListeners = new CopyOnWriteArrayList<>();
  private final List<ScriptContextListener> scriptContextListeners = new CopyOnWriteArrayList<>();
  private final List<TitleListener> titleListeners = new CopyOnWriteArrayList<>();
  private final List<StatusListener> statusListeners = new CopyOnWriteArrayList<>();
  private final List<ConsoleListener> consoleListeners = new CopyOnWriteArrayList<>();
  private volatile int current = -1;
  private volatile String url = "about:blank";
  private volatile boolean loading;
  private volatile DOMDocument document = DOMDocument.parse("");
  private volatile JSObject window = new JSObject();
  private volatile DownloadHandler downloadHandler;
  private volatile DialogHandler dialogHandler;
  private volatile PopupHandler popupHandler;
  private volatile LoadHandler loadHandler;
  private Future<?> pending;
  private volatile Thread loaderThread;
}
