/*
 * Carries a change of the flags on one named slot of a component. Encode writes the slot name and
 * the flags in their string form from Flags, decode turns them back into an int, and commit sets
 * them on the receiving component if it still has that slot.
 */
package javax.baja.sync;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Slot;

/**
 * Synchronization operation setting the flags of a component slot.
 */
public class SetFlagsOp extends SyncOp
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Set the flags of the named slot.
   */
  public SetFlagsOp(BComponent component, String name, int flags)
  {
    super(component);
    this.name = name;
    this.flags = flags;
  }

  /**
   * Constructor for decoding.
   */
  public SetFlagsOp()
  {
  }

////////////////////////////////////////////////////////////////
// SyncOp
////////////////////////////////////////////////////////////////

  /**
   * Return SET_FLAGS.
   */
  public int getId()
  {
    return SET_FLAGS;
  }

  void commit(SyncBuffer buffer, BComponentSpace space, Context cx) throws Exception
  {
    // a slot that is already gone is skipped
    Slot slot = component.getSlot(name);
    if (slot != null)
      component.setFlags(slot, flags, cx);
  }

  void encode(SyncEncoder encoder) throws Exception
  {
    super.encode(encoder);
    encoder.attr("n", name);
    // The flags are written even when they are zero, unlike AddOp, which omits a zero f; so decode
    // reads f with no default.
    encoder.attr("f", Flags.encodeToString(flags)).end()
           .newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace space, SyncDecoder decoder) throws Exception
  {
    super.decode(buffer, space, decoder);
    name = decoder.elem().get("n");
    flags = Flags.decodeFromString(decoder.elem().get("f"));
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public String toString()
  {
    // Flags are shown here in their encoded string form, the same form written to the stream,
    // rather than as a raw int.
    return "SetFlags: " + componentToString() + "." + name + " -> " + Flags.encodeToString(flags);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  String name;
  int flags;
}
