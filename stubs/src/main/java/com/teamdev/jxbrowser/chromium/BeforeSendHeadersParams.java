/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the parameters of a request about to be sent.
 */
package com.teamdev.jxbrowser.chromium;

/** A request about to be sent: its URL and headers. */
public class BeforeSendHeadersParams
{
  BeforeSendHeadersParams(String url, HttpHeadersEx headers)
  {
    this.url = url;
    this.headers = headers;
  }

  /** The URL of the request. */
  public String getURL()
  {
    return url;
  }

  /** The headers of the request, which the delegate may change. */
  public HttpHeadersEx getHeadersEx()
  {
    return headers;
  }

  private final String url;
  private final HttpHeadersEx headers;
}
