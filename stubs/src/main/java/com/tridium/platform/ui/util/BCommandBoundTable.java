/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * table with bound commands of its platform tools. It keeps its commands; they are run with
 * Command.invoke().
 */
package com.tridium.platform.ui.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.Command;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;

/**
 * BCommandBoundTable is a table whose commands follow its selection.
 */
public class BCommandBoundTable
  extends BTable
{
  /**
   * Used by the type system only.
   */
  public BCommandBoundTable()
  {
  }

  /**
   * A table of the model.
   */
  public BCommandBoundTable(TableModel model)
  {
    super(model);
  }

  /**
   * The bindings of the commands.
   */
  public CommandBindings getCommandBindings()
  {
    return bindings;
  }

  /**
   * Add a command enabled by the policy.
   */
  public void addCommand(Command command, BCommandEnablePolicy policy)
  {
    bindings.add(command, policy);
  }

  /**
   * The commands, in the order added.
   */
  public Command[] getCommands()
  {
    return bindings.getCommands();
  }

  /**
   * Set the command that a double click runs: nothing is drawn, so no double click comes.
   */
  public void setDoubleClickCommand(Command command)
  {
  }

  /**
   * Set the state of each command from the selection.
   */
  public void setCommandEnabledStates()
  {
    bindings.update(getSelection().getRows().length);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCommandBoundTable.class);

  private final CommandBindings bindings = new CommandBindings();
}
