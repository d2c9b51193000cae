package com.tridium.sys.transfer;

import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.util.ObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.sync.SyncBuffer;
import javax.baja.sync.Transaction;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelation;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.CopyHints;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;
import javax.baja.util.BWsAnnotation;

/**
 * CompToComp is the transfer strategy for transfers
 * where the target is always a single component.
 *
 */
public class CompToComp extends TransferStrategy
{
  /**
   * Transfer component(s) source to this target strategy.  Return a
   * result, or if an error occurrs an exception is thrown.
   */
  public TransferResult transfer() throws Exception
  {
    // Order matters. Names are chosen before insert. Annotate only touches the insert values.
    // Handles must be remapped before relink, because relink reads handleMap. Remove runs last, so
    // a move drops the sources only after the copies are added.
    init();
    load();
    name();
    annotate();
    remapHandles();
    relink();
    insert();
    remove();
    return makeResult();
  }
  
////////////////////////////////////////////////////////////////
// Strategy
////////////////////////////////////////////////////////////////
  
  /**
   * Initialize state.
   */
  public void init()
  {
    // sourceValues, suggestedNames and the later insert arrays are parallel and indexed alike.
    this.sourceValues = mark.getValues();
    this.suggestedNames = mark.getNames();
    this.sourceCount = sourceValues.length;
    this.origin = (BWsAnnotation)getParameter("origin", (BObject)null);
    // Must be set before isSameSpace(), which reads it.
    this.sourceParent  = getSourceParent();
    this.sameParent    = isSameParent();
    this.sameSpace     = isSameSpace();
    // Defaults to true for a move and false otherwise.
    this.exact         = getParameter("exact", isMove());
    this.copySource    = getParameter("copySource", true);
    this.keepAllLinks  = getParameter("keepAllLinks", false);
    this.keepAllRelations = getParameter("keepAllRelations", false);
    // A context passed in by the caller is kept.
    if (this.context == null) this.context = new BasicContext();
    if (isDebugOn()) dump();
  }

  /**
   * Return the source parent or null.
   */
  private BComponent getSourceParent()
  {
    // Only the parent of the first component is used. Non-component values are skipped. Null if no
    // source is a component.
    for (int i=0; i<this.sourceValues.length; ++i)
    {
      BObject v = this.sourceValues[i];
      if (v.isComponent())
        return (BComponent)v.asComponent().getParent();
    }
    return null;
  }

  /**
   * Check if the target is the parent of any source component.
   */
  private boolean isSameParent()
  {
    for (int i=0; i<this.sourceValues.length; ++i)
    {
      BObject v = this.sourceValues[i];
      if (v.isComponent() && v.asComponent().getParent() == this.target)
        return true;
    }
    return false;
  }

  /**
   * Check if the target is in same space as source.
   */
  private boolean isSameSpace()
  {
    // False when no source is a component or the target is not a component, as with a directory
    // target.
    if (this.sourceParent == null || !this.target.isComponent()) return false;
    return this.sourceParent.getSpace() == this.target.asComponent().getSpace();
  }
  
  /**
   * Initialize insertValues field by copying the
   * source values.
   */
  protected void load() throws Exception
  {
    if (isDebugOn()) debug("load");
    this.insertValues = new BValue[this.sourceCount];
    // Without copySource, insertValues holds the source objects themselves. Every later step then
    // changes the sources in place.
    System.arraycopy(this.sourceValues, 0, this.insertValues, 0, this.sourceCount);

    if (this.copySource)
    {
      CopyHints hints = new TransferListenerCopyHints();
      // Exact transfers keep values as they are, not defaulted on clone.
      hints.defaultOnClone = !this.exact;
      // The copies carry swizzled handles. relink later unswizzles the ones that point outside the
      // copied set.
      hints.swizzleHandles = true;
      if (isDebugOn()) debug("  newCopy: " + hints);
      this.insertValues = BValue.newCopy( this.insertValues, hints );
    }
  }

  /**
   * Name of the source components.
   */
  protected void name() throws Exception
  {
    if (isDebugOn()) debug("name");

    // make into a copy of suggested names so we can change them
    this.insertNames = (String[])suggestedNames.clone();
    // An entry stays null where the source has no parent, no displayNames map, or no entry for its
    // name.
    this.insertDisplayNames = new BFormat[sourceCount];

    // first verify names against each other
    Map dups = new HashMap();
    BComponent parent = target.asComponent();
    BComponentSpace space = parent.getComponentSpace();   
    TargetNameContainer tc = new TargetNameContainer(parent, dups);
    for (int i=0; i<insertNames.length; ++i)
    {
      // Each chosen name goes into dups before the next pass. Two sources with the same suggested
      // name therefore get different insert names.
      String name = (String)space.fw(111, insertNames[i], tc, null, null);
      dups.put(name, name);
      insertNames[i] = name;

      // display names
      if (sourceValues[i].isComplex())
      {
        BComplex c = (BComplex)sourceValues[i];
        BComplex p = c.getParent();
        // A source without a parent brings no display name along.
        if (p == null) continue;
        BNameMap names = (BNameMap)p.get("displayNames");
        if (names == null) continue;
        insertDisplayNames[i] = names.get(c.getName());
      }
    }
  }
  
  /**
   * Checks only the parent's existing slots, since dups starts empty.
   */
  public static String getUniqueName(BComponent parent, String name)
  {
    HashMap dups = new HashMap();
    return ObjectUtil.generateUniqueSlotName(name, new TargetNameContainer(parent, dups));
  }
  
  /**
   * Update wsAnnotations from the source values to the target
   * origin location, or stagger them when pasting into the
   * same parent.
   */
  protected void annotate() throws Exception
  {
    if (isDebugOn()) debug("annotate");
    if (this.origin != null)
      moveToOrigin();
    else
    {
      // With no origin and a different parent, positions are kept unchanged.
      if (!this.sameParent) return;

      // Every value is shifted by the same (1,1), not cascaded.
      int off = 1;
      for (int i=0; i<this.sourceCount; ++i)
        stagger(this.insertValues[i], off);
    }
  }

  /**
   * Translate all wsAnnotations to the target origin 
   * location relative to source origin.
   */
  protected void moveToOrigin()
  {
    // The source top-left comes from the original values, while the translation is applied to the
    // copies.
    BWsAnnotation orig = computeOrigin(this.sourceValues, this.sourceCount);
    // Example: origin (100,50) with the sources' top-left at (20,30) gives dp=80, dq=20. An
    // annotation at (25,40) moves to (105,60).
    int dp = this.origin.p - orig.p;
    int dq = this.origin.q - orig.q;
    
    int off = 0;
    for (int i=0; i<insertValues.length; ++i)
    {
      BComponent comp = (BComponent)insertValues[i];
      
      // translate to new origin
      Property slot = comp.getProperty("wsAnnotation");
      if (slot != null)
      {
        BWsAnnotation a = (BWsAnnotation)comp.get(slot);
        BWsAnnotation b = a.translate(dp, dq);
        comp.set(slot, b);
      }

      // if no annotation, insert one cascaded (and prevent overlap)
      else
      {
        // Unannotated components cascade from the origin: the first at +0, then +4, +8 and so on.
        BWsAnnotation w = BWsAnnotation.make(origin.p+off, origin.q+off, 0x08);
        off += 4;
        comp.add("wsAnnotation", w);
      }
    }
  }
  
  public static BWsAnnotation computeOrigin(BObject[] sourceValues, int sourceCount)
  {
    // MAX_VALUE marks "not found". If no source has a wsAnnotation, the origin is (0,0).
    int p = Integer.MAX_VALUE, q = Integer.MAX_VALUE;

    // find top left of sources
    for (int i=0; i<sourceCount; ++i)
    {
      // Every source value must be complex, or this throws.
      BComplex source = sourceValues[i].asComplex();
      BWsAnnotation w = (BWsAnnotation)source.get("wsAnnotation");
      if (w == null) continue;
      p = Math.min(p, w.p);
      q = Math.min(q, w.q);
    }

    if (p == Integer.MAX_VALUE) p = 0;
    if (q == Integer.MAX_VALUE) q = 0;

    return BWsAnnotation.make(p, q);
  }
  
  /**
   * Stagger the wsAnnotation if it has one.
   */
  protected void stagger(BObject v, int offset)
  {
    BComplex comp = (BComplex)v;

    Property slot = comp.getProperty("wsAnnotation");
    if (slot != null)
    {
      BWsAnnotation a = (BWsAnnotation)comp.get(slot);
      BWsAnnotation b = a.translate(offset, offset);
      comp.set(slot, b);
    }
  }

  /**
   * Remap all handles according to the closure based on the source values.
   */
  protected void remapHandles()
  {
    if (isDebugOn()) debug("remapHandles");

    // lists of all components in closure
    List list = new ArrayList();
    // Depth-first pre-order: each insert value comes before its child components. Only components
    // get new handles.
    for (int i=0; i<this.insertValues.length; ++i)
      if (this.insertValues[i].isComponent())
        listComponents(list, this.insertValues[i].asComponent());
    int size = list.size();

    // get a bunch of new handles at once
    Object[] newHandles = (Object[])getTargetSpace().fw(103, new Integer(size), null, null, null);

    // assign new handles
    this.handleMap = new HashMap();
    for (int i=0; i<size; ++i)
    {
      BComponent component = (BComponent)list.get(i);
      Object oldHandle = component.getHandle();
      Object newHandle = newHandles[i];
      ((ComponentSlotMap)component.fw(1)).setHandle(newHandle);
      // A component with no previous handle still gets a new one, but no map entry, so no
      // reference can be remapped to it.
      if (oldHandle != null)
      {
        if (isDebugOn()) debug("  " + oldHandle + " -> " + newHandle);
        this.handleMap.put(oldHandle, newHandle);
      }
    }
  }

  /**
   * Add component and subtree to the list.
   */
  protected void listComponents(List<BComponent> list, BComponent comp)
  {
    list.add(comp);
    SlotCursor<Property> c = comp.getProperties();
    while(c.nextComponent())
      listComponents(list, c.get().asComponent());
  }

  /**
   * Get target space - this can be overriden by subclasses.
   */
  protected BComponentSpace getTargetSpace()
  {
    return this.target.asComponent().getComponentSpace();
  }

  /**
   * Relink everything using our global handle map.
   */
  protected void relink() throws Exception
  {
    if (isDebugOn()) debug("relink");
    // Only the top-level values are walked here. Nested complexes are reached by recursion, and
    // non-complex values are skipped.
    for (int i=0; i<this.sourceCount; ++i)
    {
      if (!(this.insertValues[i] instanceof BComplex)) continue;
      relink( (BComplex)this.insertValues[i] );
      if (this.listener != null)
        updateStatus("Updating links \"" + toString(this.sourceValues[i]) + "\"...");
    }
  }

  /**
   * Recurively traverse the complex tree looking
   * for links and relations to update.
   */
  private void relink(BComplex c)
  {
    Property[] props = c.getPropertiesArray();
    for (int i=0; i<props.length; ++i)
    {
      Property p = props[i];

      // only properties of type access 7 are inspected
      int flags = p.getTypeAccess();
      switch(flags)
      {
        case 7:

          BValue v = c.get(p);
          if (v instanceof BLink)
            relink((BLink)v);
          else if (v instanceof BRelation)
            relink((BRelation)v);
          else if (v instanceof BOrd)
          {
            BOrd vp = relink((BOrd)v);
            // Null means the ord is not a handle ord, so the property is left unchanged.
            if (vp != null) c.set(p, vp);
          }
          else if (v instanceof BComplex)
            relink((BComplex)v);
          break;
      }
    }
  }

  /**
   * Remap BOrd property (assume its a handle ref).
   */
  private BOrd relink(BOrd ord)
  {
    String orig = ord.toString();
    // Only "h:" ords are remapped. For example, "h:1a" yields the handle "1a".
    if (!orig.startsWith("h:"))
    {
      if (isDebugOn()) debug("  ord not handle: " + ord);
      return null;
    }
    String handle = orig.substring(2).trim();

    // remap or unsizzle
    Object newHandle = this.handleMap.get(handle);
    BOrd remap = null;
    if (newHandle == null)
    {
      // Unlike links and relations, an unmatched ord property always falls back to the unswizzled
      // handle, whatever sameSpace, exact or keep flags say.
      remap = BOrd.make("h:" + ComponentSlotMap.unswizzle(handle));
      if (isDebugOn()) debug("  ord unswizzle: " + ord + " -> " + remap);
    }
    else
    {
      remap = BOrd.make("h:" + newHandle);
      if (isDebugOn()) debug("  ord remap: " + ord + " -> " + remap);
    }
    return remap;
  }

  /**
   * Repair link to new handles.
   */
  private void relink(BLink link)
  {
    BOrd srcOrd = link.getSourceOrd();
    String orig = srcOrd.toString();
    if (!orig.startsWith("h:"))
    {
      if (isDebugOn()) debug("  link not handle: " + orig);
      return;
    }
    String handle = orig.substring(2).trim();

    Object newHandle = this.handleMap.get(handle);
    if (newHandle == null)
    {
      // if within same database, then try an and set link to previous source:
      if (this.sameSpace && (this.exact || this.keepAllLinks))
      {
        // The link keeps pointing at the original source component outside the copied set.
        BOrd remap = BOrd.make("h:" + ComponentSlotMap.unswizzle(handle));
        if (isDebugOn()) debug("  link unsizzle: " + orig + " -> " + remap);
        link.setSourceOrd(remap);
      }
      
      // otherwise we have to eliminate the link with a broken source
      // and reset the default value on the bound slot
      else
      {
        if (isDebugOn()) debug("  link remove: " + orig);
        // The broken link is removed. Its target slot is then reset to the default, so the slot
        // does not keep a value from the removed link.
        BComponent parent = (BComponent)link.getParent();
        parent.remove(link.getPropertyInParent());
        Slot slot = parent.getSlot(link.getTargetSlotName());
        // Nothing is reset when the target slot is missing or is not a property.
        if (slot instanceof Property)
        {
          Property prop = (Property)slot;
          // A copy, so the parent does not share the default instance.
          BValue defVal = prop.getDefaultValue().newCopy();
          parent.set(prop, defVal );          
        }
      }
    }
    else
    {
      BOrd remap = BOrd.make("h:" + newHandle);
      if (isDebugOn()) debug("  link remap: " + orig + " -> " + remap);
      link.setSourceOrd(remap);      
    }
  }

  /**
   * Repair relation to new handles.
   */
  private void relink(BRelation relation)
  {
    BOrd srcOrd = relation.getSourceOrd();
    String orig = srcOrd.toString();
    if (!orig.startsWith("h:"))
    {
      if (isDebugOn()) debug("  relation not handle: " + orig);
      return;
    }
    String handle = orig.substring(2).trim();

    Object newHandle = this.handleMap.get(handle);
    if (newHandle == null)
    {
      // if within same database, then try an  set link to previous source:
      if (this.sameSpace && (this.exact || this.keepAllRelations))
      {
        BOrd remap = BOrd.make("h:" + ComponentSlotMap.unswizzle(handle));
        if (isDebugOn()) debug("  link unsizzle: " + orig + " -> " + remap);
        relation.setSourceOrd(remap);
      }
      
      // otherwise eliminate relation
      else
      {
        if (isDebugOn()) debug("  relation remove: " + orig);
        BComponent parent = (BComponent)relation.getParent();
        // Relations are only removed. No slot value is reset.
        parent.remove(relation.getPropertyInParent());
      }
    }
    else
    {
      BOrd remap = BOrd.make("h:" + newHandle);
      if (isDebugOn()) debug("  relation remap: " + orig + " -> " + remap);
      relation.setSourceOrd(remap);      
    }
  }

  /**
   * Insert source components.
   */
  protected void insert() throws Exception
  {
    if (isDebugOn()) debug("insert");

    // start transaction
    BComponent p = this.target.asComponent();
    // All adds share this one transaction, which ends after the loop.
    Context ctx = Transaction.start(p, this.context);
    if (ctx instanceof SyncBuffer)
      ((SyncBuffer)ctx).setTransferListener(this.listener); // WARNING: may get null listener
    if (isDebugOn()) debug("  tx: " + ctx.getClass().getName());
    
    // insert into parent
    for (int i=0; i<this.insertValues.length; ++i)
    {
      // add display name if it exists
      if (insertDisplayNames[i] != null)
      {
        BNameMap names = (BNameMap)p.get("displayNames");
        // The first display name creates the map slot. Later ones replace the map with a merged
        // copy.
        if (names == null)
          p.add("displayNames", BNameMap.make(BNameMap.NULL, insertNames[i], insertDisplayNames[i]));
        else
          p.set("displayNames", BNameMap.make(names, insertNames[i], insertDisplayNames[i]));
      }
      
      // add component 
      p.add(this.insertNames[i], this.insertValues[i], ctx);

      if (this.listener != null)
        updateStatus("Inserting \"" + toString(this.sourceValues[i]) + "\"...");
    }
    
    // end transaction
    Transaction.end(p, ctx);
  }

  /**
   * If this was a move operation, then we now
   * remove the values from the source parent.
   */
  protected void remove() throws Exception
  {
    // A copy leaves its sources in place.
    if (!isMove()) return;
    if (isDebugOn()) debug("remove");
    for (int i=0; i<this.sourceValues.length; ++i)
    {
      // get parent and slot of source value
      BComplex v = (BComplex)this.sourceValues[i];
      BComplex parent = v.getParent();
      // Sources already without a parent are skipped.
      if (parent == null) continue;
      
      // remove property in a transaction
      parent.asComponent().remove(v.getPropertyInParent(), this.context);
    }
  }

  /**
   * Return a result which can undo the transfer.
   */
  protected TransferResult makeResult() throws Exception
  {
    // suggestedNames are recorded as the original names, so an undone move restores them.
    return new CompTransferResult(this.action, 
      this.sourceParent, this.suggestedNames, 
      (BComponent)this.target,
      this.insertNames);
  }

////////////////////////////////////////////////////////////////
// Debug
////////////////////////////////////////////////////////////////

  public void dumpExtra()
  {
    debug("  o source["+this.sourceCount+"]:");
    for (int i=0; i<this.sourceCount; ++i)
      debug("      " + this.suggestedNames[i] + ": " + this.sourceValues[i].toDebugString());
    debug("  o sourceParent: " + this.sourceParent);
    debug("  o sameParent:   " + this.sameParent);
    debug("  o exact:        " + this.exact);
    debug("  o copySource:   " + this.copySource);
    debug("  o origin:       " + this.origin);
    debug("  o exact:        " + this.exact);
  }

////////////////////////////////////////////////////////////////
// TransferListenerCopyHints
////////////////////////////////////////////////////////////////

  class TransferListenerCopyHints extends CopyHints implements TransferListener
  {
    /**
     * Lets newCopy report progress through this strategy's listener.
     */
    public void updateStatus(String msg)
    {
      CompToComp.this.updateStatus(msg);
    }
  }

////////////////////////////////////////////////////////////////
// TargetNameContainer
////////////////////////////////////////////////////////////////

  /**
   * Name container checking both the target slots and
   * names already chosen during this transfer.
   */
  public static class TargetNameContainer implements ObjectUtil.NameContainer
  {
    public TargetNameContainer(BComponent target, Map<String, String> dups)
    {
      this.target = target;
      this.dups = dups;
    }

    public boolean contains(String name)
    {
      // A name is taken if the target already has that slot or this transfer has already chosen
      // it.
      return target.asComponent().getSlot(name) != null || dups.get(name) != null;
    }

    BComponent target;
    Map<String, String> dups;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  protected boolean sameSpace;            // is the target in the same space as the source?
  protected boolean sameParent;           // is the target parent the intended parent?
  protected boolean exact;                // preserve handles?
  protected boolean copySource;           // copy the sourceValues or are they passed on?
  protected boolean keepAllLinks;         // keep all link sources
  protected boolean keepAllRelations;     // keep all relation sources
  protected BComponent sourceParent;      // where did the source components come from
  protected BObject[] sourceValues;       // array of source values
  protected String[] suggestedNames;      // array of original names of source 
  protected int sourceCount;              // sourceValues.length
  protected BWsAnnotation origin;         // origin to move to
  
  protected BFormat[] insertDisplayNames; // array of display names of insert
  protected String[] insertNames;         // array of new names for insert
  protected BValue[] insertValues;        // array of copied values to insert
  
  /**
   * Old handle to new handle, only for copied components that had a handle. Filled by remapHandles
   * and read by relink.
   */
  protected Map<Object, Object> handleMap;
}
