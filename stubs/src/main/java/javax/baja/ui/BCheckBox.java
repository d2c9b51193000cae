/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * check box of its widget toolkit. It keeps whether it is checked.
 */
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCheckBox is an on/off choice.
 */
public class BCheckBox
  extends BWidget
{
  /**
   * Used by the type system only.
   */
  public BCheckBox()
  {
    this("", false);
  }

  /**
   * A check box of the text, checked or not.
   */
  public BCheckBox(String text, boolean selected)
  {
    this.text = text;
    this.selected = selected;
  }

  /**
   * The text.
   */
  public String getText()
  {
    return text;
  }

  /**
   * Whether the box is checked.
   */
  public boolean getSelected()
  {
    return selected;
  }

  /**
   * Check the box, or not.
   */
  public void setSelected(boolean selected)
  {
    this.selected = selected;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCheckBox.class);

  private final String text;
  private boolean selected;
}
