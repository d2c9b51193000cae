/*
 * Carries the addition of one dynamic slot (name, value, flags, facets) from one component space
 * to another. The sender builds it with the five-argument constructor and calls encode. The
 * receiver creates it with the empty constructor, calls decode to refill the fields from the
 * stream, and then calls commit to add the value to its copy of the component. Flags and facets
 * are written only when set, and decode restores their defaults when they are absent.
 */
package javax.baja.sync;

import com.tridium.nre.util.IElement;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;

/**
 * Synchronization operation adding a dynamic property to a component.
 */
public class AddOp extends SyncOp
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Add the value under the given name, flags and facets.
   */
  public AddOp(BComponent component, String name, BValue value, int flags, BFacets facets)
  {
    super(component);
    this.name = name;
    this.value = value;
    this.flags = flags;
    this.facets = facets;
  }

  /**
   * Constructor for decoding.
   */
  public AddOp()
  {
  }

////////////////////////////////////////////////////////////////
// SyncOp
////////////////////////////////////////////////////////////////

  /**
   * Return ADD.
   */
  public int getId()
  {
    return ADD;
  }

  void commit(SyncBuffer buffer, BComponentSpace space, Context cx) throws Exception
  {
    component.add(name, value, flags, facets, cx);
  }

  void encode(SyncEncoder encoder) throws Exception
  {
    // The permission check runs before anything is written, so a refused op leaves no partial
    // element in the stream.
    if (value.isComponent() && !encoder.getPermissionsFor(value.asComponent()).hasOperatorRead())
      throw new SyncOp.SyncOpSecurityException("Missing op read permission on component");

    super.encode(encoder);
    encoder.attr("n", name);
    // Zero flags and null facets (or facets that are null by isNull) are left out to keep the
    // element short. Decode maps the missing attributes back to 0 and BFacets.NULL.
    if (flags != 0) encoder.attr("f", Flags.encodeToString(flags));
    if (facets != null && !facets.isNull()) encoder.attrSafe("x", facets.encodeToString());
    encoder.endAttr().newLine()
           .key("b");
    encoder.encode(value);
    encoder.end(String.valueOf((char)getId())).newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace space, SyncDecoder decoder) throws Exception
  {
    super.decode(buffer, space, decoder);
    IElement elem = decoder.elem();
    name = elem.get("n");
    String f = elem.get("f", null);
    flags = (f == null) ? 0 : Flags.decodeFromString(f);
    String x = elem.get("x", null);
    facets = (x == null) ? BFacets.NULL : BFacets.make(x);
    // the value follows as the first child element
    decoder.next();
    value = decoder.decode();
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public String toString()
  {
    return "Add: " + componentToString() + "." + name + " -> " + value;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  String name;
  BValue value;
  int flags;
  BFacets facets;
}
