package javax.baja.hx.px;

import javax.baja.hx.HxOp;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BInputEvent;

/**
 * MouseEventCommand hands the mouse events that the browser posts for a widget
 * to the widget's hx agent. The event's fields are those of the widget's
 * operation ({@link HxOp#scope(String)}): {@code id} (a {@link BInputEvent} id)
 * and {@code x}, {@code y} in the widget.
 */
public class MouseEventCommand
{
  /**
   * The command of the widget agent.
   */
  public MouseEventCommand(BHxPxWidget agent)
  {
    this.agent = agent;
  }

  /**
   * Whether the widget takes mouse events: while it is enabled.
   */
  public static boolean isMouseEnabled(BWidget widget)
  {
    return widget.isEnabled();
  }

  /**
   * Read the event posted for the widget of the operation and hand it to the agent.
   */
  public void handle(HxOp op)
    throws Exception
  {
    // A field that is missing reads as null: parseInt then throws NumberFormatException, and
    // parseDouble throws NullPointerException. Either way the agent is not reached.
    BInputEvent event = new BInputEvent(Integer.parseInt(op.getFormValue("id")),
      Double.parseDouble(op.getFormValue("x")), Double.parseDouble(op.getFormValue("y")));
    agent.handle(event, op);
  }

  private final BHxPxWidget agent;
}
