/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * command enable policy of its platform tools. It keeps its name.
 */
package com.tridium.platform.ui.util;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCommandEnablePolicy says when a command of a table is enabled, from its selection.
 */
public final class BCommandEnablePolicy
  extends BObject
{
  /** Always enabled. */
  public static final BCommandEnablePolicy always = new BCommandEnablePolicy("always");
  /** Enabled when one row is selected. */
  public static final BCommandEnablePolicy singleSelection = new BCommandEnablePolicy("singleSelection");
  /** Enabled when any row is selected. */
  public static final BCommandEnablePolicy anySelection = new BCommandEnablePolicy("anySelection");

  /**
   * Used by the type system only.
   */
  public BCommandEnablePolicy()
  {
    this("always");
  }

  private BCommandEnablePolicy(String tag)
  {
    this.tag = tag;
  }

  /**
   * Whether a command is enabled when the given number of rows is selected.
   */
  public boolean isEnabled(int selected)
  {
    switch (tag)
    {
      case "singleSelection": return selected == 1;
      case "anySelection": return selected > 0;
      default: return true;
    }
  }

  /**
   * The name of the policy.
   */
  public String toString(Context cx)
  {
    return tag;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCommandEnablePolicy.class);

  private final String tag;
}
