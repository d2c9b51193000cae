package com.tridium.nre.firewall;

/**
 * IpProtocol names the IP protocols a firewall rule applies to.
 */
public enum IpProtocol
{
  /** TCP only. */
  TCP,
  /** UDP only. */
  UDP,
  /** Both TCP and UDP. */
  TCP_AND_UDP
}
