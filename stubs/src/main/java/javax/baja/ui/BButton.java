/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the push
 * button of its widget toolkit. It keeps its text; a press fires actionPerformed.
 */
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.sys.Type;

/**
 * BButton is a push button.
 */
public class BButton
  extends BWidget
{
  /**
   * Fired when the button is pressed.
   */
  public static final Topic actionPerformed = newTopic(0);

  /**
   * Fire the {@code actionPerformed} topic.
   */
  public void fireActionPerformed(BWidgetEvent event) { fire(actionPerformed, event, null); }

  /**
   * Used by the type system only.
   */
  public BButton()
  {
    this("");
  }

  /**
   * A button of the text.
   */
  public BButton(String text)
  {
    this.text = text;
  }

  /**
   * The text.
   */
  public String getText()
  {
    return text;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BButton.class);

  private final String text;
}
