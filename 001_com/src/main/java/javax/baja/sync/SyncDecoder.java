package javax.baja.sync;

import com.tridium.nre.util.IElement;
import com.tridium.sys.engine.NKnob;
import com.tridium.sys.engine.NRelationKnob;
import com.tridium.sys.engine.ProxyKnob;
import com.tridium.sys.engine.ProxyRelationKnob;

import java.io.InputStream;

import javax.baja.io.ValueDocDecoder;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;

/**
 * SyncDecoder reads the ops that a SyncEncoder wrote.
 */
public class SyncDecoder
  extends ValueDocDecoder
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Create a decoder reading from the given stream.
   */
  public SyncDecoder(InputStream in, Context cx)
    throws Exception
  {
    super(in, cx);
  }

////////////////////////////////////////////////////////////////
// Knobs
////////////////////////////////////////////////////////////////

  /**
   * Read the current "nk" element as a proxy knob whose source
   * is the given component.  Return null if there is no component
   * or it has no slot of the encoded source slot name.
   */
  public NKnob decodeKnob(BComponent component)
    throws Exception
  {
    IElement elem = elem();
    // The element name is checked before the null component test, so a stream that is out of step
    // still fails even when the result would be thrown away.
    if (!"nk".equals(elem.name()))
      throw err("Expected <nk> not <" + elem.name() + ">");
    // Returns before reading any other attribute.
    if (component == null) return null;

    Slot sourceSlot = component.getSlot(elem.get("ss"));
    // A source slot that does not exist on this side gives no knob rather than an error.
    if (sourceSlot == null) return null;

    // The attributes id, ss, to and ts are the ones SyncEncoder.encodeKnob writes.
    return new ProxyKnob(elem.geti("id"), component, sourceSlot,
      BOrd.make(elem.get("to")), elem.get("ts"));
  }

  /**
   * Read the current "nrk" element as a proxy relation knob whose
   * endpoint is the given component.  Return null if there is no
   * component.
   */
  public NRelationKnob decodeRelationKnob(BComponent component)
    throws Exception
  {
    IElement elem = elem();
    if (!"nrk".equals(elem.name()))
      throw err("Expected <nrk> not <" + elem.name() + ">");
    if (component == null) return null;

    // rt is parsed with BFacets.make and ro with BOrd.make, matching the strings
    // SyncEncoder.encodeRelationKnob writes.
    return new ProxyRelationKnob(elem.geti("id"), elem.get("ri"),
      BFacets.make(elem.get("rt")), component, BOrd.make(elem.get("ro")));
  }
}
