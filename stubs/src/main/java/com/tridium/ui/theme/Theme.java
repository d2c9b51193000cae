/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the look
 * of its widget toolkit. It answers the widget fonts and colours by name.
 */
package com.tridium.ui.theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;

/**
 * Theme answers the fonts and colours of the widgets.
 */
public final class Theme
{
  private Theme() {}

  /**
   * The fonts and colours of plain widgets.
   */
  public static Widget widget()
  {
    return WIDGET;
  }

  /**
   * The fonts and colours of plain widgets.
   */
  public static final class Widget
  {
    /**
     * The font of bold text.
     */
    public BFont getBoldText()
    {
      return boldText;
    }

    /**
     * The colour of shadowed (quieter) text.
     */
    public BBrush getControlShadow()
    {
      return controlShadow;
    }

    private final BFont boldText = BFont.make("bold 12pt Sans");
    private final BBrush controlShadow = BBrush.make("#808080");
  }

  private static final Widget WIDGET = new Widget();
}
