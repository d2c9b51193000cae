/*
 * Carries the removal of one knob from a component through the sync stream. encode writes the
 * knob's id and source slot name. decode looks for the matching knob among those on that source
 * slot of the local component, and commit uninstalls it. When no match is found, the knob stays
 * null and commit does nothing.
 */
package javax.baja.sync;

import com.tridium.nre.util.IElement;
import com.tridium.sys.engine.NKnob;
import com.tridium.sys.schema.ComponentSlotMap;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Knob;
import javax.baja.sys.Slot;

/**
 * Synchronization operation for removing a knob.
 */
public class RemoveKnobOp extends SyncOp
{
  public RemoveKnobOp(BComponent component, Knob knob)
  {
    super(component);
    this.knob = knob;
  }
  public RemoveKnobOp()
  {
  }
  public int getId()
  {
    return REMOVE_KNOB;
  }
  public Knob getKnob()
  {
    return knob;
  }
  /**
   * A null knob here means decode found no match, so the removal is skipped rather than failing.
   */
  void commit(SyncBuffer buffer, BComponentSpace space, Context cx) throws Exception
  {
    if (knob != null)
      ((ComponentSlotMap)component.fw(1)).uninstallKnob((NKnob)knob);
  }
  void encode(SyncEncoder encoder) throws Exception
  {
    super.encode(encoder);
    NKnob knob = (NKnob) this.knob;
    encoder.attr("id", String.valueOf(knob.id));
    encoder.attr("ss", String.valueOf(knob.getSourceSlotName())).end()
           .newLine();
  }
  void decode(SyncBuffer buffer, BComponentSpace space, SyncDecoder decoder) throws Exception
  {
    super.decode(buffer, space, decoder);
    // With no resolved component there is nothing to search, so knob stays null.
    if (component == null) return;
    IElement elem = decoder.elem();
    int id = elem.geti("id");
    Slot sourceSlot = component.getSlot(elem.get("ss"));
    if (sourceSlot != null)
    {
      Knob[] knobs = component.getKnobs(sourceSlot);
      // Knobs are matched by their numeric id, and only the first knob on the source slot with
      // that id is taken.
      for (int i = 0; i < knobs.length; i++)
        if (((NKnob)knobs[i]).id == id) { knob = knobs[i]; break; }
    }
  }
  public String toString()
  {
    return "RemoveKnob: " + componentToString() + " " + knob;
  }

  Knob knob;
}
