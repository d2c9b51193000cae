package com.tridium.nre.firewall;

/**
 * FirewallRule is the base of the rules a FirewallProcessor applies.
 */
public abstract class FirewallRule
{

////////////////////////////////////////////////////////////////
// RuleType
////////////////////////////////////////////////////////////////

  /**
   * The kinds of firewall rule.
   */
  public enum RuleType
  {
    /** A port redirection, made by a RedirectRule. */
    REDIRECT_RULE
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the kind of this rule.
   */
  public abstract RuleType getRuleType();

  /**
   * Return whether the given rule has the same effect as this one.
   * A null rule is never equivalent.
   */
  public abstract boolean equivalentTo(FirewallRule rule);
}
