/*
 * Carries a change of the facets on one named slot of a component. Encode writes the slot name and
 * the facets as a string, decode rebuilds them with BFacets.make, and commit applies them to the
 * receiving component if it still has that slot.
 */
package javax.baja.sync;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;

/**
 * Synchronization operation setting the facets of a component slot.
 */
public class SetFacetsOp extends SyncOp
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Set the facets of the named slot.
   */
  public SetFacetsOp(BComponent component, String name, BFacets facets)
  {
    super(component);
    this.name = name;
    // Null facets are stored as BFacets.NULL, so encode can always call encodeToString. The x
    // attribute is then always present for decode, which reads it with no default.
    this.facets = (facets == null) ? BFacets.NULL : facets;
  }

  /**
   * Constructor for decoding.
   */
  public SetFacetsOp()
  {
  }

////////////////////////////////////////////////////////////////
// SyncOp
////////////////////////////////////////////////////////////////

  /**
   * Return SET_FACETS.
   */
  public int getId()
  {
    return SET_FACETS;
  }

  void commit(SyncBuffer buffer, BComponentSpace space, Context cx) throws Exception
  {
    // a slot that is already gone is skipped
    Slot slot = component.getSlot(name);
    if (slot != null)
      component.setFacets(slot, facets, cx);
  }

  void encode(SyncEncoder encoder) throws Exception
  {
    super.encode(encoder);
    encoder.attr("n", name);
    encoder.attrSafe("x", facets.encodeToString()).end()
           .newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace space, SyncDecoder decoder) throws Exception
  {
    super.decode(buffer, space, decoder);
    name = decoder.elem().get("n");
    // Unlike AddOp, which falls back to BFacets.NULL when x is missing, this decode expects the
    // attribute, matching an encode that always writes it.
    facets = BFacets.make(decoder.elem().get("x"));
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public String toString()
  {
    return "SetFacets: " + componentToString() + "." + name + " -> " + facets;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  String name;
  BFacets facets;
}
