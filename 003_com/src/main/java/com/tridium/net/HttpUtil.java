package com.tridium.net;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * HttpUtil holds helpers of the HTTP protocol.
 */
public final class HttpUtil
{
  private HttpUtil() {}

  /**
   * The host name of a Host header, without its port: {@code "a.b:80"} is
   * {@code "a.b"}, and {@code "[::1]:80"} is {@code "[::1]"}.
   */
  public static String parseHost(String host)
  {
    int close = host.lastIndexOf(']');
    int colon = host.lastIndexOf(':');
    // Only a colon after the last "]" starts a port. "a.b" has none and is returned as it is.
    return colon > close ? host.substring(0, colon) : host;
  }

  /**
   * Encode a text to be a value of a URL's query, in UTF-8.
   */
  public static String encodeUrl(String s)
  {
    // A space becomes "+", and "&" becomes "%26".
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }
}
