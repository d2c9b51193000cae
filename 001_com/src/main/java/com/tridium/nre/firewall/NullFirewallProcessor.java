package com.tridium.nre.firewall;

import com.tridium.nre.firewall.pf.InvalidRuleException;

/**
 * NullFirewallProcessor is the back end for hosts whose firewall the
 * runtime does not drive. It redirects no port: a validated rule has
 * the server listen on its public port, on all interfaces. It keeps the
 * list of rules so that it can be shown.
 */
public class NullFirewallProcessor
  extends FirewallProcessor
{

////////////////////////////////////////////////////////////////
// Rules
////////////////////////////////////////////////////////////////

  /**
   * Accept a RedirectRule whose ports are in range, and return it with
   * its local port set to its public port, not bound to loopback.
   */
  @Override
  public FirewallRule validateRule(FirewallRule rule)
    throws InvalidRuleException
  {
    RedirectRule r = checkRedirectRule(rule);
    // E.g. 80 -> 8080 becomes 80 -> 80, not on loopback, so the server listens on port 80 itself.
    return new RedirectRule(r.getPublicServerPort(), r.getPublicServerPort(), r.getIpProtocol(), r.getAdapter(), false);
  }

  /**
   * There is no firewall to apply the rules to: this only logs them.
   */
  @Override
  public synchronized void processRules()
  {
    // Synchronized because rules is guarded by this.
    logger.fine("no firewall to update; " + rules.size() + " rules: " + rules);
  }

////////////////////////////////////////////////////////////////
// Description
////////////////////////////////////////////////////////////////

  @Override
  public String getFirewallName()
  {
    return "None";
  }

  @Override
  public String getDescription()
  {
    return "The host's firewall is not managed by the runtime. No port is redirected: " +
      "each server listens on its public port.";
  }
}
