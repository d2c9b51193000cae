package com.tridium.hx.px;

import java.util.ArrayList;
import java.util.List;

import javax.baja.agent.BAbstractPxView;
import javax.baja.agent.NoSuchAgentException;
import javax.baja.gx.IRectGeom;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.OrdTarget;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BHxPxView is the hx view of a px view of a component: the widget tree of the
 * px file, which {@link HxPxCache} decodes and keeps per session, each widget
 * written by its hx agent ({@link BHxPxWidget}) in an element placed where the
 * widget lies. The widgets' ids ("w0", "w1", ...) follow the tree depth first
 * and are the unique names of their operations, so an update or an input event
 * names its widget by them: an event posts {@code hx.widget} with the widget's
 * id and the fields of its {@link javax.baja.hx.px.MouseEventCommand}.
 */
public class BHxPxView
  extends BHxView
{

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxPxView.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * The hx view of the px view.
   */
  public BHxPxView(BAbstractPxView view)
  {
    this.view = view;
  }

  /**
   * Used by the type system only.
   */
  public BHxPxView()
  {
    // Leaves the view null.
    this(null);
  }

////////////////////////////////////////////////////////////////
// View
////////////////////////////////////////////////////////////////

  /**
   * Write each widget of the tree in an element at its place.
   */
  @Override
  public void write(HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<div style='position:relative'>");
    // One counter is shared by the whole recursion, so ids run w0, w1, ... depth first across the
    // tree.
    write(root(op), op, new int[1]);
    out.w("</div>");
  }

  /**
   * Write the update of each widget.
   */
  @Override
  public void update(HxOp op)
    throws Exception
  {
    // Visits the widgets in the same order and with the same ids as write, so each update reaches
    // the element written for it.
    for (Entry e : widgets(root(op), op))
    {
      IRectGeom geom = e.agent.getGeom(e.widget, e.op);
      e.agent.update((int)geom.width(), (int)geom.height(), false, e.op);
    }
  }

  /**
   * Hand the input event to the widget that {@code hx.widget} names, where it takes mouse events.
   */
  @Override
  public void process(HxOp op)
    throws Exception
  {
    // A missing parameter gives null, which matches no id, and the event goes nowhere.
    String id = op.getRequest().getParameter("hx.widget");
    for (Entry e : widgets(root(op), op))
    {
      // Ids are unique, so at most one widget gets the event. A widget that does not take mouse
      // events ignores it silently.
      if (e.op.getUniqueName().equals(id) && e.agent.isMouseEnabled(e.op))
      {
        e.agent.getMouseEventHandler().handle(e.op);
      }
    }
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  private BWidget root(HxOp op)
    throws Exception
  {
    // Decoded and kept per session by HxPxCache, so write, update and process all walk the same
    // widget tree.
    BComponentSpace space = HxPxCache.get(op.getTarget(), view, op);
    return (BWidget)space.getRootComponent();
  }

  private void write(BWidget widget, HxOp op, int[] count)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    // The id is taken before the agent check. A widget with no agent or with an error still uses a
    // number, which keeps these ids the same as those of collect.
    HxOp wop = op.make("w" + count[0]++, OrdTarget.unmounted(widget));
    BHxPxWidget agent = agent(widget, op);
    String error = agent == null ? null : agent.validateWidget(widget, op);
    if (agent == null || error != null)
    {
      // The error text is escaped into an HTML comment. Neither the widget nor its children are
      // written, and the children take no ids.
      if (error != null) out.w("<!-- ").safe(error).w(" -->");
      return;
    }
    // Truncated to whole pixels. The left and top offsets apply inside the parent's div, because
    // each child is nested in it.
    IRectGeom g = agent.getGeom(widget, wop);
    out.w("<div style='position:absolute; left:").w((int)g.x()).w("px; top:").w((int)g.y())
       .w("px; width:").w((int)g.width()).w("px; height:").w((int)g.height()).w("px;'>");
    agent.write(wop);
    for (BWidget kid : agent.getChildWidgets(widget, op))
    {
      write(kid, op, count);
    }
    out.w("</div>");
  }

  private List<Entry> widgets(BWidget root, HxOp op)
  {
    List<Entry> list = new ArrayList<>();
    collect(root, op, list, new int[1]);
    return list;
  }

  /**
   * Must skip exactly the widgets that write skips and number them the same way; otherwise an id
   * would name a different widget on update or on input.
   */
  private void collect(BWidget widget, HxOp op, List<Entry> list, int[] count)
  {
    HxOp wop = op.make("w" + count[0]++, OrdTarget.unmounted(widget));
    BHxPxWidget agent = agent(widget, op);
    // An error is dropped silently here, while write shows it in a comment.
    if (agent == null || agent.validateWidget(widget, op) != null) return;
    list.add(new Entry(widget, agent, wop));
    for (BWidget kid : agent.getChildWidgets(widget, op))
    {
      collect(kid, op, list, count);
    }
  }

  /**
   * Returns null for a widget with no hx agent. The warning is logged, and the widget and its
   * subtree are left out.
   */
  private static BHxPxWidget agent(BWidget widget, HxOp op)
  {
    try
    {
      return BHxPxWidget.makeFor(widget, op);
    }
    catch (NoSuchAgentException e)
    {
      BHxPxWidget.log.warning(e.getMessage());
      return null;
    }
  }

  /**
   * A widget with its agent and its own operation, whose unique name is the widget's id.
   */
  private static final class Entry
  {
    Entry(BWidget widget, BHxPxWidget agent, HxOp op)
    {
      this.widget = widget;
      this.agent = agent;
      this.op = op;
    }

    final BWidget widget;
    final BHxPxWidget agent;
    final HxOp op;
  }

  private final BAbstractPxView view;
}
