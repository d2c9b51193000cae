/*
 * Records adding a knob to a component as a sync operation: encode writes the base op fields and
 * then the knob under key nk, decode reads them back in that same order, and commit installs the
 * knob into the component's slot map.
 */
package javax.baja.sync;

import com.tridium.sys.engine.NKnob;
import com.tridium.sys.schema.ComponentSlotMap;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Knob;

public class AddKnobOp extends SyncOp
{
  public AddKnobOp(BComponent c, Knob k)
  {
    super(c);
    knob = k;
  }

  /**
   * Leaves knob null until decode sets it.
   */
  public AddKnobOp()
  {
  }

  public int getId()
  {
    return ADD_KNOB;
  }

  public Knob getKnob()
  {
    return knob;
  }

  void commit(SyncBuffer buffer, BComponentSpace space, Context cx)
    throws Exception
  {
    // A null knob makes commit do nothing.
    if (knob != null)
      ((ComponentSlotMap)component.fw(1)).installKnob((NKnob)knob, true);
  }

  void encode(SyncEncoder encoder) throws Exception
  {
    super.encode(encoder);
    encoder.endAttr().newLine();
    encoder.key("nk");
    encoder.encodeKnob((NKnob)knob);
    // Closes the element with the op id cast to a single char.
    encoder.end(String.valueOf((char)getId())).newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace space, javax.baja.sync.SyncDecoder decoder)
    throws Exception
  {
    super.decode(buffer, space, decoder);
    decoder.next();
    knob = decoder.decodeKnob(component);
  }

  public String toString()
  {
    return "AddKnob: " + componentToString() + " " + knob;
  }

  Knob knob;
}
