/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the date
 * and time field editor. It keeps the value loaded or typed in.
 */
package com.tridium.workbench.fieldeditors;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BAbsTimeFE edits a date and time.
 */
public class BAbsTimeFE
  extends BWidget
{
  /**
   * Fired when the user changes the value.
   */
  public static final Topic pluginModified = newTopic(0);

  /**
   * Fire the {@code pluginModified} topic.
   */
  public void firePluginModified(BWidgetEvent event) { fire(pluginModified, event, null); }

  /**
   * Show the value.
   */
  public void loadValue(BObject value)
  {
    this.value = value;
  }

  /**
   * The value shown (or typed in).
   */
  public BObject saveValue()
  {
    return value;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbsTimeFE.class);

  private BObject value;
}
