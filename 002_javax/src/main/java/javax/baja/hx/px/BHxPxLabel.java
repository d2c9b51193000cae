package javax.baja.hx.px;

import java.io.IOException;

import javax.baja.hx.HxOp;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.event.BInputEvent;

/**
 * BHxPxLabel is the hx agent of a label: its text in an element whose id is the
 * unique name of the operation.
 */
public class BHxPxLabel
  extends BHxPxWidget
{

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxPxLabel.class);

  /**
   * Write the label's text.
   */
  @Override
  public void write(HxOp op)
    throws Exception
  {
    // The span's id is the operation's unique name. An update answer writes the same id, so the
    // page puts it in place of this span.
    op.getHtmlWriter().w("<span id='").w(op.getUniqueName()).w("'>").safe(((BLabel)op.get()).getText()).w("</span>");
  }

  /**
   * Write the label's text as it is now.
   */
  @Override
  public void update(int width, int height, boolean forceUpdate, HxOp op)
    throws Exception
  {
    // Width, height and forceUpdate are ignored; the whole span is always written again.
    write(op);
  }

  /**
   * Give the event to the label.
   */
  @Override
  public void handle(BInputEvent event, HxOp op)
    throws IOException
  {
    ((BLabel)op.get()).receive(event);
  }
}
