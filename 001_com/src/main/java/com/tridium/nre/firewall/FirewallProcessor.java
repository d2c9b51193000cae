package com.tridium.nre.firewall;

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
   *
   * @throws InvalidRuleException if the back end rejects the rule.
   */
  public abstract FirewallRule addRule(FirewallRule rule)
    throws InvalidRuleException;

  /**
   * Remove the rule that is equivalent to the given one, if any.
   */
  public abstract void removeRule(FirewallRule rule);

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
  public abstract FirewallRule[] getRulesList();

  /**
   * Apply the current list of rules to the host's firewall.
   */
  public abstract void processRules();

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
}
