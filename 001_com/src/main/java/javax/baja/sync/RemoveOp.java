/*
 * Carries the removal of a named property. encode writes the name under "n", decode reads it back,
 * and commit removes the property from the component if one with that name still exists.
 */
package javax.baja.sync;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

/**
 * Synchronization operation for removing a component property.
 */
public class RemoveOp extends SyncOp
{
  public RemoveOp(BComponent component, String name)
  {
    super(component);
    this.name = name;
  }
  public RemoveOp()
  {
  }
  public int getId()
  {
    return REMOVE;
  }
  public String getSlotName()
  {
    return name;
  }
  void commit(SyncBuffer buffer, BComponentSpace space, Context cx) throws Exception
  {
    Property p = component.getProperty(name);
    // A name with no matching property makes commit a no-op rather than an error.
    if (p != null)
      component.remove(p, cx);
  }
  void encode(SyncEncoder encoder) throws Exception
  {
    super.encode(encoder);
    encoder.attr("n", name).end()
           .newLine();
  }
  void decode(SyncBuffer buffer, BComponentSpace space, SyncDecoder decoder) throws Exception
  {
    super.decode(buffer, space, decoder);
    name = decoder.elem().get("n");
  }
  public String toString() { return "Remove: " + componentToString() + "." + name; }

  String name;
}
