package javax.baja.hx.px;

import java.io.IOException;
import java.util.logging.Logger;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.NoSuchAgentException;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BInputEvent;

/**
 * HxPxWidget is the base HX agent for a BWidget.
 */
public abstract class BHxPxWidget
  extends BHxView
{

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxPxWidget.class);


////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Protected zero-arg constructor.
   */
  protected BHxPxWidget()
  {
  }

  /**
   * Create the widget agent for the given BWidget.
   */
  public static BHxPxWidget makeFor(BObject obj)
  {
    return makeFor(obj, null);
  }

  /**
   * Create the widget agent for the given BWidget.
   *
   * @param cx Context for the Widget active operation.
   * This may be used to determine user, host, etc.
   */
  public static BHxPxWidget makeFor(BObject obj, Context cx)
  {
    try
    {
      // Keeps only agents of the BHxPxWidget type, narrowed by the context through the field
      // editor filter. It takes the default agent and creates a new instance of it.
      return (BHxPxWidget)obj.getAgents()
                                 .filter(BHxFieldEditor.getAgentFilter(agentFilter, cx))
                                 .getDefault()
                                 .getInstance();
    }
    catch (NoSuchAgentException e)
    {
      // The message is rethrown with the object's type. The original exception is not kept as the
      // cause.
      throw new NoSuchAgentException("No HxPxWidget for " + obj.getType());
    }
  }

////////////////////////////////////////////////////////////////
// Update
////////////////////////////////////////////////////////////////

  /**
   * Write the widget to the browser.  This method is called
   * when the widget is first being visualized.  It should
   * initialize HTML INPUT fields with their current values.
   * Use the currently opened HtmlWriter retrieve via HxOp.getHtmlWriter().
   * It can be retrieved through the HxOp using the
   * @see javax.baja.hx.HxOp#getHtmlWriter() method.
   */
  @Override
  public void write(HxOp op)
    throws Exception
  {
  }

  /**
   * Write live updates to the browser.
   * This method should update any live values to the
   * browser.  It does not need to update any input fields,
   * since the input fields already contain the correct
   * value via the last save() or write() call.
   *
   * @deprecated use {@link #update(int, int, boolean, HxOp)} instead.
   */
  @Override
  @Deprecated
  public void update(HxOp op) throws Exception
  {
  }

  /**
   * Write live updates to the browser.
   * This method should update any live values to the
   * browser.  It does not need to update any input fields,
   * since the input fields already contain the correct
   * value via the last save() or write() call.
   */
  public void update(int width, int height, boolean forceUpdate, HxOp op) throws Exception
  {
    // Width, height and forceUpdate are ignored here. Delegating to the deprecated method means
    // subclasses that override only update(HxOp) still get called.
    update(op);
  }

  /**
   * Return true if the widget was modified at or after the last update.
   */
  public boolean needsUpdate(BAbsTime lastUpdate, BAbsTime lastModified)
  {
    // The comparison is inclusive, so a change stamped with exactly the same time as the last
    // update still counts as needing an update.
    return lastModified.isAfter(lastUpdate)  || lastModified.equals(lastUpdate);
  }


////////////////////////////////////////////////////////////////
// Mouse Handling
////////////////////////////////////////////////////////////////

  /**
   * Handle a mouse event from the browser.
   *
   * @param event the input event
   * @param op the operation
   */
  public void handle(BInputEvent event, HxOp op)
    throws IOException
  {
  }

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  /**
   * Get children of the Widget.
   *
   * @deprecated use {@link #getChildWidgets(BWidget,Context)} instead.
   */
  @Deprecated
  public final BWidget[] getChildWidgets(HxOp op)
  {
    // Assumes the operation's target is a BWidget. Any other object throws ClassCastException.
    BWidget widget = (BWidget)op.get();                      
    return widget.getChildWidgets();
  }

  /**
   * Get children of the Widget.
   *
   * @return widget's children.
   */
  public BWidget[] getChildWidgets(BWidget widget, Context cx)
  {
    return widget.getChildWidgets();
  }

  /**
   * Allow the HX agent to override the geometery of a widget.
   * 
   * @param widget
   *          widget to get geometry for
   * @param op
   *          the operation
   * @return the widget geometry
   */
  public IRectGeom getGeom(BWidget widget, HxOp op)
  {
    // Corners start in the widget's own coordinates and are then moved into the parent's.
    Point tl = new Point(0,0);
    Point br = new Point(widget.getWidth(), widget.getHeight());
    if(widget.getParent() != null)
    {
      // Assumes the parent is a BWidget.
      tl = ((BWidget)widget.getParent()).translateFromChild(widget, tl);
      br = ((BWidget)widget.getParent()).translateFromChild(widget, br);
    }
    else
    {
      // Without a parent, the widget's own x and y are the offset. For example, x=10, y=20,
      // width=100, height=50 gives corners (10,20) and (110,70), which becomes
      // RectGeom(10,20,100,50).
      tl = new Point(widget.getX(), widget.getY());
      br = new Point(widget.getWidth() + widget.getX(), widget.getHeight() + widget.getY());
    }
    // The int casts truncate toward zero, so any fractional part of a coordinate or size is
    // dropped.
    int width = (int)(br.x-tl.x);
    int height = (int)(br.y-tl.y);
    int top = (int)(tl.y());
    int left = (int)(tl.x());
    
    return new RectGeom(left, top, width, height);
  }

  /**
   * Determines if mouse events are enabled for this widget.
   * 
   * @param op
   *          the operation
   * @return <code>true</code> if mouse events are enabled; <code>false</code> otherwise
   */
  public boolean isMouseEnabled(HxOp op)
  {
    // Same BWidget cast assumption as the deprecated getChildWidgets.
    BWidget widget = (BWidget)op.get();
    return MouseEventCommand.isMouseEnabled(widget);
  }

  /**
   * Return the mouse event handler associated with this widget.
   */
  public MouseEventCommand getMouseEventHandler()
  {
    return mouseEventCommand;
  }

  /**
   * Validate the widget to be rendered
   * 
   * @return an error message if the widget should not be rendered, otherwise null
   */
  public String validateWidget(BWidget widget, Context cx)
  {
    // By default every widget is accepted. Subclasses return a message to block rendering.
    return null;
  }


////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /** The log for the hx.px module */
  public static final Logger log = Logger.getLogger("hx.px");

  /** Filter used for BHxPxWidget agents */
  private static AgentFilter agentFilter = AgentFilter.is(BHxPxWidget.TYPE);

  /** The mouse event handler for this widget */
  public final MouseEventCommand mouseEventCommand = new MouseEventCommand(this);

}
