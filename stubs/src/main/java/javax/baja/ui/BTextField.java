/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * one-line text field of its widget toolkit. It keeps the text set by the view or typed in by the
 * caller of the stand-in.
 */
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.sys.Type;

/**
 * BTextField is a one-line text field.
 */
public class BTextField
  extends BWidget
{
  /**
   * Fired when the text changes.
   */
  public static final Topic textModified = newTopic(0);

  /**
   * Fire the {@code textModified} topic.
   */
  public void fireTextModified(BWidgetEvent event) { fire(textModified, event, null); }

  /**
   * Used by the type system only.
   */
  public BTextField()
  {
    this("", 20);
  }

  /**
   * A field of the text, the given number of columns wide.
   */
  public BTextField(String text, int columns)
  {
    this.text = text;
    this.columns = columns;
  }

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
   * Whether the text can be changed by the user.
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
  public static final Type TYPE = Sys.loadType(BTextField.class);

  private String text;
  private final int columns;
  private boolean editable = true;
}
