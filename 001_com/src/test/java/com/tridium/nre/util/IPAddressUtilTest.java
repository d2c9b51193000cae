/*
 * Tests four IPAddressUtil string predicates, one method each, with strings each predicate should
 * accept and strings it should refuse.
 */
package com.tridium.nre.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IPAddressUtilTest
{
  @Test
  public void hostnames()
  {
    assertTrue(IPAddressUtil.isHostname("localhost"));
    assertTrue(IPAddressUtil.isHostname("a-b.example.com"));
    // A trailing dot, the fully qualified form, is accepted.
    assertTrue(IPAddressUtil.isHostname("example.com."));
    // A label may begin with a digit.
    assertTrue(IPAddressUtil.isHostname("3com.com"));
    assertFalse(IPAddressUtil.isHostname(""));
    assertFalse(IPAddressUtil.isHostname("-a.com"));
    assertFalse(IPAddressUtil.isHostname("a-.com"));
    assertFalse(IPAddressUtil.isHostname("a..com"));
    assertFalse(IPAddressUtil.isHostname("a_b.com"));
    // A dotted quad of digits is refused as a hostname, even though digit-led labels such as
    // "3com" pass.
    assertFalse(IPAddressUtil.isHostname("1.2.3.4"));
    // The first label has 1 + 63 = 64 characters, one over the 63-character limit of a DNS label.
    assertFalse(IPAddressUtil.isHostname("a" + "b".repeat(63) + ".com"));
  }

  @Test
  public void ipv4Addresses()
  {
    assertTrue(IPAddressUtil.isIpv4Address("0.0.0.0"));
    assertTrue(IPAddressUtil.isIpv4Address("192.168.1.255"));
    assertFalse(IPAddressUtil.isIpv4Address("256.1.1.1"));
    assertFalse(IPAddressUtil.isIpv4Address("1.2.3"));
    assertFalse(IPAddressUtil.isIpv4Address("1.2.3.4.5"));
    // An octet with a leading zero is refused.
    assertFalse(IPAddressUtil.isIpv4Address("01.2.3.4"));
    assertFalse(IPAddressUtil.isIpv4Address("1.2.3.a"));
  }

  @Test
  public void ipv6Addresses()
  {
    assertTrue(IPAddressUtil.isIpv6Address("::"));
    assertTrue(IPAddressUtil.isIpv6Address("::1"));
    assertTrue(IPAddressUtil.isIpv6Address("fe80::be67:6b10:e509:d9d3"));
    assertTrue(IPAddressUtil.isIpv6Address("2001:db8:0:0:0:0:0:1"));
    assertTrue(IPAddressUtil.isIpv6Address("::ffff:10.0.0.1"));
    // "::" may appear only once.
    assertFalse(IPAddressUtil.isIpv6Address("2001:db8::1::2"));
    // Without "::" exactly eight groups are needed, so seven here and nine on the next line both
    // fail.
    assertFalse(IPAddressUtil.isIpv6Address("1:2:3:4:5:6:7"));
    assertFalse(IPAddressUtil.isIpv6Address("1:2:3:4:5:6:7:8:9"));
    // Eight explicit groups leave nothing for "::" to stand for, so it is refused.
    assertFalse(IPAddressUtil.isIpv6Address("1:2:3:4::5:6:7:8"));
    // A group holds at most four hex digits.
    assertFalse(IPAddressUtil.isIpv6Address("12345::1"));
    assertFalse(IPAddressUtil.isIpv6Address(":1::"));
    // Brackets and a "%" zone suffix are not part of the accepted form.
    assertFalse(IPAddressUtil.isIpv6Address("[::1]"));
    assertFalse(IPAddressUtil.isIpv6Address("fe80::1%eth0"));
    assertFalse(IPAddressUtil.isIpv6Address("1.2.3.4"));
  }

  @Test
  public void ipv4MappedAddresses()
  {
    assertTrue(IPAddressUtil.isIpv4MappedAddress("::ffff:192.168.1.1"));
    assertTrue(IPAddressUtil.isIpv4MappedAddress("0:0:0:0:0:FFFF:c0a8:101"));
    // Without ffff this is not a mapped address.
    assertFalse(IPAddressUtil.isIpv4MappedAddress("::192.168.1.1"));
    assertFalse(IPAddressUtil.isIpv4MappedAddress("::1"));
    assertFalse(IPAddressUtil.isIpv4MappedAddress("192.168.1.1"));
  }
}
