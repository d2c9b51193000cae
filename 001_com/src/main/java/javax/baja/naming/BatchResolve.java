package javax.baja.naming;

import javax.baja.nre.util.Array;
import javax.baja.space.BComponentSpace;
import javax.baja.space.BSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.virtual.BVirtualGateway;
import javax.baja.virtual.VirtualPath;

/**
 * BatchResolve is a utility class for resolving an array
 * of ords, grouping component space ords by space where possible.
 * 
 */
public class BatchResolve
{ 
  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  /**
   * Construct a new batch instance for the specified array of
   * raw ords that still need to be resolved.  The ords stay
   * unresolved until resolve is called.
   */
  public BatchResolve(BOrd[] ords)
  {
    // The array is cloned so later changes to the caller's array cannot alter the ords this batch
    // resolves or reports.
    this.ords = (BOrd[])ords.clone();
    // Every slot gets an empty Result up front, so the accessors never see a null entry, even
    // before resolve runs.
    this.results = new Result[ords.length];
    for(int i=0; i<results.length; ++i)
      results[i] = new Result();
  }
  
  ////////////////////////////////////////////////////////////////
  // Access
  ////////////////////////////////////////////////////////////////
  
  /**
   * Number of ords in this batch.
   */
  public int size()
  {
    return ords.length;
  }
  
  /**
   * Get the ord at the specified index.  This is the ord
   * as originally passed into the batch constructor.
   */
  public BOrd getOrd(int i)
  {
    return ords[i];
  }
  
  /**
   * Return true if the ord at the specified index was resolved.  
   * If not then call getException to see what happened.
   */
  public boolean isResolved(int i)
  {
    // Only a non-null target counts as resolved; an index that has never been attempted reports
    // false with a null exception.
    return results[i].target != null;
  }
  
  /**
   * Return the resolution exception at the specified index.  If
   * the target was resolved then return null.  If null then call
   * getTarget to get the OrdTarget instance.
   */
  public Throwable getException(int i)
  {
    return results[i].exception;
  }
  
  /**
   * Get the OrdTarget at the specified index.  If the ord at
   * the specified index was not resolved, then this will throw
   * the exception thrown during resolution.
   */
  public OrdTarget getTarget(int i)
  { 
    Result r = results[i];
    OrdTarget t = r.target;
    if (t != null) return t;
    // Runtime exceptions are rethrown as they are, while checked exceptions, Errors and a missing
    // exception on an unattempted index are wrapped in UnresolvedException with the ord text as
    // the message.
    if (r.exception instanceof RuntimeException) throw (RuntimeException)r.exception;
    throw new UnresolvedException(""+ords[i], r.exception);
  }
  
  /**
   * Get the object at the specified index.  If the ord at
   * the specified index was not resolved, then this will
   * throw the exception thrown during resolution.
   */
  public BObject get(int i)
  {
    return getTarget(i).get();
  }
  
  /**
   * Convenience to return an array of OrdTarget instances.  This
   * method will throw an exception if one of the ords did
   * not resolve.
   */
  public OrdTarget[] getTargets()
  { 
    // The first unresolved index throws, so no partial array is ever returned.
    OrdTarget[] targets = new OrdTarget[results.length];
    for(int i=0; i<targets.length; ++i)
      targets[i] = getTarget(i);
    return targets; 
  }
  
  /**
   * Convenience to return an array of BObjects.  This method will
   * throw an exception if one of the ords did not resolve.
   */
  public BObject[] getTargetObjects()
  { 
    OrdTarget[] targets = getTargets();
    BObject[] slots = new BObject[targets.length];
    for(int i=0; i<slots.length; ++i)
      slots[i] = targets[i].get();
    return slots; 
  }
  
  /**
   * Convenience to return an array of BComponents.  This method will
   * throw an exception if one of the ords did not resolve.  If an
   * ord resolves to something other than a BComponent, then a
   * ClassCastException is thrown.
   */
  public BComponent[] getTargetComponents()
  { 
    OrdTarget[] targets = getTargets();
    BComponent[] slots = new BComponent[targets.length];
    for(int i=0; i<slots.length; ++i)
      slots[i] = (BComponent)targets[i].get();
    return slots; 
  }
  
  ////////////////////////////////////////////////////////////////
  // Resolution
  ////////////////////////////////////////////////////////////////
  
  /**
   * Resolve or re-resolve all the unresolved ords in this
   * batch against the base object using a null Context.
   * This method will never throw an exception, instead if
   * an ord was not resolved then the exception is captured
   * and can be retrieved via getException.
   */
  public BatchResolve resolve(BObject base)
  {
    return resolve(base, null);
  }

  /**
   * Resolve or re-resolve all the unresolved ords in this
   * batch against the base object using cx as the Context to
   * resolve against.  This method will never throw an exception,
   * instead if an ord was not resolved then the exception is
   * captured and can be retrieved via getException.
   */
  public BatchResolve resolve(BObject base, Context cx)
  { 
    try
    {
      // The grouped prefetch is only an optimization; any failure there is printed and swallowed
      // so the per-ord loop below still runs.
      resolveComponentSpace(base, cx);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    for(int i=0; i<ords.length; ++i)
    {    
      Result r = results[i];
      // Indexes that already hold a target are skipped, so a second resolve retries only the
      // earlier failures.
      if (r.target != null) continue;
      try
      { 
        r.target = ords[i].resolve(base, cx);
        r.exception = null;
      }
      catch(Throwable e) 
      { 
        r.target = null;
        r.exception = e; 
      }
    }    
    return this;
  }
  
  /**
   * Handle component space resolution for ords which
   * use slot, virtual, or h schemes.
   */
  private void resolveComponentSpace(BObject base, Context cx)
  {
    // skip ords which aren't slot, virtual, or h
    Array items = new Array(ComponentSpaceItem.class);
    for(int i=0; i<ords.length; ++i)
    {    
      BOrd ord = ords[i];
      // This is a cheap substring filter on the ord text; it can let through ords that only
      // contain these strings, and makeComponentSpaceItem rejects those.
      if (ord.toString().indexOf("slot:") < 0
       && ord.toString().indexOf("virtual:") < 0
       && ord.toString().indexOf("h:") < 0) continue;
      ComponentSpaceItem item = makeComponentSpaceItem(ord, base);
      if (item != null) items.add(item);
    }
    // With nothing grouped, no fw call is made on any space.
    if (items.isEmpty()) return;
    
    // group by space
    Array groups = new Array(ComponentSpaceGroup.class);
    for(int i=0; i<items.size(); ++i)
    {    
      ComponentSpaceItem item = (ComponentSpaceItem)items.get(i);
      BComponentSpace space = item.space;
      ComponentSpaceGroup group = null;
      for(int j=0; j<groups.size(); ++j) 
      {
        ComponentSpaceGroup g = (ComponentSpaceGroup)groups.get(j);
        // Groups are matched by identity, so two distinct space objects never share a group even
        // if they are equal.
        if (g.space == space) { group = g; break; }
      }
      if (group == null) { group = new ComponentSpaceGroup(space); groups.add(group); }
      group.items.add(item);
    }
    
    // resolve each group
    for(int i=0; i<groups.size(); ++i)
      resolveComponentSpaceGroup((ComponentSpaceGroup)groups.get(i), base, cx);
  }
  
  /**
   * Make a ComponentSpaceItem for an ord which uses a space based scheme.
   */
  private ComponentSpaceItem makeComponentSpaceItem(BOrd ord, BObject base)
  {
    ComponentSpaceItem item = new ComponentSpaceItem(ord);

    // scan for slot/h/virtual scheme
    OrdQuery[] segs = ord.normalize().parse();
    int spaceSchemeIndex = -1;
    for(int i=0; i<segs.length; ++i)
    {
      OrdQuery seg = segs[i];
      String scheme = seg.getScheme();
      // A virtual segment takes priority and ends the scan, even when an earlier h or slot segment
      // was already picked.
      if (scheme.equals("virtual")) { spaceSchemeIndex = i; item.slot = seg; break; }
      // Among h and slot, the first one found wins.
      if (scheme.equals("h") && spaceSchemeIndex == -1) { spaceSchemeIndex = i; item.h = seg; }
      if (scheme.equals("slot") && spaceSchemeIndex == -1) { spaceSchemeIndex = i; item.slot = seg; }
    }
    if (spaceSchemeIndex == -1) return null;
    
    // resolve pre-ord to BObject
    BObject preObj = null;
    try 
    { 
      // The segments before the space scheme form the pre-ord; an empty prefix gives a null ord,
      // and the base's own space is used.
      BOrd preOrd = BOrd.make(segs, 0, spaceSchemeIndex);
      if (!preOrd.isNull()) preObj = preOrd.get(base);
    } 
    catch (Exception e) {}
    
    // pre-ord could be a space or virtual gateway, otherwise use the base's space
    BComponentSpace space = null;
    if (preObj instanceof BComponentSpace) space = (BComponentSpace)preObj;
    else if (preObj instanceof BVirtualGateway) space = ((BVirtualGateway)preObj).getVirtualSpace();
    else 
    { 
      BSpace space0 = BOrd.toSpace(base); 
      if (space0 instanceof BComponentSpace) space = (BComponentSpace)space0;
    }
    // Ords with no component space to group under are left for the per-ord loop in resolve.
    if (space == null) return null;
    
    item.space = space;
    return item;
  }
  
  /**
   * Resolve a single component space group.
   */
  private void resolveComponentSpaceGroup(ComponentSpaceGroup group, BObject base, Context cx)
  {
    BComponentSpace space = group.space;
    ComponentSpaceItem[] items = group.items.trim();
    
    // convert all slot paths
    Array batch1 = new Array(ComponentSpaceItem.class);
    for(int i=0; i<items.length; ++i)
    {
      ComponentSpaceItem item = items[i];
      if (item.slot != null)
        item.path = toSlotPath(item.slot, base);
      else
        batch1.add(item);
    }
    
    // batch resolve all handles
    if (!batch1.isEmpty())
    {
      Object[] handles = new Object[batch1.size()];
      for(int i=0; i<batch1.size(); ++i)
        handles[i] = ((ComponentSpaceItem)batch1.get(i)).h.getBody();
      // The paths array is assumed to be parallel to handles, in the same order.
      SlotPath[] paths = space.handlesToSlotPaths(handles); 
      for(int i=0; i<batch1.size(); ++i)
        ((ComponentSpaceItem)batch1.get(i)).path = paths[i]; 
    }
    
    // pass the collected slot paths to the space in one fw call
    Array batch2 = new Array(SlotPath.class);
    for(int i=0; i<items.length; ++i)
    {
      ComponentSpaceItem item = items[i];
      if (item.path != null) batch2.add(item.path);
    }
    // No targets are stored here; results are still filled by the per-ord loop, which can then
    // benefit from this prefetch.
    space.fw(104, (SlotPath[])batch2.trim(), null, null, null);
  }
  
  /**
   * Convert string slot scheme to slot path, returning null if the path
   * is relative and cannot be merged with the base component's slot path.
   */
  SlotPath toSlotPath(OrdQuery query, BObject base)
  {
    SlotPath cursor = null;
    boolean isVirtual = query.getScheme().equals("virtual");
    SlotPath result = isVirtual ? new VirtualPath(query.getBody()) : new SlotPath(query.getBody());
    // Relative paths need a BComponent base to merge against; relative virtual paths are never
    // merged.
    if (result.isAbsolute()) return result;
    else if (!(base instanceof BComponent)) return null;
    else if (isVirtual) return null;
    else return ((BComponent)base).getSlotPath().merge(result);
  }
  
  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  BOrd[] ords;
  Result[] results;
  
////////////////////////////////////////////////////////////////
// Result
////////////////////////////////////////////////////////////////

  static class Result
  {    
    /**
     * Exactly one of target and exception is set after an attempt; both are null before one.
     */
    OrdTarget target;
    Throwable exception;
  }
  
////////////////////////////////////////////////////////////////
// ComponentSpaceItem
////////////////////////////////////////////////////////////////

  /**
   * While we're grouping by space, we also capture the space
   * specific query information and the resolved slot path
   * so we only need to parse the Ord once.
   */
  static class ComponentSpaceItem
  {    
    ComponentSpaceItem(BOrd ord) 
    {
      this.ord = ord;
    }    
    BOrd ord;
    OrdQuery h;
    OrdQuery slot;
    BComponentSpace space;
    SlotPath path;
  }
  
  /**
   * Items that share one space instance, resolved together in one handle lookup and one fw call.
   */
  static class ComponentSpaceGroup
  {
    ComponentSpaceGroup(BComponentSpace space)
    {
      this.space = space;
    }
    
    BComponentSpace space;
    Array<ComponentSpaceItem> items = new Array(ComponentSpaceItem.class);
  }
}
