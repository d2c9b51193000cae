/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * password prompt. No window is shown: open() answers the BPassword given beforehand with
 * BDialog.answer(...) (null for Cancel).
 */
package com.tridium.workbench.util;

import javax.baja.security.BPassword;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;

/**
 * BPasswordPromptDialog asks the user for a password.
 */
public class BPasswordPromptDialog
  extends BDialog
{
  /**
   * Ask for a password: the password typed in, or null if the user cancels.
   */
  public static BPassword open(BWidget owner, String title, String description)
  {
    shown(title, description);
    return takeAnswer(BPassword.class, title);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPasswordPromptDialog.class);
}
