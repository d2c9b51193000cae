/*
 * Records a set of marked properties as parent handle ords plus property names, so that deleting
 * them can be carried out, undone and written to a stream. doDelete resolves those pairs against
 * the component space and saves each value with its flags and facets. It then indexes every
 * component in the deleted subtrees by handle. Next it detaches and saves the relations and links
 * that cross out of those subtrees, along with any dynamic composite slots they drag along, before
 * it removes the properties. doUndelete re-adds the values in one transaction, then restores the
 * saved relations, composite slots and links in that order. write and read carry all of this state
 * through a stream.
 */
package com.tridium.sys.transfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.space.BComponentSpace;
import javax.baja.space.Mark;
import javax.baja.sync.Transaction;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelation;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Knob;
import javax.baja.sys.Property;
import javax.baja.sys.RelationKnob;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * DeleteOp implements an undo-able delete/undelete transaction.
 *
 */
public class DeleteOp
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

/**
 * Construct a DeleteOp for the given mark and context.
 */
public static DeleteOp make(Mark mark, Context cx)
{
  // Captures the mark's parents and property names right away; nothing is removed until doDelete
  // runs.
  return new DeleteOp(mark, cx);
}

/**
 * Construct a DeleteOp which has been previously written out to
 * the given input stream.  This constructor only makes a shell
 * which must be invoked explicitly with {@link #doDelete()}
 * or {@link #doUndelete()}.
 */
public static DeleteOp make(BComponentSpace space, Context cx, InputStream in)
  throws Exception
{
  // The stream only restores recorded state. Space and context come from the caller because read
  // never resolves any ord. Saved values are present only if the writer had already run save.
  DeleteOp op = new DeleteOp();
  op.space = space;
  op.context = cx;
  op.read(in);
  return op;
}

protected DeleteOp() {}

/**
 * Construct for mark.
 */
protected DeleteOp(Mark mark, Context context)
{
  // Each mark value must be a BComplex whose parent is a BComponent, or the casts fail. Only the
  // parent's handle ord and the property name are kept, so the op can be resolved again against
  // space after a stream round trip.
  this.space   = (BComponentSpace)TransferStrategy.toSpace(mark);
  this.context = context;
  size = mark.size();
  parentOrds = new BOrd[size];
  propNames  = new String[size];
  for (int i=0; i<size; ++i)
  {
    BComplex child   = (BComplex)mark.getValue(i);
    BComponent parent = (BComponent)child.getParent();
    String name      = child.getPropertyInParent().getName();
    parentOrds[i]    = parent.getHandleOrd();
    propNames[i]     = name;
  }
}

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

/**
 * Post a request to delete items from mark.
 */
public DeleteOp delete()
{
  // Routes this op through the space's fw call instead of acting directly, and casts what comes
  // back to DeleteOp.
  return (DeleteOp)space.fw(106, this, null, null, null);
}

/**
 * Post a request to undelete items from mark.
 */
public DeleteOp undelete()
{
  return (DeleteOp)space.fw(107, this, null, null, null);
}

/**
 * Process delete.
 */
public DeleteOp doDelete()
{
  // Order matters here. Props resolve through parents, and explode reads the values that save
  // captures. Both external passes consult the byHandle index that explode builds. The properties
  // are removed only after every crossing relation and link has been saved and detached.
  Process p = new Process();
  p.resolveParents();
  p.resolveProps();
  p.save();
  p.explode();
  p.saveAndRemoveExternalRelations();
  p.saveAndRemoveExternalLinks();
  p.remove();
  return this;
}

/**
 * Process undelete.
 */
public DeleteOp doUndelete()
{
  // Props are not resolved here because the deleted slots no longer exist. add puts the values
  // back first so the deleted components exist again. Composite slots are recreated before links
  // so that links saved along with a removed composite slot have that slot to attach to.
  Process p = new Process();
  p.resolveParents();
  p.add();
  p.restoreExternalRelations();
  p.restoreExternalComposites();
  p.restoreExternalLinks();
  return this;
}

////////////////////////////////////////////////////////////////
// Persistence
////////////////////////////////////////////////////////////////

private void read(InputStream in)
  throws Exception
{
  DataInputStream dis = new DataInputStream(in);

  // The layout mirrors write: MAGIC_1, version 1, the size and its ord/name pairs, optional
  // external links, optional external relations, an unused string, the composites, MAGIC_2, then
  // the optional saved values.
  if (dis.readInt() != MAGIC_1) throw new IOException("Invalid magic 1");
  int version = dis.readInt();
  if (version != 1) throw new IOException("Invalid version");

  size = dis.readInt();
  parentOrds = new BOrd[size];
  propNames  = new String[size];
  for (int i=0; i<size; ++i)
  {
    parentOrds[i] = BOrd.make(dis.readUTF());
    propNames[i]  = dis.readUTF();
  }

  if (dis.readBoolean())
  {
    int n = dis.readInt();
    extLinks = new ExternalLink[n];
    for (int i=0; i<n; ++i)
    {
      String s    = dis.readUTF();
      String[] x  = TextUtil.split(s, '\n');
      BOrd ord    = BOrd.make(x[0]);
      // The header holds the ord and the hex flags separated by a newline. With no second part the
      // flags default to 0; for example, hex 41 yields 65.
      int flags   = (x.length < 2) ? 0 : Integer.parseInt(x[1], 16);
      String link = dis.readUTF();
      extLinks[i] = new ExternalLink(ord, (BLink)(ValueDocDecoder.unmarshal(link)), flags);
    }
  }

  if (dis.readBoolean())
  {
    int n = dis.readInt();
    extRelations = new ExternalRelation[n];
    for (int i=0; i<n; ++i)
    {
      String s    = dis.readUTF();
      String[] x  = TextUtil.split(s, '\n');
      BOrd ord    = BOrd.make(x[0]);
      int flags   = (x.length < 2) ? 0 : Integer.parseInt(x[1], 16);
      String rlt  = dis.readUTF();
      extRelations[i] = new ExternalRelation(ord, (BRelation)(ValueDocDecoder.unmarshal(rlt)), flags);
    }
  }

  // Empty string that write puts before the composites; it is read and discarded to keep the
  // stream aligned.
  dis.readUTF();
  Array a = new Array(ExternalComposite.class);
  int n = dis.readInt();
  for (int i=0; i<n; ++i)
  {
    String s = dis.readUTF();
    // Only entries starting with c, the prefix that ExternalComposite.encode writes, are decoded.
    // Other entries are still consumed but dropped.
    if (s.startsWith("c")) a.add(new ExternalComposite().decode(s));
  }
  extComposites = (ExternalComposite[])a.trim();

  // The labelled block lets a false flag skip every saved-value field. values, flags and facets
  // then stay null, as for an op whose save has not run.
  if (dis.readInt() != MAGIC_2) throw new IOException("Invalid magic 2");
  exp:
  {
    if (!dis.readBoolean()) break exp;
    flags = new int[size];
    facets = new BFacets[size];
    values = new BValue[size];
    for (int i=0; i<size; ++i)
    {
      flags[i] = dis.readInt();
      facets[i] = BFacets.make(dis.readUTF());
      // Discards the empty string written for each item after its facets.
      dis.readUTF();
    }
    // MAGIC_3 is a char but is written with writeInt, so it widens to the same int here.
    if (dis.readInt() != MAGIC_3) throw new IOException("Invalid magic 3");
    // Values follow as a value document, decoded in item order so that values[i] lines up with
    // parentOrds[i] and propNames[i].
    ValueDocDecoder vde = new ValueDocDecoder(dis);
    for (int i=0; i<size; ++i)
    {
      vde.next();
      values[i] = vde.decode();
    }
  }
}

public void write(OutputStream out)
  throws Exception
{
  DataOutputStream dos = new DataOutputStream(out);

  dos.writeInt(MAGIC_1);
  // Version 1 is the only version read accepts.
  dos.writeInt(1);
  dos.writeInt(size);
  for (int i=0; i<size; ++i)
  {
    dos.writeUTF(parentOrds[i].toString());
    dos.writeUTF(propNames[i]);
  }

  // A null array is written as a false flag; an empty, non-null array writes true followed by a
  // zero count.
  if (extLinks == null) dos.writeBoolean(false);
  else
  {
    dos.writeBoolean(true);
    dos.writeInt(extLinks.length);
    for (int i=0; i<extLinks.length; ++i)
    {
      // The ord and the flags share one UTF string, separated by a newline with the flags in hex;
      // read splits them the same way.
      String s = extLinks[i].target.toString() + "\n" + Integer.toHexString(extLinks[i].flags);
      dos.writeUTF(s);
      dos.writeUTF(ValueDocEncoder.marshal(extLinks[i].link));
    }
  }

  if (extRelations == null) dos.writeBoolean(false);
  else
  {
    dos.writeBoolean(true);
    dos.writeInt(extRelations.length);
    for (int i=0; i<extRelations.length; ++i)
    {
      String s = extRelations[i].source.toString() + "\n" + Integer.toHexString(extRelations[i].flags);
      dos.writeUTF(s);
      dos.writeUTF(ValueDocEncoder.marshal(extRelations[i].relation));
    }
  }

  dos.writeUTF("");
  if (extComposites == null) dos.writeInt(0);
  else
  {
    dos.writeInt(extComposites.length);
    for (int i=0; i<extComposites.length; ++i)
    {
      dos.writeUTF(extComposites[i].encode());
    }
  }

  dos.writeInt(MAGIC_2);
  // values is null until save runs, so an op that has not deleted yet writes no saved state.
  if (values == null) { dos.writeBoolean(false); dos.flush(); }
  else
  {
    dos.writeBoolean(true);
    for (int i=0; i<size; ++i)
    {
      dos.writeInt(flags[i]);
      dos.writeUTF(facets[i].encodeToString());
      dos.writeUTF("");
    }
    dos.writeInt(MAGIC_3);
    // Flushes the header bytes before the value encoder starts writing to the same stream.
    dos.flush();
    ValueDocEncoder vde = new ValueDocEncoder(dos);
    // Transient slots are encoded too, so each deleted value keeps its full state; comments are
    // left out.
    vde.setEncodeTransients(true);
    vde.setEncodeComments(false);
    for (int i=0; i<size; ++i) vde.encode(values[i]);
    vde.flush();
  }
}

////////////////////////////////////////////////////////////////
// Debugging
////////////////////////////////////////////////////////////////

/**
 * Dump contents to stdout.
 */
public void dump()
{
  PrintWriter out = new PrintWriter(System.out);
  dump(out);
  out.flush();
}

/**
 * Dump contents to given PrintWriter.
 */
public void dump(PrintWriter out)
{
  out.println("DeleteOp");
  out.println("  size=" + size);
  out.println("  items=");
  for (int i=0; i<size; ++i)
  {
    out.println("    [" + i + "] " + parentOrds[i] + "/" + propNames[i]);
  }
  if (values != null)
  {
    out.println("  values=");
    for (int i=0; i<size; ++i)
    {
      out.println("    [" + i + "] " + values[i].toDebugString());
      // Each saved value is treated as a component here, and only its dynamic child components and
      // its links are listed.
      BComponent[] kids = ((BComponent)values[i]).getChildComponents();
      for (int j=0; j<kids.length; ++j)
      {
        if (kids[j].getPropertyInParent().isDynamic())
          out.println("          " + kids[j].getName() + " " + kids[j].toDebugString());
      }
      BLink[] links = values[i].asComponent().getLinks();
      for (int j=0; j<links.length; ++j)
        out.println("          " + links[j].getName() + " " + links[j]);
    }
  }
  if (extLinks != null)
  {
    out.println("  extLinks=");
    for (int i=0; i<extLinks.length; ++i)
      out.println("    [" + i + "] " + extLinks[i]);
  }
  if (extComposites != null)
  {
    out.println("  extComposites=");
    for (int i=0; i<extComposites.length; ++i)
      out.println("    [" + i + "] " + extComposites[i]);
  }
}

////////////////////////////////////////////////////////////////
// Process
////////////////////////////////////////////////////////////////

public class Process
{
  /**
   * Indexed like parentOrds, so parents[i] and props[i] resolve item i. Process is an inner class,
   * so it reads and fills the enclosing op's fields.
   */
  protected BComponent[] parents;  // resolved parents
  protected Property[] props;      // resolved props
  /**
   * Filled by explode with every component in the deleted subtrees, keyed by handle. Presence here
   * marks a component as inside the delete set.
   */
  protected Map<Object, BComponent> byHandle;

  public void resolveParents()
  {
    // Each ord is resolved against space and must yield a BComponent, or the cast fails.
    parents = new BComponent[size];
    for (int i=0; i<size; ++i)
      parents[i] = (BComponent)parentOrds[i].get(space);
  }

  public void resolveProps()
  {
    props = new Property[size];
    for (int i=0; i<size; ++i)
    {
      props[i] = parents[i].getProperty(propNames[i]);
      // A missing property aborts the whole delete before anything is saved or removed.
      if (props[i] == null) throw new IllegalStateException("Missing prop to delete: " + parentOrds[i] + "::" + propNames[i]);
    }
  }

  public void save()
  {
    values = new BValue[size];
    flags  = new int[size];
    facets = new BFacets[size];
    for (int i=0; i<size; ++i)
    {
      BComponent parent = parents[i];
      Property prop     = props[i];
      values[i] = parent.get(prop);
      // The default flags and facets are kept so that add can recreate the slot with the same
      // flags and facets.
      flags[i]  = prop.getDefaultFlags();
      facets[i] = prop.getFacets();
    }
  }

  public void explode()
  {
    // Only values that are components are walked; other values add nothing to the index.
    byHandle = new HashMap<>();
    for (int i=0; i<size; ++i)
    {
      if (values[i] instanceof BComponent)
        explode((BComponent)values[i]);
    }
  }

  private void explode(BComponent comp)
  {
    // Recurses through every property that holds a component, so nested components are indexed at
    // any depth. A repeated handle overwrites the earlier entry.
    byHandle.put(comp.getHandle(), comp);
    SlotCursor<Property> c = comp.getProperties();
    while (c.nextComponent()) explode((BComponent)c.get());
  }

  /**
   * Save all knobs and links where we have an ord to bind to
   * on undo, but where the other end lies outside of
   * the exploded tree.
   */
  public void saveAndRemoveExternalLinks()
  {
    // One pass collects both the links and the composite slots removed along the way. Each array
    // is then trimmed into the op's fields for persistence and undo.
    Array ladd = new Array(ExternalLink.class);
    Array cadd = new Array(ExternalComposite.class);
    for (BComponent comp : byHandle.values()) {
      saveAndRemoveExternalLinks(comp, null, ladd, cadd);
    }
    extLinks = (ExternalLink[])ladd.trim();
    extComposites = (ExternalComposite[])cadd.trim();
  }

  /**
   * Save all relations where we have an ord to bind to
   * on undo, but the related component falls outside
   * of the exploded tree.
   */
  public void saveAndRemoveExternalRelations()
  {
    Array add = new Array(ExternalRelation.class);
    for (BComponent comp : byHandle.values()) {
      saveAndRemoveExternalRelations(comp, add);
    }
    extRelations = (ExternalRelation[])add.trim();
  }

  private void saveAndRemoveExternalLinks(
    BComponent comp, Slot onSlot, Array<ExternalLink> ladd, Array<ExternalComposite> cadd)
  {
    // With onSlot null, every knob and link of comp is processed. Otherwise only those on that
    // slot are processed, which is how removeCompositeSlot calls it.
    Knob[] knobs = (onSlot == null) ? comp.getKnobs() : comp.getKnobs(onSlot);

    // knobs (which means our target is where we need to save)
    knobs: for (int i=0; i<knobs.length; ++i)
    {
      Knob knob           = knobs[i];
      BComponent knobSrc  = knob.getTargetComponent();  // opposite from normal link source
      Slot knobSrcSlot    = knob.getTargetSlot();
      BLink link          = knob.getLink();
      if (link == null)
      {
        System.out.println("WARNING: Cannot save knob for undo: " + knob);
        continue knobs;
      }
      // The link property lives on the knob's other end, which is why the saved ord and the
      // removal both use knobSrc.
      Property knobProp = link.getPropertyInParent();

      // if this is the root prop (onSlot == null) and the knob is local,
      // then we don't need to save it as external because it must have
      // also been exploded
      if (onSlot == null && byHandle.get(knobSrc.getHandle()) != null)
        continue knobs;

      // the composite flag marks a dynamic composite slot
      boolean isComposite = knobSrcSlot.isDynamic() &&
                            (knobProp.getDefaultFlags()    & Flags.COMPOSITE) != 0 &&
                            (knobSrcSlot.getDefaultFlags() & Flags.COMPOSITE) != 0;

      // The link is copied before removal, so undo adds back a separate link to the same component
      // with its original flags.
      ladd.add(new ExternalLink(knobSrc.getHandleOrd(), (BLink)link.newCopy(), knobProp.getDefaultFlags()));
      knobSrc.remove(knobProp, context);

      // if source was a dynamic composite, then unpersist and persist everything
      // associated with it
      if (isComposite) removeCompositeSlot(knobSrc, (Property)knobSrcSlot, ladd, cadd);
    }

    // Next come links whose target is comp itself, that is, links coming into a deleted component.
    BLink[] links = (onSlot == null) ? comp.getLinks() : comp.getLinks(onSlot);
    for (int i=0; i<links.length; ++i) {
      BLink link = links[i];
      BComponent source = null;
      try {
        // A source that throws or resolves to null only prints a warning, and that link is left in
        // place.
        source = link.getSourceComponent();
      } catch (Exception e) {}
      if (source == null) {
        System.out.println("WARNING: Cannot save link for undo: " + link);
        continue;
      }
      BComponent target = link.getTargetComponent();
      Slot linkSrcSlot = link.getSourceSlot();
      Property linkProp = link.getPropertyInParent();
      boolean isComposite = linkSrcSlot.isDynamic() &&
                            (linkSrcSlot.getDefaultFlags()  & Flags.COMPOSITE) != 0 &&
                            (linkProp.getDefaultFlags()     & Flags.COMPOSITE) != 0;

      // if the source handle is exploded in the same spot, then we don't
      // need to separate it out as external because we already save it
      // as we re-insert exploded items on undelete; however, we must do
      // so when it is a dynamic composite because this requires kids to
      // also be removed.
      if (isComposite || onSlot != null) {
        // Saved under the target's ord, so restoreExternalLinks adds it back to the same
        // component.
        ladd.add(new ExternalLink(target.getHandleOrd(), (BLink)link.newCopy(), linkProp.getDefaultFlags()));
        target.remove(linkProp, context);
      }

      // if source was a dynamic composite, then unpersist and persist everything
      // associated with it
      if (isComposite) removeCompositeSlot(source, (Property)linkSrcSlot, ladd, cadd);
    }
  }

  public void removeCompositeSlot(BComponent source, Property prop,
    Array<ExternalLink> ladd, Array<ExternalComposite> cadd)
  {
    // Only the slot's description and type are recorded, not its value; undelete creates a new
    // instance of that type.
    ExternalComposite x = new ExternalComposite();
    x.composite = source.getHandleOrd();
    x.name = prop.getName();
    x.flags = prop.getDefaultFlags();
    x.facets = prop.getFacets();
    x.type = prop.getType();
    cadd.add(x);
    // Links on the slot are saved and removed first, recursing with onSlot set while the slot
    // still exists. The slot itself is removed last.
    saveAndRemoveExternalLinks(source, prop, ladd, cadd);
    source.remove(prop, context);
  }

  /**
   * Save all relation knobs where we have an ord to bind to
   * on undo, but where the related component lies outside of
   * the exploded tree.
   */
  private void saveAndRemoveExternalRelations(BComponent comp, Array<ExternalRelation> add)
  {
    // Each relation knob leads to a related component that holds the relation property.
    RelationKnob[] knobs = comp.getRelationKnobs();

    // knobs (which means our target is where we need to save)
    knobs: for (int i=0; i<knobs.length; ++i)
    {
      RelationKnob knob   = knobs[i];
      BComponent related  = knob.getRelationComponent();
      BRelation relation  = knob.getRelation();
      if (relation == null)
      {
        System.out.println("WARNING: Cannot save relationKnob for undo: " + knob);
        continue knobs;
      }
      Property prop = relation.getPropertyInParent();

      // if the related handle is exploded in the same spot, then we don't
      // need to separate it out as external because we already save it
      if (byHandle.get(related.getHandle()) == null)
      {
        // Saved under the related component's ord, which is where the copy is removed from now and
        // restored to later.
        add.add(new ExternalRelation(related.getHandleOrd(), (BRelation)relation.newCopy(), prop.getDefaultFlags()));
        related.remove(prop, context);
      }
    }
  }

  public void remove()
  {
    // Removal uses the caller's context with the niagaraRemoveLinks=false facet added. Crossing
    // links and relations were already detached, and the links left inside the subtree go with the
    // saved values.
    Context cx = new BasicContext(context, noRemoveLinks);

    for (int i=0; i<size; ++i)
      parents[i].remove(props[i], cx);
  }

  public void add()
  {
    try
    {
      // All values go back in one transaction committed once; any failure is rethrown as a
      // BajaRuntimeException.
      Transaction txn = space.newTransaction(context);
      for (int i=0; i<size; ++i)
        parents[i].add(propNames[i], values[i], flags[i], facets[i], txn);
      txn.commit(context);
    }
    catch(Exception e) { throw new BajaRuntimeException(e); }
  }

  public void restoreExternalComposites()
  {
    // Each entry is restored in its own try, so one failure prints a stack trace and the rest
    // still go ahead. The restored slot holds a new instance created from the saved type.
    for (int i=0; i<extComposites.length; ++i) {
      try {
        ExternalComposite x = extComposites[i];
        BComponent parent = (BComponent)x.composite.get(space);
        BValue v = (BValue)x.type.getInstance();
        parent.add(x.name, v, x.flags, x.facets);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void restoreExternalLinks()
  {
    for (int i=0; i<extLinks.length; ++i)
    {
      BOrd ord = extLinks[i].target;
      BLink link = extLinks[i].link;
      int flags = extLinks[i].flags;
      try
      {
        BComponent target = (BComponent)ord.get(space);
        // The saved link is added with no name and with its saved flags to the component the ord
        // resolves to.
        target.add(null, link, flags);
      }
      catch(Exception e) { e.printStackTrace(); }
    }
  }

  /**
   * Restore all relations back to their external components.
   */
  public void restoreExternalRelations()
  {
    for (int i=0; i<extRelations.length; ++i)
    {
      BOrd ord = extRelations[i].source;
      BRelation relation = extRelations[i].relation;
      int flags = extRelations[i].flags;
      try
      {
        BComponent target = (BComponent)ord.get(space);
        // Added back, with no name and with its saved flags, to the related component it was
        // removed from.
        target.add(null, relation, flags);
      }
      catch(Exception e) { e.printStackTrace(); }
    }
  }

}

////////////////////////////////////////////////////////////////
// External
////////////////////////////////////////////////////////////////

static class ExternalRelation
{
  /**
   * Pairs the ord of the component that held the relation with a copy of the relation and its
   * property's flags.
   */
  ExternalRelation(BOrd source, BRelation relation, int flags)
  {
    this.source   = source;
    this.relation = relation;
    this.flags    = flags;
  }
  public String toString()
  {
    return source + " " + relation;
  }
  BOrd source;
  BRelation relation;
  int flags;
}

static class ExternalComposite
{
  public String toString()
  {
    return composite + " " + name + " " + Integer.toHexString(flags) + " " + facets + " " + type;
  }

  /**
   * Newline-separated fields behind a leading c marker: composite ord, name, hex flags, facets and
   * type. decode reads them back by position.
   */
  String encode()
    throws IOException
  {
    return "c\n" + composite.encodeToString() +
           "\n" + name +
           "\n" + Integer.toHexString(flags) +
           "\n" + facets.encodeToString() +
           "\n" + type.toString();
  }

  ExternalComposite decode(String s)
    throws IOException
  {
    String[] x = TextUtil.split(s, '\n');
    composite = BOrd.make(x[1]);
    name = x[2];
    // Flags are parsed as hex, matching encode.
    flags = Integer.parseInt(x[3], 16);
    facets = BFacets.make(x[4]);
    type = Sys.getType(x[5]);
    return this;
  }

  BOrd composite;
  String name;
  int flags;
  BFacets facets;
  Type type;
}

static class ExternalLink
{
  /**
   * Holds the ord of the component that held the link, the link copy and its property's flags.
   */
  ExternalLink(BOrd target, BLink link, int flags)
  {
    this.target = target;
    this.link   = link;
    this.flags  = flags;
  }
  public String toString()
  {
    return target + " " + link;
  }
  BOrd target;
  BLink link;
  int flags;
}

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

static final int MAGIC_1 = 0x1de1;
static final int MAGIC_2 = 0x2de1;
static final char MAGIC_3 = 0x2de2;

/**
 * Added to the context used when the deleted properties are removed.
 */
static final BFacets noRemoveLinks = BFacets.make("niagaraRemoveLinks", BBoolean.FALSE);

// global state
protected BComponentSpace space;
protected Context context;

// original
protected int size;
/**
 * parentOrds and propNames are parallel arrays of length size.
 */
protected BOrd[] parentOrds;
protected String[] propNames;

// saved values
protected BValue[] values;
/**
 * Together with values above, parallel to parentOrds. All three stay null until save runs or read
 * finds saved state.
 */
protected int[] flags;
protected BFacets[] facets;
/**
 * Filled by doDelete's external passes or by read, and walked by doUndelete.
 */
protected ExternalLink[] extLinks;
protected ExternalComposite[] extComposites;
protected ExternalRelation[] extRelations;

} // DeleteOp
