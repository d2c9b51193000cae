/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): a browser context: its data folder, its network service and its cookies.
 */
package com.teamdev.jxbrowser.chromium;

import java.io.File;
import java.net.CookieManager;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The data folder, network service and cookies that browsers of one context share.
 */
public class BrowserContext
{
  /** A context that keeps its data in the folder of the given parameters. */
  public BrowserContext(BrowserContextParams params)
  {
    dataDir = params.getStorageDirectory();
    new File(dataDir).mkdirs();
  }

  /** The context of browsers made without one: its folder is under the chromium folder. */
  public static synchronized BrowserContext defaultContext()
  {
    if (defaultContext == null)
    {
      defaultContext = new BrowserContext(new BrowserContextParams(
        new File(BrowserPreferences.getChromiumDir(), "data").getPath()));
    }
    return defaultContext;
  }

  /** The data folder. */
  public String getDataDir()
  {
    return dataDir;
  }

  /** The identifier of this context, unique in the process. */
  public String getIdentifier()
  {
    return id;
  }

  /** The network service that sends this context's requests. */
  public NetworkService getNetworkService()
  {
    return networkService;
  }

  /** The cookies of this context. */
  public CookieStorage getCookieStorage()
  {
    return cookieStorage;
  }

  private static BrowserContext defaultContext;
  private static final AtomicInteger ids = new AtomicInteger();

  private final String dataDir;
  private final String id = String.valueOf(ids.incrementAndGet());
  private final NetworkService networkService = new NetworkService();
  /**
   * Cookies are kept in memory only and lost with the process, unlike JxBrowser, which keeps them
   * in the context's data folder.
   */
  private final CookieStorage cookieStorage = new CookieStorage(new CookieManager().getCookieStore());
}
