package javax.baja.sync;

import com.tridium.sys.schema.ComponentSlotMap;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

/**
 * Synchronization operation that loads the properties of a component
 * into its copy in another space.  Loads are committed before any
 * other op of a buffer.
 */
public class LoadOp extends SyncOp
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor for decoding.
   */
  public LoadOp()
  {
  }

////////////////////////////////////////////////////////////////
// SyncOp
////////////////////////////////////////////////////////////////

  /**
   * Return LOAD.
   */
  public int getId()
  {
    return LOAD;
  }

  void commit(SyncBuffer buffer, BComponentSpace space, Context cx) throws Exception
  {
    // loaded is null when decode found no child element. Even then the component is marked as
    // having its broker properties loaded after this block.
    if (loaded != null)
    {
      Property[] props = loaded.getPropertiesArray();
      for (int i = 0; i < props.length; i++)
      {
        Property p = props[i];
        BValue v = loaded.get(p);
        // Properties are matched by name. One missing on this side is added with the loaded flags
        // and facets, so the component gains the slots it lacked.
        Property local = component.getProperty(p.getName());
        if (local == null)
          component.add(p.getName(), v.newCopy(true), loaded.getFlags(p), p.getFacets(), cx);
        // child components already present keep their identity; they load on their own
        else if (!v.isComponent())
          component.set(local, v.newCopy(true), cx);
      }
    }
    ((ComponentSlotMap)component.fw(1)).setBrokerPropsLoaded(true);
  }

  void encode(SyncEncoder encoder) throws Exception
  {
    // The decoded component is written when there is one, else the component itself. The
    // permission check is on whichever is written, and it runs before any output.
    BComponent c = (loaded != null) ? loaded : component;
    if (!encoder.getPermissionsFor(c).hasOperatorRead())
      throw new SyncOp.SyncOpSecurityException("Missing op read permission on component");

    super.encode(encoder);
    encoder.endAttr().newLine()
           .key("b");
    encoder.encode(c);
    encoder.end(String.valueOf((char)getId())).newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace space, SyncDecoder decoder) throws Exception
  {
    super.decode(buffer, space, decoder);
    // the loaded component is the only child element (1 = element start)
    if (decoder.next() == 1)
      loaded = (BComponent)decoder.decode();
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public String toString()
  {
    return "Load: " + componentToString();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  BComponent loaded;
}
