package com.tridium.nre.firewall;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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

  @Override
  public synchronized FirewallRule addRule(FirewallRule rule)
    throws InvalidRuleException
  {
    FirewallRule validated = validateRule(rule);
    rules.add(validated);
    return validated;
  }

  @Override
  public synchronized void removeRule(FirewallRule rule)
  {
    for (Iterator<FirewallRule> it = rules.iterator(); it.hasNext(); )
    {
      if (it.next().equivalentTo(rule))
      {
        it.remove();
        return;
      }
    }
  }

  /**
   * Accept a RedirectRule whose ports are in range, and return it with
   * its local port set to its public port, not bound to loopback.
   */
  @Override
  public FirewallRule validateRule(FirewallRule rule)
    throws InvalidRuleException
  {
    if (!(rule instanceof RedirectRule))
    {
      throw new InvalidRuleException("unsupported rule: " + rule);
    }
    RedirectRule r = (RedirectRule)rule;
    if (r.getPublicServerPort() < 1 || r.getPublicServerPort() > 65535)
    {
      throw new InvalidRuleException("public port out of range: " + r.getPublicServerPort());
    }
    if (r.getLocalServerPort() < 0 || r.getLocalServerPort() > 65535)
    {
      throw new InvalidRuleException("local port out of range: " + r.getLocalServerPort());
    }
    return new RedirectRule(r.getPublicServerPort(), r.getPublicServerPort(), r.getIpProtocol(), r.getAdapter(), false);
  }

  @Override
  public synchronized FirewallRule[] getRulesList()
  {
    return rules.toArray(new FirewallRule[0]);
  }

  /**
   * There is no firewall to apply the rules to: this only logs them.
   */
  @Override
  public synchronized void processRules()
  {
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

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final List<FirewallRule> rules = new ArrayList<>();
}
