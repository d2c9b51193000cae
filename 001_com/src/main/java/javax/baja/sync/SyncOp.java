/*
 * Base for every edit op kept in a SyncBuffer. During decode, make turns the one-character element
 * name into a blank op, and decode resolves the "h" handle attribute to a component through the
 * buffer or the space. Encode writes the op's id character as the tag name with the current
 * handle. Ops chain into the buffer's lists through prev and next, and committed records that the
 * buffer has already tried an op. Subclasses supply getId, commit and toString.
 */
package javax.baja.sync;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

/**
 * SyncOp is the base class for all synchronize operations.
 *
 */
public abstract class SyncOp
{
/////////////////////////////////////////////////////////////////
// Statics
/////////////////////////////////////////////////////////////////

  /**
   * Make sync operation from op-code.
   */
  public static SyncOp make(int opcode)
  {
    // The opcode is the first character of the element name, so an element named "s..." yields an
    // empty SetOp whose fields decode then fills in.
    switch (opcode)
    {
      case LOAD:                  return new LoadOp();

      case SET:                   return new SetOp();
      case ADD:                   return new AddOp();
      case REMOVE:                return new RemoveOp();
      case RENAME:                return new RenameOp();
      case REORDER:               return new ReorderOp();
      case SET_FLAGS:             return new SetFlagsOp();
      case SET_FACETS:            return new SetFacetsOp();
      case ADD_KNOB:              return new AddKnobOp();
      case REMOVE_KNOB:           return new RemoveKnobOp();
      case ADD_RELATION_KNOB:     return new AddRelationKnobOp();
      case REMOVE_RELATION_KNOB:  return new RemoveRelationKnobOp();
      case FIRE_TOPIC:            return new FireTopicOp();
      case SET_CATEGORY_MASK:     return new SetCategoryMaskOp();
    }
    // SyncBuffer.decode does not catch this, so one unknown character aborts decoding of the whole
    // buffer.
    throw new IllegalArgumentException(String.valueOf(opcode));
  }

  /**
   * Each code is a char value, so encode can cast getId back to char for the tag and make can
   * match that same char on decode. Codes must stay distinct.
   */
  public static final int LOAD                   = 'l';

  public static final int SET                    = 's';
  public static final int ADD                    = 'a';
  public static final int REMOVE                 = 'v';
  public static final int RENAME                 = 'r';
  public static final int REORDER                = 'o';
  public static final int SET_FLAGS              = 'f';
  public static final int SET_FACETS             = 'x';
  public static final int ADD_KNOB               = 'k';
  public static final int REMOVE_KNOB            = 'j';
  public static final int ADD_RELATION_KNOB      = 'm';
  public static final int REMOVE_RELATION_KNOB   = 'n';
  public static final int FIRE_TOPIC             = 't';
  public static final int SET_CATEGORY_MASK      = 'c';

/////////////////////////////////////////////////////////////////
// Constructor
/////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  protected SyncOp(BComponent component)
  {
    this.component = component;
    // With a null component, handle stays null until encode or decode sets it.
    if (this.component != null)
      handle = String.valueOf(this.component.getHandle());
  }

  /**
   * Used by make, so component and handle come only from decode.
   */
  protected SyncOp()
  {
  }

/////////////////////////////////////////////////////////////////
// Access
/////////////////////////////////////////////////////////////////

  /**
   * Get the opcode id.
   */
  public abstract int getId();

  /**
   * Get the component.
   */
  public BComponent getComponent() { return component; }

/////////////////////////////////////////////////////////////////
// Encoding
/////////////////////////////////////////////////////////////////

  /**
   * Commit the SyncOp to the local space.
   */
  abstract void commit(SyncBuffer sb, BComponentSpace space, Context cx)
    throws Exception;

  /**
   * Encode this SyncOp using the supplied encoder.
   */
  void encode(SyncEncoder encoder)
    throws Exception
  {
    // The handle is recomputed on each encode, and "?" is written when there is no component.
    handle = "?";
    
    if (component != null)
      handle = String.valueOf(component.getHandle());

    encoder.start(String.valueOf((char)getId())).attr("h", handle);
    encoder.encodingSyncOp(this);
  }

  /**
   * Decode this SyncOp using the supplied decoder.
   */
  void decode(SyncBuffer sb, BComponentSpace space, SyncDecoder decoder)
    throws Exception
  {
    handle = decoder.elem().get("h");
    // The buffer's findByHandle is preferred so an override in a SyncBuffer subclass applies. If
    // nothing is found, component stays null and SyncBuffer.commitOp retries the lookup or skips
    // the op.
    if (sb != null)
      component = sb.findByHandle(handle, false);
    else
      component = space.findByHandle(handle, false);
  }
  
  //
  // Security exception that causes an op to be skipped during encoding.
  static class SyncOpSecurityException
    extends SecurityException
  {
    private static final long serialVersionUID = -2304824362190786993L;
    /**
     * SyncBuffer.encode catches this and leaves that op out of the output while still encoding the
     * rest.
     */
    SyncOpSecurityException() { super(); }
    
    SyncOpSecurityException(String msg) { super(msg); }
  }

/////////////////////////////////////////////////////////////////
// Object
/////////////////////////////////////////////////////////////////

  /**
   * Generates a string representation of this class.
   */
  public abstract String toString();

  /**
   * Get a string representation for the component's path.
   */
  String componentToString()
  {
    return component != null ? component.toPathString() : "null";
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  SyncBuffer buffer;
  BComponent component;
  /**
   * Managed by SyncBuffer's OpLinkedList. SyncBuffer.add rejects an op whose prev or next is
   * already set.
   */
  SyncOp prev, next;    // used for linked list
  String handle;
  /**
   * Set by SyncBuffer.commitOp before the op is applied, so an op that failed or had no component
   * is not retried by a later commit.
   */
  boolean committed;
}
