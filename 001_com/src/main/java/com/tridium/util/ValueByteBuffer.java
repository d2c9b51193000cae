package com.tridium.util;

import com.tridium.sys.schema.ComponentSlotMap;

import java.io.IOException;

import javax.baja.category.BCategoryMask;
import javax.baja.io.BIContextEncodable;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.util.BTypeSpec;
import javax.baja.virtual.BVirtualComponentSpace;

/**
 * Byte buffer that can encode and decode any baja object.
 */
public class ValueByteBuffer extends ByteBuffer
{
  ///////////////////////////////////////////////////////////////
  // Creation
  ///////////////////////////////////////////////////////////////

  public static ValueByteBuffer make(byte[] bytes, int length)
  {
    return new ValueByteBuffer(bytes, length);
  }

  public static ValueByteBuffer make(byte[] bytes)
  {
    return new ValueByteBuffer(bytes);
  }

  public static ValueByteBuffer make(int capacity)
  {
    return new ValueByteBuffer(capacity);
  }

  public static ValueByteBuffer make()
  {
    return new ValueByteBuffer();
  }

////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////

  /**
   * Marshal object to serialized bytes.
   */
  public static byte[] marshal(BObject value)
    throws IOException
  {
    ValueByteBuffer buf = new ValueByteBuffer();
    buf.encode(value);
    return buf.toByteArray();
  }

  /**
   * Unmarshal object from serialized bytes.
   */
  public static BObject unmarshal(byte[] buf)
    throws Exception
  {
    return new ValueByteBuffer(buf).decode();
  }

  ///////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////

  protected ValueByteBuffer(byte[] bytes, int length) { super(bytes, length); }

  protected ValueByteBuffer(byte[] bytes) { super(bytes); }

  protected ValueByteBuffer(int capacity) { super(capacity); }

  /**
   * Default capacity is 64 bytes.
   */
  protected ValueByteBuffer() { this(64); }
  
  public boolean isEncodeTransients() { return encodeTransients; }  
  
  /**
   * Returns the previous setting so callers can restore it after a temporary change.
   */
  public boolean setEncodeTransients(boolean val)
  { 
    boolean old = encodeTransients;
    encodeTransients = val; 
    return old;
  }  
  
  public void setEncodeContext(Context cx)
  {
    encodeContext = cx;
  }  
  
  ///////////////////////////////////////////////////////////////
  // Encode
  ///////////////////////////////////////////////////////////////

  /**
   * Encode object with unlimited depth.
   */
  public void encode(BObject value)
    throws IOException
  {
    encode(null, value, Integer.MAX_VALUE);
  }

  /**
   * Encode object.  Name is optional.  If the object is a
   * component, then its handle and category mask are encoded
   * as well.  Nested components are encoded down to depth.
   */
  public void encode(String name, BObject value, int depth)
    throws IOException
  {
    // Stream layout begins with the version byte; decode rejects any other value, so changing the
    // layout requires changing VERSION.
    writeByte(VERSION);

    // encode top-level slot
    writeBoolean(true);
    writeByte(PROPERTY_SLOT);
    wname(name);
    // Top-level flags are -1, which decode treats as "no flags to restore" because only flags >= 0
    // are applied.
    int flags = -1;
    wflags(flags);
    wfacets(null);
    wtype(value);
    if (value.isComponent())
    {
      BComponent comp = (BComponent)value;
      // Handle, category mask and broker flag are written only for components, matching parseSlot,
      // which reads them only when the decoded type is a component.
      whandle(comp.getHandle());
      wcategories(comp.getCategoryMask());
      // mark broker props as loaded
      writeBoolean(false);
    }

    // encode value
    encodeValue(value, depth);
  }

  /**
   * Decode to a BObject or throw an exception.
   */
  public BObject decode()
    throws Exception
  {
    // version check
    byte v = readByte();
    if (v != VERSION)
      throw new IllegalStateException("Version mismatch " + v + " != " + VERSION);

    // top-level slot
    BObject value = parseSlot(null);  // top-level is null container
    if (value == null) throw new IllegalStateException("Error parsing value");
    return value;
  }

//////////////////////////////////////////////////////////////////////////
// Encode
//////////////////////////////////////////////////////////////////////////

  protected void encodeValueSpecial(BObject v) throws IOException
  {
  }
  protected void decodeValueSpecial(BObject decodedValue) throws Exception
  {
  }

  /**
   * Encode a slot's kind, name and flags.  If the slot
   * is a property, then also encode its facets, type
   * and value.
   */
  private void encodeSlot(BObject v, Slot slot, boolean skipName, int depth)
    throws IOException
  {
    // if no slot, then empty slot
    if (slot == null)
    {
      writeBoolean(false);
      return;
    }
    
    // Flags come from the container; -1 when v is neither a complex nor a property container,
    // which never equals a slot's default flags, so such a slot is never dropped as a default.
    int flags = getSlotFlags(v, slot);

    boolean isProp = slot.isProperty();
    Property prop  = isProp ? (Property)slot : null;
    BValue value   = isProp ? getPropertyValue(v, prop) : null;
    
    boolean subclassLock = false;
    
    if (!this.encodeTransients && (flags & Flags.TRANSIENT) != 0)
    {
      // frozen component values are still encoded in full
      if (value != null && slot.isFrozen() && value.isComponent())
        subclassLock = false;
      else
      {
        // a frozen transient property whose flags differ from the
        // defaults is encoded without its value; anything else is skipped
        if (!isProp || !slot.isFrozen() || flags == slot.getDefaultFlags())
        {
          // encode an empty slot
          writeBoolean(false);
          return;
        }
        // Marks a frozen transient property whose flags differ from the defaults: it is written as
        // present with its name, flags, facets and type, but its value is forced to be skipped
        // below.
        subclassLock = true;
      }
    }

    // encode equivalent to property default value        
    boolean defaultProp;
    
    // Actions, topics and locked transient properties carry no value, so they count as "default"
    // for the value-skip decision and for the empty-slot check when flags also match.
    if (!isProp || subclassLock)
        defaultProp = true;
    else
        defaultProp = slot.isFrozen() && !(value.isComponent()) && prop.isEquivalentToDefaultValue(value);
    

    // if flags match default flags, then we can skip default values
    if ((flags == slot.getDefaultFlags()) && defaultProp)
    {
      // encode an empty slot
      writeBoolean(false);
      return;
    }

    // encode the slot
    writeBoolean(true);
    boolean jump=false;
    if (slot.isProperty())
    {
      writeByte(PROPERTY_SLOT);
    }
    else if (slot.isAction())
    {
      writeByte(ACTION_SLOT);
      jump=true;
    }
    else if (slot.isTopic())
    {
      writeByte(TOPIC_SLOT);
      jump=true;
    }
    else
    {
      throw new IllegalStateException("Slot is not a property, action, or topic");
    }
    wname(slot.getName());
    wflags(flags);
    
    // actions and topics only have name and flags
    if (jump)
      return;
    wfacets(slot.getFacets());
    wtype(value);
    if (value instanceof BComponent)
    {
      BComponent comp = (BComponent)value;
      whandle(comp.getHandle());
      wcategories(comp.getCategoryMask());

      // flag broker props as not loaded at the depth limit, or for a
      // virtual component whose broker props are not loaded yet
      writeBoolean(depth == 0 || ((comp.getComponentSpace() instanceof BVirtualComponentSpace) && !((ComponentSlotMap)(comp.fw(1))).isBrokerPropsLoaded()));
    }
    
    // Reader relies on this boolean: a false here makes parseSlot return null for simple and
    // status values, so the slot's value is not applied to the container.
    if (prop == null || defaultProp)  // skip value
      writeBoolean(false);
    else
      encodeValue(value, depth - 1);  // recursively encode value
  }

  /**
   * Encode value or complex value. If complex, then recursively encode
   * each slot followed by false boolean to denote end of slots loop.
   */
  private void encodeValue(BObject v, int depth)
    throws IOException
  {
    // Subclass hook runs before any value bytes so that decodeValueSpecial, called right after
    // instantiation, reads in the same order; both must stay symmetric.
    encodeValueSpecial(v);
    // if a typical property, always write the value
    if (v.isSimple())
    {
      writeBoolean(true);
      wvalue((BSimple)v);
      return;
    }
      
    // if status value, write value and status
    if (v.getType().is(BStatusValue.TYPE))
      if (encodeStatusValue(v))
        return;
    
    // if component, check depth
    if (v.isComponent() && depth < 0)
    {
      // write a false boolean to denote no slots completed
      writeBoolean(false);
      // Depth limit is only enforced for components; depth starts at Integer.MAX_VALUE from
      // encode(BObject) and decreases by one per nesting level, so structs are always written in
      // full.
      return;
    }
    
    // if not complex, then write false boolean to denote
    // this slot value has no slots
    if (!(v.isComplex() || v instanceof BIPropertyContainer))
    {
      // write a false boolean to denote no slots completed
      writeBoolean(false);
      return;
    }
    
    // walk through ALL the slots
    SlotCursor cursor;
    if (v.isComplex())
      cursor = ((BComplex)v).getSlots();
    else
      cursor = ((BIPropertyContainer)v).getSlots();
    while (cursor.next())
    {
      // encode each slot
      writeBoolean(true);
      // Each slot is preceded by a true boolean consumed by parseSlots, and encodeSlot then writes
      // its own present/empty boolean, so every slot costs two leading booleans on the wire.
      encodeSlot(v, cursor.slot(), false, depth);
    }

    // write a false boolean to denote end of loop
    writeBoolean(false);
  }

//////////////////////////////////////////////////////////////////////////
// Decode
//////////////////////////////////////////////////////////////////////////

  /**
   * Parse list of slots under v until end of list is reached.
   * If v is null then we are parsing outside a component/complex.
   */
  void parseSlots(BObject v)
    throws Exception
  {
    while (readBoolean())
      parseSlot(v);
  }

  /**
   * Parse a slot.
   */
  BObject parseSlot(BObject v)
    throws Exception
  {
    // check if slot encoded
    if (!readBoolean()) return null;

    // decode name/flags/type
    byte e = readByte();
    if ((e != PROPERTY_SLOT)&&(e != ACTION_SLOT)&&(e != TOPIC_SLOT))
        throw new IllegalStateException("Unknown element <" + e + ">");
    // Actions and topics carry only name and flags, so facets, type, handle and category fields
    // are read for properties alone.
    boolean jump=(e!=PROPERTY_SLOT);
    String name = rname();
    int flags = rflags();
    BFacets facets = null;
    BTypeSpec type = null;
    Object handle = null;
    BCategoryMask catMask = null;
    boolean brokerPropsComp = false;
    boolean simpleStatus = false;
    if (!jump)
    {
      facets = rfacets();
      type = rtype();
      // Must mirror the writer: component extras are read only when the resolved type is a
      // component, otherwise the stream goes out of step.
      if ((type != null) && type.getResolvedType().is(BComponent.TYPE))
      {
        handle = rhandle();
        catMask = rcategories();
        brokerPropsComp=readBoolean();
      }
    }
    
    // find local slot by name if a container was specified
    Slot slot = null;
    if (v != null)
    {
      if (name == null)
        throw new IllegalStateException("Missing name attribute");
      slot = v.isComplex() ? ((BComplex)v).getSlot(name) : ((BIPropertyContainer)v).getSlot(name);
    }
     
    // If the slot exists, restore its flags
    if (slot != null)
    {
      // Flags of -1 come from the top-level slot or a container that is neither complex nor
      // property container, and are not applied.
      if (flags>=0)
      {
        // ignore containers that don't support setting flags
        try
          {
            if (v.isComplex())
              ((BComplex)v).setFlags(slot, flags, Context.decoding);
            else
              ((BIPropertyContainer)v).setFlags(slot, flags, Context.decoding);
          }
        catch(UnsupportedOperationException e2)
          {
          }
      }
      // An existing action or topic only needed its flags restored; nothing further follows it in
      // the stream.
      if (!(slot.isProperty())) return null;
    }
    // Slot not found
    else
    {
      if (jump)
      {
        // missing actions and topics are skipped
        if (e == ACTION_SLOT)
          System.out.println("Missing frozen action: " + v.getType() + " " + name);
        else
          System.out.println("Missing frozen topic: " + name);
        // Unknown actions and topics are dropped with a message rather than failing the whole
        // decode.
        return null;
      }
    }
    // Prop is null when the slot was not found; newInstance then needs an encoded type and the
    // value is later added as a dynamic slot.
    Property prop = (Property)slot; 

    // instantiate the slot value based on the encoded type
    // (or use property default if no type)
    BObject value = newInstance(name, prop, type);
    // A null here means an unknown type or no type and no property; the slot's remaining bytes are
    // not consumed, so decoding continues out of step.
    if (value == null) return null;      
    decodeValueSpecial(value);
        
    boolean isStatusValue=false;      

    // decode value based on decoded value instance type
    if (value.isSimple())
    {
      if (!readBoolean()) return null;   // property has no value
      value = rvalue((BSimple)value);
    }
    else if ((value.getType() == BStatusNumeric.TYPE) ||
             (value.getType() == BStatusBoolean.TYPE) ||
             (value.getType() == BStatusEnum.TYPE) ||
             (value.getType() == BStatusString.TYPE))
    {
      // Status values were written with their value and status in encodeStatusValue, so their
      // child slots are not parsed afterwards.
      isStatusValue=true;
      if (!readBoolean()) return null;   // property has no value
      value = decodeStatusValue(value);
    }

    // restore component attributes
    if (value.isComponent())
    {
      ((ComponentSlotMap)(value.fw(1))).setHandle(handle);
      // False on the wire means broker properties were fully encoded; true means depth was
      // exhausted or the virtual component had not loaded them.
      if (!brokerPropsComp)
          ((ComponentSlotMap)(value.fw(1))).setBrokerPropsLoaded(true);
 
      // set the category mask (if there is one to set)
      if (catMask != null)
        ((BComponent)value).setCategoryMask(catMask, Context.decoding);
    }

    // if a container was passed, store the decoded value in it
    if (v != null)
    {
      // if prop is non-null then set it
      if (prop != null)
      {
        // only frozen properties may be set here
        if (!prop.isFrozen())
          throw new IllegalStateException("Duplicate slot " + v.getType().getTypeName() + "." + name);
         
        // log a warning instead of failing if the property can't be set
        try
          {
            if (v.isComplex())
              ((BComplex)v).set(prop, (BValue)value, Context.decoding);
            else
              ((BIPropertyContainer)v).set(prop, (BValue)value, Context.decoding);
          }
        catch (Exception ex)
          {
            System.out.println("Cannot set property " + v.getType().getTypeName() + "." + name + ": " + ex);
          }
      }
      // otherwise add it as a dynamic slot
      else
      {
        if (v instanceof BIPropertyContainer)
          ((BIPropertyContainer)v).add(name, (BValue)value, flags, facets, Context.decoding);
        else
          System.out.println("Missing slot " + v.getType().getTypeName() + "." + name);
      }
    }

    // recursively parse complex slots - unless it is a status value
    // and therefore was encoded as internal facets
    if ((value.isComplex() || value instanceof BIPropertyContainer) && !isStatusValue)
      parseSlots(value);

    return value;
  }

  /**
   * Instantiate a new value based on type or property.
   */
  private BObject newInstance(String name, Property p, BTypeSpec type)
  {
    // if encoded type, instantiate that directly
    if (type != null && !type.isNull())
    {
      try
      {
        return type.getInstance();
      }
      catch(TypeNotFoundException notfe)
      {
        // Missing types are reported and skipped instead of aborting, so a stream with one unknown
        // type still decodes the rest.
        System.out.println("Type \"" + notfe.getMessage() + "\" not found: " + name);
        return null;
      }
      catch(Throwable e)
      {
        throw new IllegalStateException("Cannot instantiate type '" + type + "'");
      }
    }

    // otherwise use the property's default value
    if (p != null)
      return p.getDefaultValue();

    // no encoded type and no frozen property to take a default from
    System.out.println("Missing frozen property: " + name);
    return null;
  }

  private boolean encodeStatusValue(BObject v)
    throws IOException
  {
    BStatus status = null;
    if (v.getType() == BStatusNumeric.TYPE)
    {
      writeBoolean(true);
      BStatusNumeric sn = (BStatusNumeric)v;
      writeDouble(sn.getValue());
      status=sn.getStatus();
    }
    else if (v.getType() == BStatusBoolean.TYPE)
    {
      writeBoolean(true);
      BStatusBoolean sb = (BStatusBoolean)v;
      writeBoolean(sb.getValue());
      status=sb.getStatus();
    }
    else if (v.getType() == BStatusEnum.TYPE)
    {
      writeBoolean(true);
      BStatusEnum se = (BStatusEnum)v;
      // Enum type spec is written ahead of the value so the reader can instantiate the right enum
      // class before decoding it.
      wtype(se.getValue());
      se.getValue().encode(this);
      status=se.getStatus();
    }
    else if (v.getType() == BStatusString.TYPE)
    {
      writeBoolean(true);
      BStatusString se = (BStatusString)v;
      writeUTF(se.getValue());
      status=se.getStatus();
    }
    else
    {
      return false;
    }
    // Status bytes are written only when not BStatus.DEFAULT, saving space for the common case;
    // decodeStatusValue reads the same boolean.
    boolean isDefaultStatus = status.equals(BStatus.DEFAULT);
    writeBoolean(!isDefaultStatus);
    if (!isDefaultStatus)
        status.encode(this);
    return true;
  }
  
  private BObject decodeStatusValue(BObject v)
    throws IOException
  {
    if (v.getType() == BStatusNumeric.TYPE)
      ((BStatusNumeric)v).setValue(readDouble());
    else if (v.getType() == BStatusBoolean.TYPE)
      ((BStatusBoolean)v).setValue(readBoolean());
    else if (v.getType() == BStatusEnum.TYPE)
    {
      // Reads the type spec written by wtype, instantiates that enum and decodes the value with
      // it.
      BSimple st=(BSimple)rtype().getInstance();
      ((BStatusEnum)v).setValue((BEnum)st.decode(this));
    }
    else if (v.getType() == BStatusString.TYPE)
      ((BStatusString)v).setValue(readUTF());
    else
      return v;
    if(readBoolean())
        ((BStatusValue)v).setStatus((BStatus)BStatus.DEFAULT.decode(this));
    return v;
  }
  
//////////////////////////////////////////////////////////////////////////
// Utils
//////////////////////////////////////////////////////////////////////////

  // Write/read name with optional utf string 
  private ValueByteBuffer wname(String s)
    throws IOException { writeBoolean(s != null); if (s != null) writeUTF(s); return this; }
  private String rname()
    throws IOException { return readBoolean() ? readUTF() : null; }

  // Write/read type with optional encoded type spec
  private ValueByteBuffer wtype(BObject v)
    throws IOException { boolean h = v != null; writeBoolean(h); if (h) v.getType().getTypeSpec().encode(this); return this; }
  private BTypeSpec rtype()
    throws IOException { return readBoolean() ? (BTypeSpec)BTypeSpec.DEFAULT.decode(this) : null; }

  // Write/read flag int
  private ValueByteBuffer wflags(int flags)
    throws IOException { writeInt(flags); return this; }
  private int rflags()
    throws IOException { return readInt(); }

  // Write/read handle with optional utf string 
  private ValueByteBuffer whandle(Object handle)
    throws IOException { boolean h = handle != null; writeBoolean(h); if (h) writeUTF(String.valueOf(handle)); return this; }
  private Object rhandle()
    throws IOException { return readBoolean() ? readUTF() : null; }

  private ValueByteBuffer wcategories(BCategoryMask catMask)
    throws IOException { boolean h = catMask != null && !catMask.isNull(); writeBoolean(h); if (h) catMask.encode(this); return this; }
  /**
   * Absent masks decode to BCategoryMask.NULL rather than null, and wcategories treats NULL as
   * absent, so NULL round-trips as "no mask".
   */
  private BCategoryMask rcategories()
    throws IOException { return readBoolean() ? (BCategoryMask)BCategoryMask.DEFAULT.decode(this) : BCategoryMask.NULL; }
  
  // Write/read facets with optional encoded facets spec
  private ValueByteBuffer wfacets(BFacets facets)
    throws IOException { boolean h = facets != null && !facets.isNull(); writeBoolean(h); if (h) facets.encode(this); return this; }
  /**
   * Absent facets decode as BFacets.NULL, mirroring wfacets, which writes NULL or null as absent.
   */
  private BFacets rfacets()
    throws IOException { return readBoolean() ? (BFacets)BFacets.DEFAULT.decode(this) : BFacets.NULL; }

  // Write/read value
  private ValueByteBuffer wvalue(BSimple v)
    throws IOException
  {
    // Context-aware simples are encoded with the context set by setEncodeContext, which may be
    // null; rvalue decodes them with the same field, so both sides must agree on it.
    if (v instanceof BIContextEncodable)
        ((BIContextEncodable)v).encode(this, encodeContext);
    else
        v.encode(this);
    return this;
  }
  private BSimple rvalue(BSimple v)
    throws IOException
  {
    if (v instanceof BIContextEncodable)
        return (BSimple)((BIContextEncodable)v).decode(this, encodeContext);
    else
        return (BSimple)v.decode(this);
  }
  
  /**
   * Get the property's value from a container or complex, or null
   * if v is neither.
   */
  private BValue getPropertyValue(BObject v, Property prop)
  {
    return (v instanceof BIPropertyContainer) ?
        ((BIPropertyContainer)v).get(prop) :
        (v instanceof BComplex) ?
            ((BComplex)v).get(prop) :
            null;
  }

  /**
   * Get the slot's flags from a container or complex, or -1
   * if v is neither.
   */
  private int getSlotFlags(BObject v, Slot slot)
  {
    return (v instanceof BIPropertyContainer) ?
        ((BIPropertyContainer)v).getFlags(slot) :
        (v instanceof BComplex) ?
            ((BComplex)v).getFlags(slot) :
            -1;
  }

  ///////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////

  static final int VERSION       = 1;
  protected static final int PROPERTY_SLOT = 1; // regular property
  protected static final int ACTION_SLOT = 2; // regular action
  protected static final int TOPIC_SLOT = 3; // regular topic
  private boolean encodeTransients;  
  private Context encodeContext = null;
  
}
