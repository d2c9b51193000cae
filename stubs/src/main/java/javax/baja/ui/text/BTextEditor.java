/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the text
 * editor of its widget toolkit. It keeps its text.
 */
package javax.baja.ui.text;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BTextEditor edits (or, not editable, shows) a text of many lines.
 */
public class BTextEditor
  extends BWidget
{
  /**
   * The text.
   */
  public String getText()
  {
    return text;
  }

  /**
   * Set the text.
   */
  public void setText(String text)
  {
    this.text = text;
  }

  /**
   * Whether the user can change the text.
   */
  public boolean isEditable()
  {
    return editable;
  }

  /**
   * Let the user change the text, or not.
   */
  public void setEditable(boolean editable)
  {
    this.editable = editable;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextEditor.class);

  private String text = "";
  private boolean editable = true;
}
