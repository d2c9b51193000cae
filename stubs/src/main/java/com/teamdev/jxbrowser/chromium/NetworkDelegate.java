/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the delegate of a network service.
 */
package com.teamdev.jxbrowser.chromium;

/** Called for each request that a network service sends. */
public interface NetworkDelegate
{
  /** Called before a request's headers are sent; may change them. */
  void onBeforeSendHeaders(BeforeSendHeadersParams params);
}
