/*
 * Carries the removal of a relation knob from one copy of a component to another, using the knob's
 * integer id. Encode writes that id, decode looks it up among the receiving component's relation
 * knobs, and commit uninstalls the knob it found through the component's slot map.
 */
package javax.baja.sync;

import com.tridium.sys.engine.NRelationKnob;
import com.tridium.sys.schema.ComponentSlotMap;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.Context;
import javax.baja.sys.RelationKnob;

/**
 * Synchronization operation for removing a relation knob.
 */
public class RemoveRelationKnobOp extends SyncOp
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor for decoding.
   */
  public RemoveRelationKnobOp()
  {
  }

////////////////////////////////////////////////////////////////
// SyncOp
////////////////////////////////////////////////////////////////

  /**
   * Return REMOVE_RELATION_KNOB.
   */
  public int getId()
  {
    return REMOVE_RELATION_KNOB;
  }

  void commit(SyncBuffer buffer, BComponentSpace space, Context cx) throws Exception
  {
    // a knob that decode could not match leaves nothing to remove
    if (knob != null)
      ((ComponentSlotMap)component.fw(1)).uninstallRelationKnob((NRelationKnob)knob);
  }

  void encode(SyncEncoder encoder) throws Exception
  {
    super.encode(encoder);
    // The id goes through SyncEncoder's int attr overload, which writes it as plain decimal so
    // that decode can read it with geti.
    encoder.attr("id", ((NRelationKnob)knob).id).end()
           .newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace space, SyncDecoder decoder) throws Exception
  {
    super.decode(buffer, space, decoder);
    // Without a receiving component there is nothing to search, so knob stays null and commit does
    // nothing.
    if (component == null) return;
    int id = decoder.elem().geti("id");
    RelationKnob[] knobs = component.getRelationKnobs();
    // The first knob with the same id wins; if none matches, knob stays null.
    for (int i = 0; i < knobs.length; i++)
      if (((NRelationKnob)knobs[i]).id == id) { knob = knobs[i]; break; }
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public String toString()
  {
    return "RemoveRelationKnob: " + componentToString() + " " + knob;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  RelationKnob knob;
}
