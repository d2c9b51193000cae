package com.tridium.hx.px;

/**
 * HxShellManager is the support of the shell of a px widget tree that is written
 * to a browser: it answers what the tree asks of the window it is shown in,
 * which is the shell.
 */
public class HxShellManager
{
  /**
   * The manager of the shell.
   */
  public HxShellManager(BHxWidgetShell shell)
  {
    // Only stores the shell. The shell's getManager stays as it was until widgetSupport is called
    // with this manager.
    this.shell = shell;
  }

  /**
   * The shell.
   */
  public BHxWidgetShell getShell()
  {
    return shell;
  }

  private final BHxWidgetShell shell;
}
