package javax.baja.sync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

/**
 * Batch of consecutive SetOps on the same component and target.
 * It is encoded as its SetOps one after the other, so the receiving
 * side reads them back as single SetOps.
 */
public class BatchSetOp extends SyncOp
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Batch the given sets on the component.
   */
  public BatchSetOp(BComponent component, SetOp[] sets)
  {
    super(component);
    // Copied into an ArrayList because Arrays.asList has a fixed size and addSet must grow the
    // batch; later changes to the sets array do not show here.
    this.setOps = new ArrayList<>(Arrays.asList(sets));
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Append a set to the batch.
   */
  public void addSet(SetOp op)
  {
    setOps.add(op);
  }

  /**
   * Return the number of sets in the batch.
   */
  public int size()
  {
    return setOps.size();
  }

  /**
   * Get the target shared by the sets of the batch.
   */
  BComplex getTarget()
  {
    // Taken from the first set, so an empty batch throws IndexOutOfBoundsException here.
    return setOps.get(0).getTarget();
  }

////////////////////////////////////////////////////////////////
// SyncOp
////////////////////////////////////////////////////////////////

  /**
   * Return SET: the batch is encoded as SetOps.
   */
  public int getId()
  {
    return SET;
  }

  void commit(SyncBuffer buffer, BComponentSpace space, Context cx) throws Exception
  {
    // Sets commit in the order they were added.
    for (SetOp op : setOps)
      op.commit(buffer, space, cx);
  }

  void encode(SyncEncoder encoder) throws Exception
  {
    // as in SyncBuffer.encode, a set the user may not read is left out
    for (SetOp op : setOps)
    {
      // Each set is tried on its own, so one the user may not read drops only itself and the rest
      // are still written.
      try { op.encode(encoder); } catch (SyncOp.SyncOpSecurityException e) {}
    }
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public String toString()
  {
    return "BatchSet: " + componentToString() + " " + setOps;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  List<SetOp> setOps;
}
