/*
 * Carries a new order for a component's properties as an array of names. encode joins the names
 * with ';' into one "o" attribute and decode splits it back. commit resolves each name to a
 * Property and passes the resulting array to the component's reorder.
 */
package javax.baja.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

/**
 * Synchronization operation for reordering component property names.
 */
public class ReorderOp extends SyncOp
{
  public ReorderOp(BComponent component, String[] order)
  {
    super(component);
    this.order = order;
  }
  public ReorderOp()
  {
  }
  public int getId()
  {
    return REORDER;
  }
  public String[] getOrder()
  {
    // A copy is returned so callers cannot change the order this op will commit.
    return (String[])order.clone();
  }
  void commit(SyncBuffer buffer, BComponentSpace space, Context cx) throws Exception
  {
    Property[] props = new Property[order.length];
    // A name with no matching property leaves a null entry at that position in the array.
    for(int i=0; i<props.length; ++i)
      props[i] = component.getProperty(order[i]);
    try
    {
      component.reorder(props, cx);
    }
    catch(ArrayIndexOutOfBoundsException e)
    {
      // a property count mismatch is only tolerated while unsubscribed
      if (component.isSubscribed()) throw e;
    }
  }
  void encode(SyncEncoder encoder) throws Exception
  {
    super.encode(encoder);
    StringBuffer buf = new StringBuffer();
    for(int i=0; i<order.length; ++i)
    {
      if (i > 0) buf.append(';');
      buf.append(order[i]);
    }
    encoder.attr("o", buf.toString()).end()
           .newLine();
  }
  void decode(SyncBuffer buffer, BComponentSpace space, SyncDecoder decoder) throws Exception
  {
    super.decode(buffer, space, decoder);
    String s = decoder.elem().get("o");
    List list = new ArrayList();
    // StringTokenizer drops empty tokens, so "a;;b" yields two names and an empty attribute yields
    // an empty order.
    StringTokenizer st = new StringTokenizer(s, ";");
    while(st.hasMoreTokens()) list.add(st.nextToken());
    order = (String[])list.toArray(new String[list.size()]);
  }
  public String toString() { return "Reorder: " + componentToString(); }

  String[] order;
}
