/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the default network delegate.
 */
package com.teamdev.jxbrowser.chromium.swing;

import com.teamdev.jxbrowser.chromium.BeforeSendHeadersParams;
import com.teamdev.jxbrowser.chromium.NetworkDelegate;

/** Sends each request as it is; subclasses change what they override. */
public class DefaultNetworkDelegate
  implements NetworkDelegate
{
  /** Leaves the headers as they are. */
  @Override
  public void onBeforeSendHeaders(BeforeSendHeadersParams params) {}
}
