/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the network service of a browser context.
 */
package com.teamdev.jxbrowser.chromium;

/** Sends the requests of a context's browsers through its delegate. */
public class NetworkService
{
  /** Sets the delegate that sees each request before it is sent. */
  public void setNetworkDelegate(NetworkDelegate delegate)
  {
    this.delegate = delegate;
  }

  /** The delegate, null when there is none. */
  public NetworkDelegate getNetworkDelegate()
  {
    return delegate;
  }

  private volatile NetworkDelegate delegate;
}
