/*
 * Records adding a relation knob to a component as a sync operation. Encode writes the base op
 * fields and then the relation knob under key nrk, and decode reads them back in that same order.
 * Commit installs the relation knob into the component's slot map.
 */
package javax.baja.sync;

import com.tridium.sys.engine.NRelationKnob;
import com.tridium.sys.schema.ComponentSlotMap;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.RelationKnob;

public class AddRelationKnobOp extends SyncOp
{
  public AddRelationKnobOp(BComponent c, RelationKnob k)
  {
    super(c);
    relationKnob = k;
  }

  /**
   * relationKnob stays null until decode fills it, so commit on such an op does nothing.
   */
  public AddRelationKnobOp()
  {
  }

  public int getId()
  {
    return ADD_RELATION_KNOB;
  }

  public RelationKnob getKnob()
  {
    return relationKnob;
  }

  void commit(SyncBuffer buffer, BComponentSpace space, Context cx)
    throws Exception
  {
    if (relationKnob != null)
      ((ComponentSlotMap)component.fw(1)).installRelationKnob((NRelationKnob)relationKnob, true);
  }

  void encode(SyncEncoder encoder) throws Exception
  {
    super.encode(encoder);
    encoder.endAttr().newLine();
    encoder.key("nrk");
    encoder.encodeRelationKnob((NRelationKnob)relationKnob);
    // Closes the element with the op id cast to a single char.
    encoder.end(String.valueOf((char)getId())).newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace space, javax.baja.sync.SyncDecoder decoder)
    throws Exception
  {
    super.decode(buffer, space, decoder);
    // Must follow super.decode, so the relation knob is read after the base fields, in the order
    // encode wrote them.
    decoder.next();
    relationKnob = decoder.decodeRelationKnob(component);
  }

  public String toString()
  {
    return "AddRelationKnob: " + componentToString() + " " + relationKnob;
  }

  RelationKnob relationKnob;
}
