/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): the headers of a request.
 */
package com.teamdev.jxbrowser.chromium;

import java.util.LinkedHashMap;
import java.util.Map;

/** The headers of a request before it is sent, which a network delegate may change. */
public class HttpHeadersEx
{
  HttpHeadersEx(Map<String, String> headers)
  {
    this.headers.putAll(headers);
  }

  /** The value of a header, null when there is none. */
  public String getHeader(String name)
  {
    return headers.get(name);
  }

  /** Sets a header. */
  public void setHeader(String name, String value)
  {
    headers.put(name, value);
  }

  final Map<String, String> headers = new LinkedHashMap<>();
}
