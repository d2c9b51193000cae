/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * radio button of its widget toolkit. It keeps whether it is selected; one button of a group at a
 * time.
 */
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.sys.Type;

/**
 * BRadioButton is one choice of a group of which one at a time is selected.
 */
public class BRadioButton
  extends BWidget
{
  /**
   * Fired when the button is clicked.
   */
  public static final Topic actionPerformed = newTopic(0);

  /**
   * Fire the {@code actionPerformed} topic.
   */
  public void fireActionPerformed(BWidgetEvent event) { fire(actionPerformed, event, null); }

  /**
   * Used by the type system only.
   */
  public BRadioButton()
  {
    this(null, "", false);
  }

  /**
   * A button of the text in the group, selected or not.
   */
  public BRadioButton(ToggleCommandGroup<ToggleCommand> group, String text, boolean selected)
  {
    this.text = text;
    this.toggle = new ToggleCommand(this, text, group, selected);
  }

  /**
   * The text.
   */
  public String getText()
  {
    return text;
  }

  /**
   * Whether the button is selected.
   */
  public boolean getSelected()
  {
    return toggle.isSelected();
  }

  /**
   * Select the button (unselecting the others of its group), or not.
   */
  public void setSelected(boolean selected)
  {
    toggle.setSelected(selected);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRadioButton.class);

  private final String text;
  private final ToggleCommand toggle;
}
