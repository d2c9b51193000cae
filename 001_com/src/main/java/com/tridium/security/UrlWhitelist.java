package com.tridium.security;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Url whitlist. This class has no internal concept of injection and should be constructed only with trusted urls.
 */
public class UrlWhitelist
    implements Predicate<String>
{
  private static final String REGEX_PREFIX = "regex:";

  private final Collection<Predicate<String>> urlMatchers;

  public static final UrlWhitelist ALLOW_ALL = new UrlWhitelist(REGEX_PREFIX + ".*");

  public UrlWhitelist(String... patterns)
  {
    // Null and empty patterns are dropped before matching, so a whitelist built only from them has
    // no matchers and isEnabled returns false.
    urlMatchers = Arrays.stream(patterns)
        .filter(p -> p != null && !p.isEmpty())
        .map(p -> makeUrlMatcher(p.trim()))
        .collect(Collectors.toList());
  }

  public boolean isEnabled()
  {
    return !urlMatchers.isEmpty();
  }

  @Override
  public boolean test(String testUrl)
  {
    if (testUrl == null)
    {
      return false;
    }

    for (Predicate<String> matcher : urlMatchers)
    {
      if (matcher.test(testUrl))
      {
        return true;
      }
    }

    return false;
  }

  @Override
  public String toString()
  {
    return urlMatchers.toString();
  }

  /**
   * Creates a whitelist starting with the configured patterns provided by getConfiguredWhitelist.
   *
   * @see #getConfiguredWhitelist()
   */
  public static UrlWhitelist getDefaultInstance(String... patterns)
  {
    // The configured list is split on commas and the extra patterns are appended after it; blank
    // entries left by the split are dropped by the constructor.
    return new UrlWhitelist(Stream.of(getConfiguredWhitelist().split(","), patterns).flatMap(Stream::of).toArray(String[]::new));
  }

  /**
   * Returns the whitelist configured by the system property "niagara.webbrowser.urlWhitelist" or the default whitelist.
   *
   * @see UrlMatcher
   * @see RegexMatcher
   */
  public static String getConfiguredWhitelist()
  {
    // Read with privileges so that a caller lacking property permission still gets the configured
    // list.
    return AccessController.doPrivileged((PrivilegedAction<String>)() ->
        System.getProperty("niagara.webbrowser.urlWhitelist", "vendor-site.example,user-forum.example"));
  }

  private static Predicate<String> makeUrlMatcher(String pattern)
  {
    // A pattern starting with "regex:" has the prefix removed and is matched as a regex; any other
    // pattern is parsed as a URL.
    if (pattern.startsWith(REGEX_PREFIX))
    {
      return new RegexMatcher(pattern.substring(REGEX_PREFIX.length()));
    }
    else
    {
      return new UrlMatcher(pattern);
    }
  }

  /**
   * Individual url matcher which matches using "and" logic using the following ordered rules:
   * <ul>
   *   <li>protocol: all protocols match unless the protocol of the pattern is defined</li>
   *   <li>host: all hosts match unless the host of the pattern is defined. Host matching requires either an exact
   *   match or subdomains match, ie. a pattern of example.com will match pattern.example.com, but a pattern of
   *   pattern.example.com will not match anotherpattern.example.com</li>
   *   <li>port: all ports match unless the port of the pattern is defined. If the url has no explicit port, the
   *   default port of the protocol of the url is used for matching. For example, a pattern with port 443 will match
   *   an "https://" url without an explicit port.</li>
   *   <li>path: all paths match unless the path of the pattern is defined. Paths match if the url starts with the
   *   pattern path.</li>
   * </ul>
   */
  public static class UrlMatcher
      implements Predicate<String>
  {
    private final String pattern;
    private final OriginMatcher originMatcher;
    private final String path;

    /**
     * Groups: 2 is the protocol, 4 the host, 6 the port digits and 7 the rest of the string, used
     * as the path. Every part is optional.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("((\\w+)(://))?([\\w-.]+)?(:(\\d+))?(.*)?");

    private UrlMatcher(String pattern)
    {
      this.pattern = pattern;

      Matcher matcher = URL_PATTERN.matcher(pattern);
      if (!matcher.matches())
      {
        throw new IllegalArgumentException("Invalid URL " + pattern);
      }

      String protocol = matcher.group(2);
      String host = matcher.group(4);
      String port = matcher.group(6);
      String path = matcher.group(7);

      originMatcher = new OriginMatcher(protocol, host, port);
      this.path = path;
    }

    public boolean test(String url)
    {
      // The tested URL is parsed with the same grammar, so a URL that does not match it throws
      // IllegalArgumentException instead of returning false.
      UrlMatcher urlMatcher = new UrlMatcher(url);

      if (!originMatcher.matches(urlMatcher.originMatcher))
      {
        return false;
      }

      // A URL with no path passes whatever path the pattern has.
      if (path != null && urlMatcher.path != null)
      {
        return urlMatcher.path.startsWith(path);
      }

      return true;
    }

    public String toString()
    {
      return pattern;
    }
  }

  /**
   * Regex url matcher. The regex is applied to the full url string.
   */
  public static class RegexMatcher
      implements Predicate<String>
  {
    private final Pattern pattern;

    private RegexMatcher(String regex)
    {
      // Wrapping the regex in ".*" turns it into a contains-style match, so the regex may match
      // anywhere in the URL.
      this.pattern = Pattern.compile(".*" + regex + ".*");
    }

    @Override
    public boolean test(String url)
    {
      return pattern.matcher(url).matches();
    }

    @Override
    public String toString()
    {
      return pattern.toString();
    }
  }

  private static class OriginMatcher
  {
    private final String protocol;
    private final String host;
    private final Integer port;

    private OriginMatcher(String protocol, String host, String port)
    {
      this.protocol = protocol;
      this.host = host;
      this.port = port == null ? null : Integer.valueOf(port);
    }

    private boolean matches(OriginMatcher other)
    {
      if (protocol != null && !protocol.equalsIgnoreCase(other.protocol))
      {
        return false;
      }

      // A host missing from the pattern, or from a URL with no protocol, does not reject the match.
      if (host != null && (other.host == null ? other.protocol != null : !hostsMatch(other.host, host)))
      {
        return false;
      }

      Integer otherPort = other.port == null ? defaultPortForProtocol(other.protocol) : other.port;
      if (port != null && !port.equals(otherPort))
      {
        return false;
      }

      return true;
    }

    private static Integer defaultPortForProtocol(String protocol)
    {
      // String.valueOf turns a null protocol into "null", which falls through to the default case.
      switch (String.valueOf(protocol).toLowerCase())
      {
        case "http":
          return 80;
        case "https":
          return 443;
        default:
          return null;
      }
    }

    private static boolean hostsMatch(String host1, String host2)
    {
      // Labels are compared from the right. Pattern "example.com" matches "a.example.com", but a
      // pattern with more labels than the host never matches.
      String[] parts1 = host1.split("\\.");
      String[] parts2 = host2.split("\\.");
      if (parts1.length < parts2.length)
      {
        return false;
      }
      for (int i = 0; i < parts2.length; i++)
      {
        if (!parts2[parts2.length - 1 - i].equalsIgnoreCase(parts1[parts1.length - 1 - i]))
        {
          return false;
        }
      }
      return true;
    }
  }
}
