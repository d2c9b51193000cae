package com.tridium.nre.util;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * IPAddressUtil finds the addresses of this host and checks the syntax
 * of host names and IP address literals.
 * <p>
 * The local host lookups are cached until clearLocalHostCache() is
 * called, for instance after the network interfaces have changed.
 */
@SuppressWarnings("removal")
public final class IPAddressUtil
{
  private IPAddressUtil()
  {
  }

////////////////////////////////////////////////////////////////
// Local host
////////////////////////////////////////////////////////////////

  /**
   * Get the default address of this host: an IPv6 one when the
   * "niagara.ipv6Enabled" system property is "true", else an IPv4 one.
   */
  public static InetAddress getLocalHost()
  {
    // Read with privileges so the result does not depend on the caller's permissions under a
    // security manager. Boolean.getBoolean is true only for "true", in any case, so unset or any
    // other value selects IPv4.
    boolean ipv6 = AccessController.doPrivileged(
      (PrivilegedAction<Boolean>)() -> Boolean.getBoolean("niagara.ipv6Enabled"));
    return getLocalHost(ipv6);
  }

  /**
   * Get the default address of this host for one address family.
   * <p>
   * IPv4: the address the host name resolves to when it is assigned to
   * an interface that is up, else the first IPv4 address of an
   * interface that is up (interfaces in index order, link-local
   * addresses last), else 127.0.0.1.
   * <p>
   * IPv6: the first IPv6 address of an interface that is up that is
   * not link-local; when there is none, the IPv4 default.
   */
  public static InetAddress getLocalHost(boolean ipv6)
  {
    // Slot 0 caches the IPv4 default and slot 1 the IPv6 one. Each is looked up once until
    // clearLocalHostCache().
    int slot = ipv6 ? 1 : 0;
    synchronized (lock)
    {
      if (localHost[slot] == null)
      {
        // Java monitors are reentrant, so the lookups may call getLocalHostInterfaces() and
        // getLocalHost(false) while this lock is held.
        localHost[slot] = ipv6 ? findIpv6() : findIpv4();
      }
      return localHost[slot];
    }
  }

  /**
   * Get the address of this host to use with the given peer: the
   * address of a local interface whose subnet holds dest, else the
   * default address of dest's family. A null dest gives getLocalHost().
   */
  public static InetAddress getLocalHost(InetAddress dest)
  {
    if (dest == null)
    {
      return getLocalHost();
    }
    boolean ipv6 = dest instanceof Inet6Address;
    // Loopback interfaces are left out of getLocalHostInterfaces(), so a loopback peer could never
    // match a subnet below. It gets the loopback address of its own family instead.
    if (dest.isLoopbackAddress())
    {
      return ipv6 ? LOOPBACK_IPV6 : LOOPBACK_IPV4;
    }
    // The first interface in index order whose subnet holds dest wins. An address of the other
    // family never matches, since sameSubnet() needs equal address lengths.
    for (InterfaceNetworkSettings settings : getLocalHostInterfaces())
    {
      InterfaceAddress ia = settings.getInterfaceAddress();
      if (sameSubnet(ia.getAddress(), dest, ia.getNetworkPrefixLength()))
      {
        return ia.getAddress();
      }
    }
    return getLocalHost(ipv6);
  }

  /**
   * Get the name of this host, or "localhost" when it cannot be found.
   */
  public static String getHostName()
  {
    synchronized (lock)
    {
      if (hostName == null)
      {
        try
        {
          // A failed lookup also caches "localhost", so it is not retried until the cache is
          // cleared.
          hostName = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
          log.log(Level.FINE, "Cannot resolve the local host name", e);
          hostName = "localhost";
        }
      }
      return hostName;
    }
  }

  /**
   * Get the addresses of the local network interfaces that are up,
   * loopback interfaces left out, in interface index order.
   */
  public static InterfaceNetworkSettings[] getLocalHostInterfaces()
  {
    synchronized (lock)
    {
      if (interfaces == null)
      {
        interfaces = findInterfaces();
      }
      // A copy, so callers cannot change the cached array; the entries themselves are shared.
      return interfaces.clone();
    }
  }

  /**
   * Forget the cached host name, addresses and interfaces, so the
   * next calls look them up again.
   */
  public static void clearLocalHostCache()
  {
    synchronized (lock)
    {
      localHost[0] = null;
      localHost[1] = null;
      hostName = null;
      interfaces = null;
    }
  }

////////////////////////////////////////////////////////////////
// Syntax
////////////////////////////////////////////////////////////////

  /**
   * Return whether s is a host name: dot separated labels of 1 to 63
   * letters, digits and hyphens, no label starting or ending with a
   * hyphen, 253 characters at most, a last label that is not all
   * digits, and at most one trailing dot.
   */
  public static boolean isHostname(String s)
  {
    if (s == null)
    {
      return false;
    }
    // Only one trailing dot is removed: "a.b." passes, while "a.b.." leaves an empty last label
    // and fails.
    String name = s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    if (name.isEmpty() || name.length() > 253)
    {
      return false;
    }
    // The -1 limit keeps empty strings, so a leading dot or ".." gives an empty label that
    // isLabel() rejects.
    String[] labels = name.split("\\.", -1);
    for (String label : labels)
    {
      if (!isLabel(label))
      {
        return false;
      }
    }
    return !allDigits(labels[labels.length - 1]);
  }

  /**
   * Return whether s is an IPv4 address in dotted decimal form: four
   * numbers from 0 to 255 with no leading zeros.
   */
  public static boolean isIpv4Address(String s)
  {
    return s != null && parseIpv4(s) != null;
  }

  /**
   * Return whether s is an IPv6 address in text form (RFC 4291): eight
   * groups of 1 to 4 hex digits, at most one "::" for one or more zero
   * groups, and optionally a dotted IPv4 address as the last 32 bits.
   * Brackets and zone ids are not accepted.
   */
  public static boolean isIpv6Address(String s)
  {
    return s != null && parseIpv6(s) != null;
  }

  /**
   * Return whether s is an IPv4-mapped IPv6 address, ::ffff:a.b.c.d,
   * in any valid IPv6 text form.
   */
  public static boolean isIpv4MappedAddress(String s)
  {
    byte[] b = (s == null) ? null : parseIpv6(s);
    if (b == null)
    {
      return false;
    }
    for (int i = 0; i < 10; i++)
    {
      if (b[i] != 0)
      {
        return false;
      }
    }
    return b[10] == (byte)0xff && b[11] == (byte)0xff;
  }

////////////////////////////////////////////////////////////////
// Lookup
////////////////////////////////////////////////////////////////

  private static InetAddress findIpv4()
  {
    InterfaceNetworkSettings[] all = getLocalHostInterfaces();
    try
    {
      InetAddress named = InetAddress.getLocalHost();
      // The host name may resolve to loopback or to an address no up interface holds. It is used
      // only when it is one of the interface addresses.
      if (named instanceof Inet4Address && !named.isLoopbackAddress())
      {
        for (InterfaceNetworkSettings settings : all)
        {
          if (named.equals(settings.getInetAddress()))
          {
            return named;
          }
        }
      }
    }
    catch (UnknownHostException e)
    {
      log.log(Level.FINE, "Cannot resolve the local host name", e);
    }
    // IPv4 link-local addresses are only a fallback: the first one in index order is used when no
    // other IPv4 address exists.
    InetAddress linkLocal = null;
    for (InterfaceNetworkSettings settings : all)
    {
      InetAddress a = settings.getInetAddress();
      if (a instanceof Inet4Address)
      {
        if (!a.isLinkLocalAddress())
        {
          return a;
        }
        if (linkLocal == null)
        {
          linkLocal = a;
        }
      }
    }
    return (linkLocal != null) ? linkLocal : LOOPBACK_IPV4;
  }

  private static InetAddress findIpv6()
  {
    for (InterfaceNetworkSettings settings : getLocalHostInterfaces())
    {
      InetAddress a = settings.getInetAddress();
      // Unlike IPv4, link-local IPv6 addresses are never chosen, not even as a fallback.
      if (a instanceof Inet6Address && !a.isLinkLocalAddress())
      {
        return a;
      }
    }
    return getLocalHost(false);
  }

  private static InterfaceNetworkSettings[] findInterfaces()
  {
    List<NetworkInterface> nics = new ArrayList<>();
    try
    {
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
      {
        if (ni.isUp() && !ni.isLoopback())
        {
          nics.add(ni);
        }
      }
    }
    catch (SocketException e)
    {
      // When listing fails part way, the interfaces gathered so far are kept. An empty result is
      // cached like any other until clearLocalHostCache().
      log.log(Level.WARNING, "Cannot list the network interfaces", e);
    }
    // Sorting by index makes the "first address" choices repeatable.
    nics.sort(Comparator.comparingInt(NetworkInterface::getIndex));

    List<InterfaceNetworkSettings> list = new ArrayList<>();
    for (NetworkInterface ni : nics)
    {
      for (InterfaceAddress ia : ni.getInterfaceAddresses())
      {
        // Entries without an address are skipped, so every InterfaceNetworkSettings has a non-null
        // address.
        if (ia != null && ia.getAddress() != null)
        {
          list.add(new InterfaceNetworkSettings(ia));
        }
      }
    }
    return list.toArray(new InterfaceNetworkSettings[0]);
  }

  private static boolean sameSubnet(InetAddress a, InetAddress b, int prefixLength)
  {
    byte[] x = a.getAddress();
    byte[] y = b.getAddress();
    // A prefix of 0 or less never matches, even though /0 would cover every address.
    if (x.length != y.length || prefixLength <= 0)
    {
      return false;
    }
    int bits = Math.min(prefixLength, x.length * 8);
    for (int i = 0; i < bits; i++)
    {
      int mask = 0x80 >>> (i % 8);
      if ((x[i / 8] & mask) != (y[i / 8] & mask))
      {
        return false;
      }
    }
    return true;
  }

////////////////////////////////////////////////////////////////
// Parsing
////////////////////////////////////////////////////////////////

  private static boolean isLabel(String label)
  {
    int n = label.length();
    if (n < 1 || n > 63 || label.charAt(0) == '-' || label.charAt(n - 1) == '-')
    {
      return false;
    }
    for (int i = 0; i < n; i++)
    {
      char c = label.charAt(i);
      boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-';
      if (!ok)
      {
        return false;
      }
    }
    return true;
  }

  private static boolean allDigits(String s)
  {
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c < '0' || c > '9')
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Return the four bytes of a dotted decimal IPv4 address, or null.
   */
  private static byte[] parseIpv4(String s)
  {
    String[] parts = s.split("\\.", -1);
    if (parts.length != 4)
    {
      return null;
    }
    byte[] b = new byte[4];
    for (int i = 0; i < 4; i++)
    {
      String p = parts[i];
      // A length of at most 3 keeps parseInt in range. Leading zeros are refused, so "010" fails.
      if (p.isEmpty() || p.length() > 3 || !allDigits(p) || (p.length() > 1 && p.charAt(0) == '0'))
      {
        return null;
      }
      int v = Integer.parseInt(p);
      if (v > 255)
      {
        return null;
      }
      b[i] = (byte)v;
    }
    return b;
  }

  /**
   * Return the sixteen bytes of an IPv6 address in text form, or null.
   */
  private static byte[] parseIpv6(String s)
  {
    int dbl = s.indexOf("::");
    // A second "::" is refused, including the overlapping one in ":::".
    if (dbl >= 0 && s.indexOf("::", dbl + 1) >= 0)
    {
      return null;
    }
    List<Integer> head;
    List<Integer> tail;
    if (dbl < 0)
    {
      head = parseGroups(s, true);
      tail = new ArrayList<>();
      if (head == null || head.size() != 8)
      {
        return null;
      }
    }
    else
    {
      head = parseGroups(s.substring(0, dbl), false);
      tail = parseGroups(s.substring(dbl + 2), true);
      // At most 7 explicit groups are allowed, so "::" always stands for at least one zero group;
      // "::" alone gives all zeros.
      if (head == null || tail == null || head.size() + tail.size() > 7)
      {
        return null;
      }
    }
    byte[] b = new byte[16];
    for (int i = 0; i < head.size(); i++)
    {
      put(b, i, head.get(i));
    }
    for (int i = 0; i < tail.size(); i++)
    {
      // Tail groups fill the last positions: "1::2" puts 1 in group 0 and 2 in group 7.
      put(b, 8 - tail.size() + i, tail.get(i));
    }
    return b;
  }

  /**
   * Parse colon separated groups of 1 to 4 hex digits into 16 bit
   * values. The empty string gives no groups. When ipv4Last is true
   * the last group may be a dotted IPv4 address, giving two values.
   */
  private static List<Integer> parseGroups(String s, boolean ipv4Last)
  {
    List<Integer> list = new ArrayList<>();
    if (s.isEmpty())
    {
      return list;
    }
    // The -1 limit keeps empty groups, so a stray leading, trailing or doubled colon fails the
    // empty check below.
    String[] groups = s.split(":", -1);
    for (int i = 0; i < groups.length; i++)
    {
      String g = groups[i];
      if (ipv4Last && i == groups.length - 1 && g.indexOf('.') >= 0)
      {
        byte[] v4 = parseIpv4(g);
        if (v4 == null)
        {
          return null;
        }
        list.add(((v4[0] & 0xff) << 8) | (v4[1] & 0xff));
        list.add(((v4[2] & 0xff) << 8) | (v4[3] & 0xff));
        continue;
      }
      if (g.isEmpty() || g.length() > 4)
      {
        return null;
      }
      int v = 0;
      for (int j = 0; j < g.length(); j++)
      {
        char c = g.charAt(j);
        // Character.digit also accepts non-ASCII digits, so characters at or above 0x80 are
        // refused first.
        int d = (c < 0x80) ? Character.digit(c, 16) : -1;
        if (d < 0)
        {
          return null;
        }
        v = (v << 4) | d;
      }
      list.add(v);
    }
    return list;
  }

  private static void put(byte[] b, int group, int value)
  {
    b[group * 2] = (byte)(value >>> 8);
    b[group * 2 + 1] = (byte)value;
  }

  private static InetAddress loopback(String name, byte[] address)
  {
    try
    {
      return InetAddress.getByAddress(name, address);
    }
    catch (UnknownHostException e)
    {
      // Both arrays have a valid length of 4 or 16 bytes, so this is not expected.
      throw new IllegalStateException(e);
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final Logger log = Logger.getLogger("sys.net");

  private static final InetAddress LOOPBACK_IPV4 = loopback("localhost", new byte[] { 127, 0, 0, 1 });
  private static final InetAddress LOOPBACK_IPV6 =
    loopback("localhost", new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 });

  private static final Object lock = new Object();
  private static final InetAddress[] localHost = new InetAddress[2];
  private static String hostName;
  private static InterfaceNetworkSettings[] interfaces;
}
