/*
 * Wraps another firewall processor and defers applying its rules to one daemon timer thread. Rule
 * additions and removals reach the wrapped processor at once. Each change, and each processRules
 * call, pushes the wrapped processor's processRules five seconds past the latest request. A burst
 * of changes is therefore applied once, after it ends.
 */
package com.tridium.firewall;

import com.tridium.nre.firewall.FirewallProcessor;
import com.tridium.nre.firewall.FirewallRule;
import com.tridium.nre.firewall.pf.InvalidRuleException;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A firewall processor that wraps another firewall processor and defers
 * rule processing to a single timer thread.
 */
public class ConcurrentFirewallProcessor extends FirewallProcessor
{
  private FirewallProcessor fw;
  /**
   * Starts as an unscheduled task so that the first resetTimerTask always has something to cancel.
   */
  private ProcessTimerTask activeTimerTask = new ProcessTimerTask();
  private Timer timer;

  public ConcurrentFirewallProcessor(FirewallProcessor fw)
  {
    this.fw = fw;
    // The second argument makes the timer thread a daemon, so a pending run does not keep the JVM
    // alive.
    timer = new Timer("tFirewallProcessor", true);
  }

  @Override
  public FirewallRule addRule(FirewallRule rule) throws InvalidRuleException
  {
    FirewallRule validatedRule = validateRule(rule);
    fw.addRule(validatedRule);
    // Rules are applied only when the timer fires, not here.
    resetTimerTask();

    return validatedRule;
  }

  @Override
  public void removeRule(FirewallRule rule)
  {
    fw.removeRule(rule);
    resetTimerTask();
  }

  @Override
  public FirewallRule validateRule(FirewallRule rule) throws InvalidRuleException
  {
    return fw.validateRule(rule);
  }

  /**
   * Synchronized so that concurrent callers cannot both replace the pending task and leave two
   * runs scheduled.
   */
  private synchronized void resetTimerTask()
  {
    logger.fine("resetting firewall timer task");
    // A cancelled TimerTask cannot be scheduled again, so a fresh instance is made each time.
    // Example: changes at 0 s and 3 s cancel the first run, and processRules runs once, at 8 s.
    activeTimerTask.cancel();
    activeTimerTask = new ProcessTimerTask();
    timer.schedule(activeTimerTask, 5000);
  }

  // delegated methods
  //////////////////////////////////////////////////////////////////////////
  @Override
  public FirewallRule[] getRulesList()
  {
    return fw.getRulesList();
  }

  @Override
  public String getFirewallName()
  {
    return fw.getFirewallName();
  }

  @Override
  public String getDescription()
  {
    return fw.getDescription();
  }

  @Override
  public void processRules()
  {
    // defer processing to the timer task
    resetTimerTask();
  }
    
  public class ProcessTimerTask extends TimerTask
  {
    @Override
    public void run()
    {
      logger.fine("executing firewall timer task");
      // Runs on the timer thread, not the caller's thread.
      fw.processRules();
    }
  }
}
