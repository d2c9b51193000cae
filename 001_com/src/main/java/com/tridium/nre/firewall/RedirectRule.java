package com.tridium.nre.firewall;

/**
 * RedirectRule redirects traffic that arrives for a public port to a
 * local port, for one IP protocol, on one network adapter ("any" for
 * all of them).
 * <p>
 * A rule whose local port differs from its public port has the server
 * listen on the loopback interface at the local port, reached from the
 * outside only through the redirection; getBindToLoopback() says so.
 */
public final class RedirectRule
  extends FirewallRule
{
  /**
   * Construct a rule that is not yet validated; it does not bind to
   * loopback.
   */
  public RedirectRule(int publicServerPort, int localServerPort, IpProtocol ipProtocol, String adapter)
  {
    // Never bound to loopback; validateRule decides that for the rule that is applied.
    this(publicServerPort, localServerPort, ipProtocol, adapter, false);
  }

  /**
   * Construct a rule, saying whether the server binds to loopback.
   */
  public RedirectRule(int publicServerPort, int localServerPort, IpProtocol ipProtocol, String adapter,
                      boolean bindToLoopback)
  {
    // Rejected here so equivalentTo and toString can use adapter and protocol without null checks.
    if (ipProtocol == null || adapter == null)
    {
      throw new NullPointerException();
    }
    this.publicServerPort = publicServerPort;
    this.localServerPort = localServerPort;
    this.ipProtocol = ipProtocol;
    this.adapter = adapter;
    this.bindToLoopback = bindToLoopback;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Return REDIRECT_RULE.
   */
  @Override
  public RuleType getRuleType()
  {
    return RuleType.REDIRECT_RULE;
  }

  /**
   * Get the port that clients connect to.
   */
  public int getPublicServerPort()
  {
    return publicServerPort;
  }

  /**
   * Get the port the server listens on.
   */
  public int getLocalServerPort()
  {
    return localServerPort;
  }

  /**
   * Get the IP protocol the rule applies to.
   */
  public IpProtocol getIpProtocol()
  {
    return ipProtocol;
  }

  /**
   * Get the network adapter the rule applies to, or "any".
   */
  public String getAdapter()
  {
    return adapter;
  }

  /**
   * Return whether the server listens on the loopback interface.
   */
  public boolean getBindToLoopback()
  {
    return bindToLoopback;
  }

  /**
   * Return whether rule is a RedirectRule with the same ports,
   * protocol, adapter and loopback binding.
   */
  @Override
  public boolean equivalentTo(FirewallRule rule)
  {
    if (!(rule instanceof RedirectRule))
    {
      return false;
    }
    RedirectRule r = (RedirectRule)rule;
    // Adapter names are compared case-sensitively: "em0" and "EM0" differ.
    return publicServerPort == r.publicServerPort &&
           localServerPort == r.localServerPort &&
           ipProtocol == r.ipProtocol &&
           adapter.equals(r.adapter) &&
           bindToLoopback == r.bindToLoopback;
  }

  @Override
  public String toString()
  {
    // E.g. "redirect TCP em0:80 -> loopback:8080", or "redirect UDP any:53 -> 53".
    return "redirect " + ipProtocol + " " + adapter + ":" + publicServerPort + " -> " +
      (bindToLoopback ? "loopback:" : "") + localServerPort;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final int publicServerPort;
  private final int localServerPort;
  private final IpProtocol ipProtocol;
  private final String adapter;
  private final boolean bindToLoopback;
}
