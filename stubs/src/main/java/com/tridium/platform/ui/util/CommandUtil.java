/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * command helpers of its platform tools. An error of a command is logged and kept for reading back
 * instead of shown.
 */
package com.tridium.platform.ui.util;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.ui.BDialog;
import javax.baja.ui.Command;

/**
 * CommandUtil shows what went wrong in a command.
 */
public final class CommandUtil
{
  private CommandUtil() {}

  /**
   * Show the error of the command.
   */
  public static void error(Command command, Throwable e)
  {
    Logger.getLogger("ui").log(Level.WARNING, "Command " + command.getId() + " failed", e);
    synchronized (ERRORS)
    {
      ERRORS.add(e);
    }
    BDialog.shown(command.getLabel(), e);
  }

  /**
   * The errors shown so far, oldest first.
   */
  public static List<Throwable> getErrors()
  {
    synchronized (ERRORS)
    {
      return new ArrayList<>(ERRORS);
    }
  }

  private static final List<Throwable> ERRORS = new ArrayList<>();
}
