package com.tridium.nre.util;

import java.net.InetAddress;
import java.net.InterfaceAddress;

/**
 * InterfaceNetworkSettings holds one address of a local network
 * interface: the address itself and its interface address, which
 * also carries the network prefix length and broadcast address.
 */
public final class InterfaceNetworkSettings
{
  /**
   * Created only within this package. IPAddressUtil passes interface addresses whose address is
   * non-null.
   */
  InterfaceNetworkSettings(InterfaceAddress interfaceAddress)
  {
    this.interfaceAddress = interfaceAddress;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the address.
   */
  public InetAddress getInetAddress()
  {
    return interfaceAddress.getAddress();
  }

  /**
   * Get the interface address, with its network prefix length.
   */
  public InterfaceAddress getInterfaceAddress()
  {
    return interfaceAddress;
  }

  /**
   * Return the address and prefix length, e.g. "/192.168.1.10/24".
   */
  @Override
  public String toString()
  {
    // InetAddress.toString() puts the host name, empty when not known, before the "/", hence the
    // leading "/" in the example.
    return getInetAddress() + "/" + interfaceAddress.getNetworkPrefixLength();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final InterfaceAddress interfaceAddress;
}
