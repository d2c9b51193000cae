package javax.baja.sync;

import com.tridium.sys.engine.NKnob;
import com.tridium.sys.engine.NRelationKnob;
import com.tridium.sys.engine.ProxyRelationKnob;

import java.io.IOException;
import java.io.OutputStream;

import javax.baja.io.ValueDocEncoder;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelation;
import javax.baja.sys.Context;

/**
 * SyncEncoder writes the ops of a SyncBuffer as a value document.
 * Values are written as in a bog file, except that primitives and
 * frozen component slots are always written in full.
 */
public class SyncEncoder
  extends ValueDocEncoder
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Create an encoder writing to the given stream, checking
   * permissions against the given context.
   */
  public SyncEncoder(OutputStream out, Context cx)
    throws IOException
  {
    super(out, cx);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Return true: this encoder writes sync ops.
   */
  public boolean isSyncEncoder()
  {
    return true;
  }

  /**
   * Write an integer attribute in its plain decimal form, so that
   * the decoder reads it back with geti().
   */
  public IEncoderPlugin attr(String name, int value)
    throws IOException
  {
    // The decimal string must parse with geti on the decoding side; for example, -7 is written as
    // "-7".
    return attr(name, String.valueOf(value));
  }

////////////////////////////////////////////////////////////////
// Knobs
////////////////////////////////////////////////////////////////

  /**
   * Write a knob as an empty "nk" element holding its id, source
   * slot name, target ord and target slot name.
   */
  public void encodeKnob(NKnob knob)
    throws IOException
  {
    start("nk");
    // Uses the int overload above. The names id, ss, to and ts must stay in step with
    // SyncDecoder.decodeKnob.
    attr("id", knob.id);
    attrSafe("ss", knob.getSourceSlotName());
    attrSafe("to", knob.getTargetOrd().encodeToString());
    attrSafe("ts", knob.getTargetSlotName());
    end().newLine();
  }

  /**
   * Write a relation knob as an empty "nrk" element holding its id,
   * relation id, relation tags and relation ord.
   */
  public void encodeRelationKnob(NRelationKnob knob)
    throws IOException
  {
    start("nrk");
    // The names id, ri, rt and ro must stay in step with SyncDecoder.decodeRelationKnob.
    attr("id", knob.id);
    attrSafe("ri", knob.getRelationId());
    attrSafe("rt", relationTags(knob).encodeToString());
    attrSafe("ro", knob.getRelationOrd().encodeToString());
    end().newLine();
  }

  /**
   * Get the tags of a local knob from its relation, and those of a
   * proxy knob from the knob itself.
   */
  private static BFacets relationTags(NRelationKnob knob)
  {
    BRelation relation = knob.getRelation();
    // A knob with a relation takes the tags from it. A knob without one must be a
    // ProxyRelationKnob; any other knob type without a relation fails this cast.
    if (relation != null) return relation.getRelationTags();
    return ((ProxyRelationKnob)knob).getRelationTags();
  }

////////////////////////////////////////////////////////////////
// Framework
////////////////////////////////////////////////////////////////

  /**
   * Callback to allow derived implementations to hook into the
   * stream while an op is encoded (after its handle attribute,
   * before its own attributes).
   */
  protected void encodingSyncOp(SyncOp op)
    throws IOException
  {
    // override in derived classes to hook encoding
  }
}
