/*
 * Carries a category mask assignment for a component. The mask is held in its encoded string form,
 * whether it was given as a BCategoryMask or already as a string. encode writes it as "c" and
 * decode reads it back. getMask and commit each rebuild a BCategoryMask from that string with
 * BCategoryMask.make.
 */
package javax.baja.sync;

import javax.baja.category.BCategoryMask;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

/**
 * Synchronization operation for setting category mask on a component.
 */
public class SetCategoryMaskOp extends SyncOp
{
  public SetCategoryMaskOp(BComponent component, BCategoryMask mask)
  {
    super(component);
    this.mask = mask.encodeToString();
  }
  
  public SetCategoryMaskOp(BComponent component, String mask)
  {
    super(component);
    this.mask = mask;
  }
  
  public SetCategoryMaskOp()
  {
  }
  
  public int getId()
  {
    return SET_CATEGORY_MASK;
  }
  
  public BCategoryMask getMask()
  {
    return BCategoryMask.make(mask);
  }
  
  void commit(SyncBuffer buffer, BComponentSpace space, Context cx) throws Exception
  {
    // The string is parsed at commit time, so a decoded op needs no extra step before it can be
    // committed.
    component.setCategoryMask(BCategoryMask.make(mask), cx);
  }
  
  void encode(SyncEncoder encoder) throws Exception
  {
    super.encode(encoder);
    encoder.attr("c", mask).end().newLine();
  }
  
  void decode(SyncBuffer buffer, BComponentSpace space, SyncDecoder decoder) throws Exception
  {
    super.decode(buffer, space, decoder);
    mask = decoder.elem().get("c");
  }
  
  public String toString()
  {
    StringBuffer s = new StringBuffer();
    s.append("SetCatMask: ").
        append(componentToString()).
        append(" -> ").append(mask);
    return s.toString();
  }
  
  String name;
  String mask;
}
