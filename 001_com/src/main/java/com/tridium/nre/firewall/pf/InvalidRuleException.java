package com.tridium.nre.firewall.pf;

/**
 * InvalidRuleException is thrown when a firewall processor rejects a
 * rule: a port out of range, a bad adapter name, an unknown kind of
 * rule, or a clash with a rule already added.
 */
public class InvalidRuleException
  extends Exception
{
  /**
   * Construct with a message that says why the rule is rejected.
   */
  public InvalidRuleException(String message)
  {
    // Callers here put the rejected value or the clashing rules in the message.
    super(message);
  }
}
