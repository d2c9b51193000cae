package com.tridium.nre.firewall;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import com.tridium.nre.firewall.pf.InvalidRuleException;

/**
 * FirewallProcessor is the base of the firewall back ends: it keeps a
 * list of rules, and applies them to the host's firewall when asked.
 * <p>
 * Rules are first validated, which gives the rule as the back end will
 * apply it (for instance the local port the server must listen on),
 * then added. Changes reach the firewall when processRules() is called.
 */
public abstract class FirewallProcessor
{

////////////////////////////////////////////////////////////////
// Rules
////////////////////////////////////////////////////////////////

  /**
   * Add a rule to the list and return the rule as it will be applied.
   * This validates the rule and adds the validated rule.
   *
   * @throws InvalidRuleException if the back end rejects the rule.
   */
  public synchronized FirewallRule addRule(FirewallRule rule)
    throws InvalidRuleException
  {
    // The validated rule, not the caller's, is listed. Callers must use the returned rule, e.g.
    // for the local port to listen on.
    FirewallRule validated = validateRule(rule);
    // Duplicates are not checked here: a rule added twice is listed twice, and removeRule takes
    // off one at a time.
    rules.add(validated);
    return validated;
  }

  /**
   * Remove the rule that is equivalent to the given one, if any.
   */
  public synchronized void removeRule(FirewallRule rule)
  {
    for (Iterator<FirewallRule> it = rules.iterator(); it.hasNext(); )
    {
      // Compared against the validated rules, so pass the rule addRule returned; the caller's
      // original may differ, e.g. in its local port.
      if (it.next().equivalentTo(rule))
      {
        it.remove();
        return;
      }
    }
  }

  /**
   * Check a rule without adding it, and return it as the back end
   * would apply it.
   *
   * @throws InvalidRuleException if the back end rejects the rule.
   */
  public abstract FirewallRule validateRule(FirewallRule rule)
    throws InvalidRuleException;

  /**
   * Get a copy of the list of rules.
   */
  public synchronized FirewallRule[] getRulesList()
  {
    // A copy: changing the array leaves the list as it is.
    return rules.toArray(new FirewallRule[0]);
  }

  /**
   * Apply the current list of rules to the host's firewall.
   */
  public abstract void processRules();

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  /**
   * Check that the rule is a RedirectRule with a public port from 1
   * to 65535 and a local port from 0 to 65535, and return it as one.
   *
   * @throws InvalidRuleException if it is not.
   */
  protected static RedirectRule checkRedirectRule(FirewallRule rule)
    throws InvalidRuleException
  {
    if (!(rule instanceof RedirectRule))
    {
      throw new InvalidRuleException("unsupported rule: " + rule);
    }
    RedirectRule r = (RedirectRule)rule;
    // A public port of 0 is rejected, while a local port of 0 passes; each back end gives 0 its
    // own meaning.
    if (r.getPublicServerPort() < 1 || r.getPublicServerPort() > 65535)
    {
      throw new InvalidRuleException("public port out of range: " + r.getPublicServerPort());
    }
    if (r.getLocalServerPort() < 0 || r.getLocalServerPort() > 65535)
    {
      throw new InvalidRuleException("local port out of range: " + r.getLocalServerPort());
    }
    return r;
  }

////////////////////////////////////////////////////////////////
// Description
////////////////////////////////////////////////////////////////

  /**
   * Get the short name of the firewall.
   */
  public abstract String getFirewallName();

  /**
   * Get a sentence that says what the back end does.
   */
  public abstract String getDescription();

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /** The log of the firewall back ends. */
  protected static final Logger logger = Logger.getLogger("firewall");

  /** The rules added, as validated; guarded by this. */
  protected final List<FirewallRule> rules = new ArrayList<>();
}
