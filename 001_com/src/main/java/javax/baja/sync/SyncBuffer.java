package javax.baja.sync;

import com.tridium.nre.util.IElement;
import com.tridium.sys.transfer.TransferListener;
import com.tridium.sys.transfer.TransferStrategy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.baja.category.BCategoryMask;
import javax.baja.data.BIDataValue;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;

/**
 * SyncBuffer implements the client-side buffer for all sync ops.
 *
 */
public class SyncBuffer
{
/////////////////////////////////////////////////////////////////
// Constructor
/////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   * @param space the component space in local memory.
   */
  public SyncBuffer(BComponentSpace space, boolean coalesce)
  {
    // Loads and all other ops are kept in separate lists so that list(), encode and commit always
    // process every load before any other op, whatever order they were added in.
    this.space  = space;
    this.loads  = new OpLinkedList();
    this.ops    = new OpLinkedList();
    this.coalesce = coalesce;
    // The per-component map of pending sets exists only in coalesce mode; set() and coalesceSet()
    // rely on it being non-null there.
    if(coalesce)
      propChanges = new HashMap<>();
  }
  
/////////////////////////////////////////////////////////////////
// Access
/////////////////////////////////////////////////////////////////
  
  /**
   * Get the local space.
   */
  public BComponentSpace getSpace()
  {
    return space;
  }
  
  /**
   * Is this a coalesce buffer.
   */
  public boolean isCoalesced()
  {
    return coalesce;
  }

/////////////////////////////////////////////////////////////////
// Encoding
/////////////////////////////////////////////////////////////////

  /**
   * Encode this buffer of changes to the supplied SyncEncoder.
   * @throws Exception If an error occurs during encoding.
   */
  public void encode(SyncEncoder encoder)
    throws Exception
  {
    // outer sync tag
    encoder.start("sync").attr("ver", "1.0");
    // The id attribute is written only once setId() has given a value; the default of -1 means no
    // id.
    if (id > -1)
    {
      encoder.attr("id", id);
    }
    encoder.endAttr().newLine();
    
    // inner op tags
    encoder.startArray("ops");
    SyncOp[] l = list();
    for (int i = 0; i < l.length; i++)
    {
      // An op that throws SyncOpSecurityException is left out of the output and the rest of the
      // array is still written.
      try {l[i].encode(encoder); } catch(SyncOp.SyncOpSecurityException e) {}
    }
    encoder.endArray();
    
    // finish
    encoder.end("sync").newLine();

  }
  
  /**
   * Decode this buffer of changes from the supplied SyncDecoder.
   * @throws Exception If an error occurs during decoding.
   */
  public void decode(SyncDecoder decoder)
    throws Exception
  {
     // confirm that this SyncBuffer is empty
    if (loads.head != null || ops.head != null)
      throw new IllegalStateException("Already contains changes");
      
    // outer sync tag
    IElement elem = decoder.elem();
    // If the decoder is not yet on an element, it is advanced once; if there is still none, the
    // buffer stays empty and no error is raised.
    if (elem == null) 
    { 
      decoder.next(); 
      elem = decoder.elem(); 
    }

    if (elem == null) return;

    if (!elem.name().equals("sync"))
      throw decoder.err("Invalid root element " + elem.name());
    // A missing id attribute gives -1, the same value as "no id".
    id = elem.geti("id", -1);
    
    // elements for each edit
    SyncOp op;
    while(true)
    {
      // Each child element is one op, made from the first character of its tag name; for example
      // an element named "s" gives a SetOp.
      int evt = decoder.next();  
      // 2 = element end, 1 = element start
      if (evt == 2)
      {
        if (!decoder.elem().name().equals("sync"))
          throw decoder.err("Expected end sync");
        return;
      }
      if (evt != 1)
        throw decoder.err("Expected element start");
      int x = decoder.depth();
      op = SyncOp.make(decoder.elem().name().charAt(0));
      op.decode(this, space, decoder);
      add(op);
      // This skips to the depth recorded before the op decoded, so the next loop step starts at
      // the following sibling however much the op read.
      decoder.skip(x);
    }    
  }

  /**
   * Convenience for commit(null).
   */
  public final void commit() throws Exception
  {
    commit(null);
  }
  
  /**
   * Invoked prior to commit.   This method allows a derived subclass to 
   * potentially filter the ops to commit and return a different list of 
   * ops to process.  This callback is only used when the buffer is being
   * committed through the commit(Context) method (not if
   * committed per op with commitOp(SyncOp, Context)).
   */
  protected SyncOp[] startCommit(SyncOp[] ops, Context cx)
  {
    return ops;
  }
  
  /**
   * Invoked after all ops have been committed.
   */
  protected void endCommit()
    throws Exception
  {
  }
  
  /**
   * Invoked after exception thrown during commit.
   */
  protected void abortCommit(Exception e)
  {      
  }

  /**
   * Commit all edits in this SyncBuffer to the local space using the
   * specified Context as an override for the security context the edits are
   * committed with.
   */
  public void commit(Context cx)
    throws Exception
  {
    // Subclasses may replace or filter the list here; the list is taken once, so ops added during
    // commit are not committed in this pass.
    SyncOp[] ops = startCommit(list(), cx);
    try
    {
      // now commit using Context facets which has niagaraAutoStart=false
      Context commitCx = cx;
      // For a local space, the edits run with niagaraAutoStart=false so that added components do
      // not start one by one; the auto-start pass below then starts them once the whole buffer is
      // applied.
      if (!space.isProxyComponentSpace()) 
        commitCx = new BasicContext(cx, noAutoStartFacets);
      
      // commit all the ops using new context
      for (int i = 0; i < ops.length; i++) 
        if (!ops[i].committed) commitOp(ops[i], commitCx);
      
      // handle auto start
      if (checkForAutoStart)
      {
        // The flag is cleared before the pass, so auto-start runs only on the first commit of this
        // buffer.
        checkForAutoStart = false;
        for (int i = 0; i < ops.length; i++)
        {
          try
          {
            SyncOp op = ops[i];
            if (op instanceof AddOp) checkAutoStart(((AddOp)op).value);
            if (op instanceof SetOp) checkAutoStart(((SetOp)op).value);
            if (op instanceof BatchSetOp)
              ((BatchSetOp)op).setOps.forEach(x -> checkAutoStart(x.value));
          }
          catch(Exception e) { e.printStackTrace(); }
        }
      }

      endCommit();
    }
    catch (Exception e)
    {
      // The subclass is notified first and the same exception is then rethrown to the caller.
      abortCommit(e);
      throw e;
    }
  }

  /**
   * Commit the edit op to the local space.
   */
  protected void commitOp(SyncOp op, Context cx)
    throws Exception
  {
    try
    {
      if (op.committed) return;
      // The op is marked before it is applied, so one that fails is never retried by a later
      // commit.
      op.committed = true;
      if (op.component == null)
        try { op.component = findByHandle(op.handle, false); } catch(Exception e) { e.printStackTrace(); }
      if (op.component != null) op.commit(this, space, cx);
    }
    catch (Exception e)
    {
      System.out.println("ERROR: SyncOp.commit: " + op);
      e.printStackTrace();
      // For a proxy space, errors are printed and swallowed so the remaining ops continue; for a
      // local space, the error propagates.
      if (!space.isProxyComponentSpace()) throw e;
    }    
  }

  /**
   * Post commit hook for starting components if their parent 
   * is running.
   */
  protected void checkAutoStart(BValue v)
  {
    if (v instanceof BComponent)
    {
      BComponent c = (BComponent)v;
      // A component is started only when its parent is already running; a value that is not a
      // component is ignored.
      BComponent p = (BComponent)c.getParent();
      if (p != null && p.isRunning())
      {
        if (listener != null)
          listener.updateStatus("Starting \"" + TransferStrategy.toString(c) + "\"...");
        c.start();
      }
    }
  }

  /**
   * Lookup a component given the handle using the space's
   * findByHandle() method.  Subclasses may override this
   * to use a different lookup.
   */
  protected BComponent findByHandle(Object handle, boolean stable)
  {
    return space.findByHandle(handle, stable);
  }
  
/////////////////////////////////////////////////////////////////
// Events
/////////////////////////////////////////////////////////////////

  /**
   * Add a set property.
   */
  public void set(BComponent target, Property[] path,  BValue val, Context cx)
  {
    if(coalesce)
    {
      // In coalesce mode, only the first path element is recorded and no value is carried.
      add(new SetOp(target, path[0].getName(), null));
      return;
    }
    String pathName = null;
    if(path.length == 1)
      pathName = path[0].getName();
    else
    {
      // For a nested path, the names are joined with '/'; for example a,b,c becomes "a/b/c".
      StringBuffer buf = new StringBuffer(path[0].getName());
      for(int i=1; i<path.length; i++)
        buf.append('/').append(path[i].getName());
      pathName = buf.toString();
    }
    add(new SetOp(target, pathName, val));
  }

  /**
   * Add an add slot.
   */
  public void add(BComponent target, String name, BValue val, int flags, BFacets facets, Context cx)
  {
    add(new AddOp(target, name, val, flags, facets));
  }

  /**
   * Add remove slot.
   */
  public void remove(BComponent target, Property property, Context cx)
  {
    add(new RemoveOp(target, property.getName()));
  }

  /**
   * Add rename slot.
   */
  public void rename(BComponent target, Property property, String newName, Context cx)
  {
    add(new RenameOp(target, property.getName(), newName));
  }

  /**
   * Reorder the slots on the target.
   */
  public void reorder(BComponent target, Property[] order, Context cx)
  {
    String[] list = new String[order.length];
    for(int i=0; i<list.length; i++) list[i] = order[i].getName();
    add(new ReorderOp(target, list));
  }

  /**
   * Set the flags on the given slot of the target.
   */
  public void setFlags(BComponent target, Slot slot, int flags, Context cx)
  {
    add(new SetFlagsOp(target, slot.getName(), flags));
  }

  /**
   * Set the facets on the given property of the target.
   */
  public void setFacets(BComponent target, Slot slot, BFacets facets, Context cx)
  {
    add(new SetFacetsOp(target, slot.getName(), facets));
  }

  /**
   * Set the categoryMask on the given property of the target.
   */
  public void setCategoryMask(BComponent target, BCategoryMask categoryMask, Context cx)
  {
    add(new SetCategoryMaskOp(target, categoryMask));
  }

/////////////////////////////////////////////////////////////////
// Implementation
/////////////////////////////////////////////////////////////////

  /**
   * Set the SyncBufferId.
   * @param syncBufferId The syncBufferId.
   */
  public void setId(int syncBufferId)
  {
    id = syncBufferId;
  }

  /**
   * Get the syncBufferId.
   */
  public int getId()
  {
    return id;
  }

  /**
   * Get the array of ops in order.  This method is
   * synchronized so it can be used to collect all
   * the pending commands and safely clear the buffer
   */
  public synchronized SyncOp[] list()
  {
    // The list is sized from both list counts, so the size fields must stay in step with the
    // links.
    SyncOp[] list = new SyncOp[loads.size + ops.size];
    SyncOp op;
    int index = 0;

    for (op=loads.head; op!=null; index++)
    { list[index] = op; op = op.next; }

    for (op=ops.head; op!=null; index++)
    { list[index] = op; op = op.next; }

    return list;
  }

  /**
   * Add an op.
   */
  public synchronized void add(SyncOp op)
  {
    // An op can be in only one list at a time; reusing a linked op would corrupt its neighbours.
    if (op.prev != null || op.next != null)
      throw new IllegalStateException("Already in linked list " + op);

    if (op instanceof SetOp)
    {
      if(coalesce)
        coalesceSet((SetOp)op);
      else
        appendSet((SetOp)op);
    }
    else if (op instanceof LoadOp)
      loads.append(op);
    else
      ops.append(op);
  }
  
  /**
   * Coalesce a set operation into the buffer.
   */
  private void coalesceSet(SetOp op)
  {
    BComponent c = op.component;
    String name = op.name;
    Map propMap = (Map)propChanges.get(c);
    if(propMap != null)
    {
      // A newer set on the same component and name replaces the pending one, so only the last
      // value per property is kept.
      SyncOp already = (SyncOp)propMap.get(name);
      if(already != null)
      {
        if(already instanceof SetOp)
          ops.remove(already);
        else
        {
          BatchSetOp set = (BatchSetOp)already;
          // Only the matching entry is removed from the batch; an empty batch is then unlinked
          // entirely.
          set.setOps.removeIf(sets -> sets != null && sets.name.equals(name));
          if(set.size()<=0)
            ops.remove(already);
        }
      }
    }
    else
    {
      propMap = new HashMap(13);
      propChanges.put(c, propMap);
    }

    // Add the set operation
    SyncOp addRes = appendSet(op);
    
    // Every name in a batch maps to the batch itself, so a later set on any of those names finds
    // and edits it.
    if(addRes instanceof SetOp)
      propMap.put(name, addRes);
    else
    {
      BatchSetOp set = (BatchSetOp)addRes;
      Iterator<SetOp> sets = set.setOps.iterator();
      while(sets.hasNext())
      {
        SetOp theOp = sets.next();
        propMap.put(theOp.name, addRes);        
      }
    }
  }

  private SyncOp appendSet(SetOp op)
  {
    // Only the current tail is checked, so sets are batched only while they arrive consecutively
    // for the same component and target.
    SyncOp tail = ops.tail;
    BComplex target = null;
    BComponent comp = null;
    boolean fromLastSet = tail instanceof SetOp;
  
    if(fromLastSet)
    {      
      SetOp aSet = (SetOp)tail;
      comp = aSet.getComponent();
      if(comp != null)
      {
        try
        {
          target = aSet.getTarget();
        }
        catch(IllegalStateException e)
        {// target of the previous set could not be resolved,
          // so append this op separately
          ops.append(op);
          return op;
        }
      }
    }
    else if(tail instanceof BatchSetOp)
    {
      BatchSetOp aSet = (BatchSetOp)tail;
      comp = aSet.getComponent();
      if(comp != null)
        target = aSet.getTarget();
    }

    // Component and target are compared by identity, not equality.
    if(target == null ||
      comp == null ||
      (comp != op.getComponent()) ||
      (target != op.getTarget()) )
    {
      // different component or target than the previous set
      ops.append(op);
      return op;
    }

    // same component and target as the previous set, so batch them
    BatchSetOp batchSet = null;
    if(fromLastSet)
    {
      // The tail SetOp is replaced in place by a two-entry batch, which keeps its position in the
      // list.
      batchSet = new BatchSetOp(comp, new SetOp[] {(SetOp)tail, op});
      ops.replace(tail, batchSet);
    }
    else
    {
      batchSet = (BatchSetOp)tail;
      batchSet.addSet(op);
    }
    return batchSet;
  }
  
  /**
   * Set the transfer listener which SyncOps originated from if 
   * this is from a file transfer.
   */
  public void setTransferListener(Object listener)
  {
    // Any object that is not a TransferListener is ignored and leaves the current listener
    // unchanged.
    if(listener instanceof TransferListener)
      this.listener = (TransferListener)listener;
  }

/////////////////////////////////////////////////////////////////
// OpLinkedList
/////////////////////////////////////////////////////////////////

  static class OpLinkedList
  {
    void append(SyncOp op)
    {
      if (tail == null)
        tail = head = op;
      else
      {
        tail.next = op;
        op.prev = tail;
        tail = op;
      }
      size++;
    }
    
    void remove(SyncOp delOp)
    {
      SyncOp p = delOp.prev;
      SyncOp n = delOp.next;
      if(p != null)
        p.next = n;
      else
        head = n;
      
      if(n != null)
        n.prev = p;
      else
        tail = p;
      size--;
    }
    
    void replace(SyncOp aOp, SyncOp newOp)
    {
      // replace does not change size, because one node takes the place of another.
      newOp.prev = aOp.prev;
      newOp.next = aOp.next;
      if(aOp.prev != null)
        aOp.prev.next = newOp;
      else
        head = newOp;
      if(aOp.next != null)
        aOp.next.prev = newOp;
      else
        tail = newOp;
    }
    
    SyncOp head;
    SyncOp tail;
    int size;
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  BComponentSpace space;
  OpLinkedList loads;
  OpLinkedList ops;
  boolean coalesce;
  Map<BComponent, Map<String, SyncOp>> propChanges;
  TransferListener listener;
  private int id = -1;                 // SyncBufferId for this SyncBuffer.
  static BFacets noAutoStartFacets;
  boolean checkForAutoStart = true;    // check before commit
  static
  {
    Map<String, BIDataValue> stopFacet = new HashMap<>();
    // These shared facets are merged into the commit context so edits to a local space do not
    // auto-start components.
    stopFacet.put("niagaraAutoStart", BBoolean.FALSE);
    noAutoStartFacets = BFacets.make(stopFacet);
  }  
}
