/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * command bindings of a table of its platform tools. It sets each command's state from its policy
 * and the number of selected rows, or lets a support decide it.
 */
package com.tridium.platform.ui.util;

import java.util.ArrayList;
import java.util.List;

import javax.baja.ui.Command;

/**
 * CommandBindings ties the commands of a table to their enable policies.
 */
public class CommandBindings
{
  /**
   * Decides the state of a bound command instead of the binding.
   */
  public interface Support
  {
    /**
     * Enable the command or not; the binding would give bindingBasedState.
     */
    void setBoundCommandEnabled(Command command, boolean bindingBasedState);
  }

  /**
   * Let the support decide the states of the commands.
   */
  public void setSupport(Support support)
  {
    this.support = support;
  }

  /**
   * Bind the command to the policy.
   */
  public void add(Command command, BCommandEnablePolicy policy)
  {
    commands.add(command);
    policies.add(policy);
  }

  /**
   * The bound commands, in the order bound.
   */
  public Command[] getCommands()
  {
    return commands.toArray(new Command[0]);
  }

  /**
   * Set the state of each command from its policy and the number of selected rows.
   */
  public void update(int selected)
  {
    for (int i = 0; i < commands.size(); ++i)
    {
      boolean state = policies.get(i).isEnabled(selected);
      if (support != null) support.setBoundCommandEnabled(commands.get(i), state);
      else commands.get(i).setEnabled(state);
    }
  }

  private final List<Command> commands = new ArrayList<>();
  private final List<BCommandEnablePolicy> policies = new ArrayList<>();
  private Support support;
}
