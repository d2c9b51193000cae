/*
 * Writes a BValue tree as a document through a pluggable IEncoderPlugin. The bundled
 * BogEncoderPlugin writes it as XML elements and attributes to an XWriter. encodeDocument lets the
 * plugin write the XML declaration and password header, and that plugin calls back into encode.
 * encode writes the root element, then encodeValue and encodeSlot recurse over slots, taking one
 * unit off depth for each non-namespace property level. When the context carries a user,
 * per-component permissions decide which slots are skipped, hidden or marked read-only; these are
 * cached for the encoder's lifetime. Properties matching their frozen defaults are omitted, and
 * protected hooks let subclasses add output at fixed points.
 */
package javax.baja.io;

import com.tridium.nre.security.EncryptionKeySource;
import com.tridium.nre.security.ISecretBytesSupplier;
import com.tridium.nre.security.io.BogPasswordObjectEncoder;
import com.tridium.sys.schema.ComponentSlotMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.baja.category.BCategoryMask;
import javax.baja.naming.SlotPath;
import javax.baja.registry.TypeInfo;
import javax.baja.security.BPassword;
import javax.baja.security.BPermissions;
import javax.baja.security.PasswordEncodingContext;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLink;
import javax.baja.sys.BLong;
import javax.baja.sys.BModule;
import javax.baja.sys.BNamespace;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelation;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;
import javax.baja.virtual.BVirtualComponentSpace;
import javax.baja.xml.XWriter;

/**
 * Closing the encoder closes its plugin, so one encoder and its plugin share a single lifetime.
 */
public class ValueDocEncoder implements AutoCloseable
{
  
  public static final Version BOG_VERSION_1 = new Version("1.0");
  /**
   * Default document version of BogEncoderPlugin, passed to the password header writer.
   */
  public static final Version BOG_VERSION_4 = new Version("4.0");
  
  /**
   * Bit flags combined into the result of getSecurityMask; each branch there sets at most one of
   * them for a slot.
   */
  private static final int SECURITY_INACCESSIBLE = 1;
  private static final int SECURITY_READONLY     = 2;

  /**
   * Receives the SEVERE record that wvalue logs when a simple value fails to encode and the plugin
   * declines the exception.
   */
  private static final Logger log = Logger.getLogger("sys.xml");


  /**
   * Holds exceptions from wvalue that the plugin did not handle; encodeDocument clears it, but a
   * bare encode call appends to whatever is already there.
   */
  private List<Exception> unhandledEncodingExceptions = new ArrayList<>();


  ///////////////////////////////////////////////////////////////////////////////////////////
  // Public API
  ///////////////////////////////////////////////////////////////////////////////////////////

  public static String marshal(BValue value)
    throws IOException
  {
    // Uses BogEncoderPlugin's default, which is a "none" password encoding context.
    return BogEncoderPlugin.marshal(value);
  }
  
  public static String marshal(BValue value, Context cx)
    throws IOException
  {
    // Returns only the value element as a string, without the XML declaration or password header
    // that encodeDocument adds.
    return BogEncoderPlugin.marshal(value, cx);
  }


  public ValueDocEncoder(IEncoderPlugin plugin) throws IOException
  {
    // A null context disables all permission checks, because getPermissionsFor then returns
    // BPermissions.all.
    this(plugin, null);
  }
  
  public ValueDocEncoder(IEncoderPlugin plugin, Context cx) throws IOException
  {
    // The plugin receives every write and is closed by close(), so the caller hands over ownership
    // of it.
    this.plugin = plugin;
    this.cx = cx;
  }
  

  public ValueDocEncoder(File file)
    throws IOException
  {
    // No context reaches the plugin here, so its password encoder stays at the "none" default
    // until encodeDocument runs.
    this(new BogEncoderPlugin(file), null);
  }

  public ValueDocEncoder(OutputStream out)
    throws IOException
  {
    this(new BogEncoderPlugin(out), null);
  }  
  
  public ValueDocEncoder(File file, Context cx)
    throws IOException
  {
    // The same context drives password handling in the plugin and permission checks in this
    // encoder.
    this(new BogEncoderPlugin(file, cx), cx);
  }

  public ValueDocEncoder(OutputStream out, Context cx)
    throws IOException
  {
    this(new BogEncoderPlugin(out, cx), cx);
  }

  public Context getContext()
  {
    return cx;
  }

  /**
   * Builds the context for a slot by stacking its facets on cx, then repeats for each enclosing
   * struct until it reaches a component or a struct with no parent. Example: for slot max inside
   * struct property limits on component C, the facets of max are applied first, then those of
   * limits on C; the walk stops because C is not a struct. A null complex or slot returns cx
   * unchanged.
   */
  public static Context getMergedContext(BComplex complex, Slot slot, Context cx)
  {
    if (complex == null || slot == null)
    {
      return cx;
    }
    
    BFacets facets = complex.getSlotFacets(slot);
    
    // With no base context, the slot facets are used directly as the context, including when they
    // are null.
    if (cx == null)
    {
      cx = facets;
    }
    else if (!(facets == null || facets.isNull()))
    {
      // Facets without a pickle get a pickled copy made with SKIP_INTERN_PICKLE before they are
      // wrapped.
      if (facets.getPickle() == null)
      {
        facets = BFacets.makePickle(facets, BFacets.SKIP_INTERN_PICKLE);
      }
      
      cx = new BasicContext(cx, facets);  
    }

    if (complex.isStruct() && complex.getParent() != null)
    {
      return getMergedContext(complex.getParent(), complex.getPropertyInParent(), cx);
    }
    
    return cx;
  }
  
  /**
   * Subclasses returning true turn off the primitive attribute form in encodePrimitive and the
   * NullProxyExt skip in canSkipEncodingProperty.
   */
  public boolean isSyncEncoder()              { return false; }
  
  public boolean isEncodeTransients()         { return this.encodeTransients; }
  
  /**
   * Returns the previous setting so a caller can restore it after a temporary change.
   */
  public boolean setEncodeTransients(boolean b)
  { 
    boolean orig = this.encodeTransients;
    this.encodeTransients = b; 
    return orig;
  }
  
  public boolean isEncodeComments()         { return this.encodeComments; }

  /**
   * Same save-and-restore pattern as setEncodeTransients; the setting controls the slot-path
   * comments written before dynamic component slots.
   */
  public boolean setEncodeComments(boolean b)
  { 
    boolean orig = this.encodeComments;
    this.encodeComments = b; 
    return orig;
  }
  
  public final IEncoderPlugin getPlugin() { return plugin; }
  
  /**
   * Streams the live list, so it reflects the most recent encodeDocument run plus any later bare
   * encode calls.
   */
  public Stream<Exception> getUnhandledEncodingExceptions()
  {
    return unhandledEncodingExceptions.stream();
  }

  /**
   * Write a ValueDoc with encoding header.
   */
  public void encodeDocument(BValue value)
          throws IOException
  {
    // Clearing first keeps failures from an earlier document out of this run's report.
    unhandledEncodingExceptions.clear();
  
    // The plugin writes the prologue and calls encode itself, so the body's structure comes from
    // this class while the framing comes from the plugin.
    this.plugin.encodeDocument(this, value);
    this.plugin.flush();
  }


  public void encode(BValue value)
          throws IOException
  {
    // The root has no name attribute, and Integer.MAX_VALUE depth means no descendant is ever cut
    // off as a stub.
    encode(null, value, Integer.MAX_VALUE);
  }
  
  /**
   * Encode a BValue.
   */
  public void encode(String name, BValue value, int depth)
          throws IOException
  {
    // Permissions are checked only for a component value under a context with a user; any other
    // value keeps BPermissions.all and skips the read check.
    BPermissions perm = BPermissions.all;
    if (cx != null && ((cx.getUser() != null) && (value instanceof BComponent)))
    {
      perm = getPermissionsFor(value.asComponent());
      if (!perm.hasOperatorRead())
      {
        // Rejects the whole encode, rather than emitting a partial element, when the root
        // component is unreadable.
        throw new SecurityException("Missing op read permission on value");
      }
    }

    // The root element is left open so attributes can follow; encodeValue later closes it with
    // either "/>" or a closing tag.
    this.plugin.start("p");

    // name
    if (name != null)
    {
      wname(name);
    }

    // handle and categories
    if (value instanceof BComponent)
    {
      BComponent comp   = (BComponent)value;
      Object handle     = comp.getHandle();
      if (handle != null)
      {
        whandle(handle);
      }
      BCategoryMask mask = comp.getCategoryMask();
      if (!mask.isNull())
      {
        wcategories(mask);
      }
      
      // Indicate value is a stub if running on a virtual component space. 
      if (comp.getComponentSpace() instanceof BVirtualComponentSpace)
      {
        // For a component in a virtual space, the slot map reports whether broker props have
        // loaded; until they have, the element is flagged stub="true".
        if (!((ComponentSlotMap)comp.fw(1)).isBrokerPropsLoaded())
        { //true if the component is a vitual stub, that still needs to load the remote props
          this.plugin.attr("stub", true);
        }
      }
      
    }

    // The type attribute follows name, handle and categories; for Bog it may also emit the module
    // declaration attribute.
    wtype(value);

    // recursively header and dig
    Context ccx = getContext();
    // A complex taken from inside a parent gets the facets of its parent chain merged in, so
    // encoding a subtree sees the same context it would inside the whole tree.
    if (value.isComplex() && value.asComplex().getParent() != null)
    {
      BComplex complex = value.asComplex();
      ccx = getMergedContext(complex.getParent(), complex.getPropertyInParent(), getContext());
    }

    encodeValue(value, depth, perm, ccx);
  }

  /**
   * Flush the writer.
   */
  final public void flush()
          throws IOException
  {
    plugin.flush();
  }

  /**
   * Close encoding
   */
  @Override
  final public void close()
          throws IOException
  {
    plugin.close();
  }

  /**
   * These wrappers forward to the plugin and return it, so callers can chain calls the way
   * encodeSlot does with indent().start(...).
   */
  final public IEncoderPlugin start(String name)
          throws IOException
  {
    return plugin.start(name);
  }

  final public IEncoderPlugin startArray(String name) throws IOException
  {
    return plugin.startArray(name);
  }

  final public IEncoderPlugin endArray() throws IOException
  {
    return plugin.endArray();
  }

  final public IEncoderPlugin end()
          throws IOException
  {
    return plugin.end();
  }

  final public IEncoderPlugin end(String name)
          throws IOException
  {
    return plugin.end(name);
  }

  final public IEncoderPlugin endAttr()
          throws IOException
  {
    return plugin.endAttr();
  }

  final public IEncoderPlugin key(String name)
          throws IOException
  {
    return plugin.key(name);
  }

  final public IEncoderPlugin attr(String name, boolean value)
          throws IOException
  {
    return plugin.attr(name, value);
  }

  final public IEncoderPlugin attr(String name, double value)
          throws IOException
  {
    return plugin.attr(name, value);
  }

  final public IEncoderPlugin attr(String name, String value)
          throws IOException
  {
    return plugin.attr(name, value);
  }

  final public IEncoderPlugin attrSafe(String name, String value)
          throws IOException
  {
    return plugin.attrSafe(name, value);
  }

  final public IEncoderPlugin comment(String s)
          throws IOException
  {
    return plugin.comment(s);
  }

  final public IEncoderPlugin incrementIndent()
          throws IOException
  {
    return plugin.incrementIndent();
  }

  final public IEncoderPlugin decrementIndent()
          throws IOException
  {
    return plugin.decrementIndent();
  }

  final public IEncoderPlugin indent()
          throws IOException
  {
    return plugin.indent();
  }

  final public int getIndent()
  {
    return plugin.getIndent();
  }

  final public IEncoderPlugin newLine()
          throws IOException
  {
    return plugin.newLine();
  }


  ////////////////////////////////////////////////////////////////
  // Framework
  ////////////////////////////////////////////////////////////////

  public boolean isZipped()
  {
    // Forwards to the plugin; for Bog the XWriter decides whether output is zipped.
    return plugin.isZipped();
  }
  
  public void setZipped(boolean b)throws IOException
  {
    plugin.setZipped(b);
  }
  
  /**
   * Callback to allow derived implementations to hook into the stream
   * during component encoding (after the children, before the close tag)
   */
  protected void encodingComponent(BComponent comp) throws IOException
  {
    // override in derived classes to hook encoding
  }

  /**
   * Callback to allow derived implementations to hook into the stream
   * while a component is encoded as a stub (once the depth limit is passed).
   */
  protected void encodingComponentStub(BComponent comp) throws IOException
  {
    // override in derived classes to hook encoding
  }

  /**
   * Callback to allow derived implementations to hook into the stream
   * during value encoding (right after open tag, before data)
   */
  protected void encodingValue(BValue value, Context cx) throws IOException
  {
    // override in derived classes to hook encoding
  }

  /**
   * Callback to allow derived implementations to hook into the stream
   * during slot encoding (after the open tag, before the slot value)
   */
  protected void encodingSlot(BComplex complex, Slot slot) throws IOException
  {
    // override in derived classes to hook encoding
  }

  /**
   * Callback to allow derived implementations to hook into the stream
   * during property value encoding (after the open tag, before the slot value).
   * @return true to skip standard encoding of value
   */
  protected boolean encodePropertyValue(BComplex value, Property prop, int depth, BPermissions perm, Context cx) throws IOException
  {
    // override in derived classes to hook encoding
    return false;
  }

  /**
   * Callback to allow derived implementations to hook into the stream
   * during property facets encoding (facets are already starting so just add attributes)
   */
  protected void encodingFacets(BFacets facets) throws IOException
  {
    // override in derived classes to hook encoding
  }

  ////////////////////////////////////////////////////////////////
  // Values
  ////////////////////////////////////////////////////////////////

  private void encodeSlot(BComplex value, Slot slot, int depth, BPermissions perm)
          throws IOException
  {
    // A null slot writes nothing.
    if (slot == null)
    {
      return;
    }

    // Instance flags are read from the complex and may differ from the slot's defaults; the
    // difference decides whether an f attribute is written.
    int flags = value.getFlags(slot);
    // The value 200 marks a transient frozen property with changed flags; it keeps prop null and
    // runevdef true, so only the element with its flags is written.
    int slotType = 0;
    
    // Transient slots are skipped unless encodeTransients is set. The one exception is a frozen
    // property whose flags were changed on the instance, because those flags would otherwise be
    // lost.
    if (!encodeTransients && (flags & Flags.TRANSIENT) != 0)
    {
      // if the slot is a frozen property, and the current flags in the component
      // aren't the same flags that is in the type, we still need to encode that property
      // even though it is a transient
      if (!(slot.isProperty() && slot.isFrozen() && flags != slot.getDefaultFlags()))
      {
        return;
      }
      else
      {
        // only the flags are encoded for such a property, not its value
        slotType = 200;
      }
    }

    Property prop = null;
    BValue value2 = null;
    boolean runevdef = true;
    if (slot.isProperty() && slotType != 200)
    {
      // primitive
      prop = (Property)slot;
      // The primitive syntax is used only when the user has full access to the slot, so that
      // restricted slots go through the security handling below.
      boolean secured = cx != null && cx.getUser() != null && getSecurityMask(perm, slot, value.get(prop), flags) != 0;
      // A true result means the property was either written in compact form or omitted as equal to
      // its default.
      if (!secured && encodePrimitive(value, prop, flags))
      {
        return;
      }

      // if value is default
      value2 = value.get(prop);
      // runevdef is true when the value itself need not be written; the element may still be
      // written for non-default or security-changed flags.
      runevdef = canSkipEncodingProperty(value, prop, value2, perm);
    }
    else
    {
      // Actions and topics leave value2 null. A transient frozen property with slotType 200 still
      // reads value2, so security and the component handle see it while prop stays null.
      if (slot instanceof Property)
      {
        value2 = value.get((Property)slot);
      }
    }

    // security
    if (cx != null && cx.getUser() != null)
    {
      // An inaccessible non-frozen slot is dropped entirely. An inaccessible frozen slot is kept
      // with HIDDEN added, so its flags differ from the defaults and it is written without its
      // value.
      int sec = getSecurityMask(perm, slot, value2, flags);
      if ((sec & SECURITY_INACCESSIBLE) != 0)
      {
        // inaccessible slots that aren't frozen are skipped
        if (!slot.isFrozen())
        {
          return;
        }
        // inaccessible frozen slots are kept but hidden
        flags |= Flags.HIDDEN;
      }
      if ((sec & SECURITY_READONLY) != 0)
      {
        flags |= Flags.READONLY;
      }
    }

    // check if default flags
    if (flags == slot.getDefaultFlags() && runevdef)
    {
      return;
    }

    // is a component is slotted dynamically
    boolean hasParent = slot.isDynamic() && (value2 instanceof BComponent);

    // start element
    this.plugin.indent();
    // comment first with full slot path for dynamic slots if applicable
    if (hasParent && this.encodeComments)
    {
      SlotPath sp = ((BComponent)value2).getSlotPath();
      if (sp != null)
      {
        this.plugin.comment(sp.getBody());
        this.plugin.indent();
      }
    }
    // The element name depends on the slot kind: p for properties, a for actions, t for topics;
    // any other kind throws.
    if (slot.isProperty())
    {
      this.plugin.start("p");
    }
    else if (slot.isAction())
    {
      this.plugin.start("a");
    }
    else if (slot.isTopic())
    {
      this.plugin.start("t");
    }
    else
    {
      throw new IllegalStateException();
    }

    // name
    wname(slot.getName());

    // hook 
    encodingSlot(value, slot);

    // flags, only written for slots on components
    if (((slot.isDynamic() && flags != 0) || (flags != slot.getDefaultFlags())) && value.isComponent())
    {
      wflags(flags);
    }

    // facets
    BFacets facets = slot.getFacets();
    // Only dynamic slots carry facets in the document; frozen slot facets are not written.
    if (slot.isDynamic() && !facets.isNull())
    {
      wfacets(facets);
    }
    
    // A namespace value does not use up depth and is never marked as a stub at depth 0.
    boolean isNamespace = (value2 instanceof BNamespace);


    // handle
    if (value2 instanceof BComponent)
    {
      BComponent comp = (BComponent)value2;
      Object handle = comp.getHandle();
      if (handle != null) whandle(handle);
      BCategoryMask mask = comp.getCategoryMask();
      if (!mask.isNull()) wcategories(mask);
      
      // mark as stub at the depth limit, or if running on a VirtualComponentSpace and still not in sync
      if ((depth == 0 && !isNamespace) || (comp.getComponentSpace() instanceof BVirtualComponentSpace &&
         !((ComponentSlotMap)comp.fw(1)).isBrokerPropsLoaded()))
      {
        this.plugin.attr("stub", true);
      }
    }

    // if non-default value is not primitive
    if (prop != null && !runevdef)
    {
      // Each nested non-namespace property level takes one off depth; this is what eventually
      // drives depth below zero for stubs.
      int d = isNamespace ? depth : depth-1;
      wtype(value2);
      // merge the slot facets into the context
      Context ccx = getMergedContext(value, prop, getContext());
      // A subclass returning true has written the value body and closed the element itself.
      if (!encodePropertyValue(value, prop, d, perm, ccx))
      {
        encodeValue(value2, d, perm, ccx);
      }
    }
    else
    {
      // Slots with no value to write, such as actions, topics and default-valued properties with
      // changed flags, close as self-closing elements.
      this.plugin.end().newLine();
    }
  }
  
  /**
   * Try to encode the value of the Property using one of the
   * primitive basic types given the basic types are
   * BBoolean, BInteger, BLong, BFloat, BDouble, BString.
   *
   * @param value The complex value that is hosting the property value.
   * @param prop  The Property whose value is attempting to be written.
   * @param flags The int flags as obtained from BComplex.getFlags(Slot)
   */
  private boolean encodePrimitive(BComplex value, Property prop, int flags)
    throws IOException
  {
    // if we have an explicit static type and value is default we can
    // encode using a sweet primitive attribute syntax
    if (prop.isDynamic() || flags != prop.getDefaultFlags())
    {
      return false;
    }
    
    // typeAccess 7 always takes the full form.
    if (prop.getTypeAccess() == 7)
    {
      return false;
    }

    boolean isString = false;
    String str;
    // A sync encoder never uses the compact form.
    if (isSyncEncoder())
    {
      return false;
    }
    // Each case reads the value with the matching getter and compares it to the frozen default. On
    // a match it returns true and writes nothing, so the slot is omitted. Example: an int default
    // 0 holding 5 becomes <p n="x" v="5"/>, and holding 0 it disappears.
    switch (prop.getTypeAccess())
    {
      case 6:
        str = value.getString(prop);
        isString = true;
        // Objects.equals lets a null string match a null default.
        if (Objects.equals(str, ((BString)prop.getDefaultValue()).getString()))
        {
          return true;
        }
        break;
      case 5:
        double dval = value.getDouble(prop);
        // A NaN double never compares equal to its default, so a NaN value is always written.
        if (dval == ((BDouble)prop.getDefaultValue()).getDouble())
        {
          return true;
        }
        str = BDouble.encode(dval);
        break;
      case 4:
        float fval = value.getFloat(prop);
        if (fval == ((BFloat)prop.getDefaultValue()).getFloat())
        {
          return true;
        }
        str = BFloat.encode(fval);
        break;
      case 3:
        long lval = value.getLong(prop);
        if (lval == ((BLong)prop.getDefaultValue()).getLong())
        {
          return true;
        }
        str = BLong.encode(lval);
        break;
      case 2:
        int ival = value.getInt(prop);
        if (ival == ((BInteger)prop.getDefaultValue()).getInt())
        {
          return true;
        }
        str = BInteger.encode(ival);
        break;
      case 0:
        boolean bval = value.getBoolean(prop);
        if (bval == ((BBoolean)prop.getDefaultValue()).getBoolean())
        {
          return true;
        }
        str = BBoolean.encode(bval);
        break;
      // Any typeAccess value without a case throws instead of writing a wrong element.
      default:
        throw new IllegalStateException(prop.getTypeAccess() + "");
    }

    // encode
    this.plugin.indent().start("p");
    wname(prop.getName());
    // Only strings need escaping; the encoded numbers and booleans are written through the raw
    // attr.
    if (isString)
    {
      this.plugin.attrSafe("v", str);
    }
    else
    {
      this.plugin.attr("v", str);
    }
    
    // pass hook
    encodingValue(value.get(prop), getMergedContext(value, prop, getContext()));

    this.plugin.end().newLine();
    return true;
  }

  /**
   * The caller has already written the open tag and its attributes. This method runs the hook,
   * writes the body and closes the element on every path except encodePropertyValue overrides.
   */
  private void encodeValue(BValue value, int depth, BPermissions perm, Context cx)
          throws IOException
  {
    // open (caller puts attributes)
    encodingValue(value, cx);

    // if we have blacklisted type, encode the type's default instance
    if (isTypeBlackListed(value.getType()) && value.isSimple())
    {
      value = (BValue)value.getType().getInstance();
    }

    // simple
    if (value.isSimple())
    {
      // A simple value becomes a v attribute on the already open element, closed with "/>".
      wvalue((BSimple)value);
      this.plugin.end().newLine();
      return;
    } // if we have a stub
    else if (value.isComponent() && depth < 0)
    {
      this.plugin.endAttr();
      
      // allow additional encoding operations
      encodingComponentStub((BComponent)value);

      this.plugin.end("p").newLine();
      return;
    }

    // if the specified value is a component then we'll
    // pick up the actual permissions here
    if (value.isComponent())
    {
      // From here down, slot checks use the permissions of this component rather than those passed
      // in by the parent.
      perm = getPermissionsFor(value.asComponent());
    }

    // hook for complex values that aren't
    // objects or components (like status types)
    if (encodeStructValue(value))
    {
      return;
    }

    // complex
    this.plugin.endAttr().newLine().incrementIndent();

    // slots
    boolean firstSlot = true;
    BComplex complex = (BComplex)value;
    SlotCursor c = complex.getSlots();
    while (c.next())
    {
      // The array marker is opened only when at least one slot exists, so an empty complex gets no
      // array; Bog ignores array markers.
      if (firstSlot)
      {
        this.plugin.startArray("s");
        firstSlot = false;
      }
      encodeSlot(complex, c.slot(), depth, perm);
    }

    if (!firstSlot)
    {
      this.plugin.endArray();
    }

    // hook
    if (complex.isComponent())
    {
      // The component hook runs after all slots and before the closing tag.
      encodingComponent(complex.asComponent());
    }

    // done
    this.plugin.decrementIndent().indent().end("p").newLine();
  }
  
  ////////////////////////////////////////////////////////////////
  // Default values
  ////////////////////////////////////////////////////////////////
  
  protected boolean canSkipEncodingProperty(BComplex value, Property prop, BValue slotValue, BPermissions perm)
  {
    // Dynamic properties are never skipped, because their existence must be recorded.
    if (!prop.isFrozen()) return false;

    if (slotValue.isComponent())
    {
      // Component values are skipped only when their type is NullProxyExt; any other component is
      // always written. If the registry lookup failed, nullProxyExt is null.
      return !isSyncEncoder() && slotValue.getType().getTypeInfo() == nullProxyExt;
    }
    else
    {
      // Non-component values are skipped when equivalent to the frozen default.
      return prop.isEquivalentToDefaultValue(slotValue);
    }
  }
  
  private boolean encodeStructValue(BValue value)
    throws IOException
  {
    // Returning false sends the value on to generic slot-by-slot encoding.
    if (value instanceof BStatusValue) return encodeStatusValue(value);
    if (value instanceof BLink)        return encodeLink(value);
    if (value instanceof BRelation)    return encodeRelation(value);
    return false;
  }
  
  private boolean encodeLink(BValue value)
    throws IOException
  {
    BLink link = (BLink)value;
  
    // Only the exact BLink type uses this layout; subtypes fall through to generic encoding.
    if (value.getType() != BLink.TYPE) return false;

    // begin simple link
    this.plugin.endAttr().startArray("s");
        
    // source ord
    this.plugin.start("p").attr("n", "sourceOrd").attrSafe("v", link.getEndpointOrd().encodeToString());
    encodingSlot(link, BRelation.sourceOrd);
    encodingValue(link.getEndpointOrd(), getMergedContext(link, BRelation.sourceOrd, getContext()));
    this.plugin.end();

    // relation tags
    this.plugin.start("p").attr("n", "relationTags").attrSafe("v", link.getRelationTags().encodeToString());
    encodingSlot(link, BRelation.relationTags);
    encodingValue(link.get(BRelation.relationTags), getMergedContext(link, BRelation.relationTags, getContext()));
    this.plugin.end();
    
    // relation id
    this.plugin.start("p").attr("n", "relationId").attrSafe("v", link.getRelationId());
    encodingSlot(link, BRelation.relationId);
    encodingValue(link.get(BRelation.relationId), getMergedContext(link, BRelation.relationId, getContext()));
    this.plugin.end();
        
    // source slot name
    this.plugin.start("p").attr("n", "sourceSlotName").attrSafe("v", link.getSourceSlotName());
    encodingSlot(link, BLink.sourceSlotName);
    encodingValue(link.get(BLink.sourceSlotName), getMergedContext(link, BLink.sourceSlotName, getContext()));
    this.plugin.end();

    // target slot name
    this.plugin.start("p").attr("n", "targetSlotName").attrSafe("v", link.getTargetSlotName());
    encodingSlot(link, BLink.targetSlotName);
    encodingValue(link.get(BLink.targetSlotName), getMergedContext(link, BLink.targetSlotName, getContext()));
    this.plugin.end();
    
    // enabled
    if (!link.getEnabled())
    {
      this.plugin.start("p").attr("n", "enabled").attr("v", false);
      encodingSlot(link, BLink.enabled);
      encodingValue(link.get(BLink.enabled), getMergedContext(link, BLink.enabled, getContext()));
      this.plugin.end();
    }

    // done
    this.plugin.endArray().end("p").newLine();
    
    return true;
  }
  
  private boolean encodeRelation(BValue value)
  throws IOException
  {
    BRelation relation = (BRelation)value;
  
    // Only the exact BRelation type takes this path; the three fixed slots are always written.
    if (value.getType() != BRelation.TYPE) return false;

    // begin simple relation
    this.plugin.endAttr().startArray("s");
        
    // source ord
    this.plugin.start("p").attr("n", "sourceOrd").attrSafe("v", relation.getEndpointOrd().encodeToString());
    encodingSlot(relation, BRelation.sourceOrd);
    encodingValue(relation.getEndpointOrd(), getMergedContext(relation, BRelation.sourceOrd, getContext()));
    this.plugin.end();

    // relation tags
    this.plugin.start("p").attr("n", "relationTags").attrSafe("v", relation.getRelationTags().encodeToString());
    encodingSlot(relation, BRelation.relationTags);
    encodingValue(relation.get(BRelation.relationTags), getMergedContext(relation, BRelation.relationTags, getContext()));
    this.plugin.end();
    
    // relation id
    this.plugin.start("p").attr("n", "relationId").attrSafe("v", relation.getRelationId());
    encodingSlot(relation, BRelation.relationId);
    encodingValue(relation.get(BRelation.relationId), getMergedContext(relation, BRelation.relationId, getContext()));
    this.plugin.end();

    // done
    this.plugin.endArray().end("p").newLine();

    return true;
  }

  private boolean encodeStatusValue(BValue value)
    throws IOException
  {
    // check type to get slots
    BStatus status;
    // Each exact status type writes its value slot first: numerics through BDouble.encode, enums
    // through encodeToString, and strings escaped. Example: a BStatusNumeric of 72.5 with default
    // status produces ><p n="value" v="72.5"/></p>.
    if (value.getType() == BStatusNumeric.TYPE)
    {
      BStatusNumeric sn = (BStatusNumeric)value;
      status = sn.getStatus();
      this.plugin.endAttr().startArray("s").start("p").attr("n", "value").attr("v", BDouble.encode(sn.getValue()));
      encodingSlot(sn, BStatusNumeric.value);
      encodingValue(sn.get(BStatusNumeric.value), getMergedContext(sn, BStatusNumeric.value, getContext()));
      this.plugin.end();
    }
    else if (value.getType() == BStatusBoolean.TYPE)
    {
      BStatusBoolean sb = (BStatusBoolean)value;
      status = sb.getStatus();
      this.plugin.endAttr().startArray("s").start("p").attr("n", "value").attr("v", BBoolean.encode(sb.getValue()));
      encodingSlot(sb, BStatusBoolean.value);
      encodingValue(sb.get(BStatusBoolean.value), getMergedContext(sb, BStatusBoolean.value, getContext()));
      this.plugin.end();
    }
    else if (value.getType() == BStatusEnum.TYPE)
    {
      BStatusEnum se = (BStatusEnum)value;
      status = se.getStatus();
      this.plugin.endAttr().startArray("s").start("p").attr("n", "value").attr("v", se.getValue().encodeToString());
      encodingSlot(se, BStatusEnum.value);
      encodingValue(se.get(BStatusEnum.value), getMergedContext(se, BStatusEnum.value, getContext()));
      this.plugin.end();
    }
    else if (value.getType() == BStatusString.TYPE)
    {
      BStatusString ss = (BStatusString)value;
      status = ss.getStatus();
      this.plugin.endAttr().startArray("s").start("p").attr("n", "value").attrSafe("v", ss.getValue());
      encodingSlot(ss, BStatusString.value);
      encodingValue(ss.get(BStatusString.value), getMergedContext(ss, BStatusString.value, getContext()));
      this.plugin.end();
    }
    else
    {
      return false;
    }

    // status
    if (!status.equals(BStatus.DEFAULT))
    {
      this.plugin.start("p").attr("n", "status").attrSafe("v", status.encodeToString());
      encodingSlot(value.asComplex(), BStatusValue.status);
      encodingValue(status, getMergedContext(value.asComplex(), BStatusValue.status, getContext()));
      this.plugin.end();
    }

    // done
    this.plugin.endArray().end("p").newLine();
    
    return true;
  }
  
  ////////////////////////////////////////////////////////////////
  // Permissions
  ////////////////////////////////////////////////////////////////

  public BPermissions getPermissionsFor(BComponent component)
  { 
    // if no context, then no security manager
    if (cx == null)
    {
      return BPermissions.all;
    }
    
    // unauthenticated context has all permissions
    if (cx.getUser() == null)
    {
      return BPermissions.all;
    }

    // cache
    if (permissionsCache == null)
    {
      // The cache is created only when first needed, so encoders without a user allocate none.
      permissionsCache = new HashMap<BComponent, BPermissions>();
    }
    
    BPermissions perm = permissionsCache.get(component);
    if (perm == null)
    {
      perm = component.getPermissions(cx);
      permissionsCache.put(component, perm);
    }

    return perm;
  }

  /**
   * Returns SECURITY_INACCESSIBLE, SECURITY_READONLY or 0. A property holding a component uses
   * that component's own operatorRead. Actions need operatorInvoke or adminInvoke depending on the
   * OPERATOR flag. Other slots need read and write at that level. Example: an OPERATOR property
   * with operatorRead but without operatorWrite yields SECURITY_READONLY.
   */
  private int getSecurityMask(BPermissions perm, Slot slot, BValue value, int flags)
  {
    boolean isInaccessible = false;
    boolean isReadonly     = false;

    boolean isProperty = slot.isProperty();
    if (isProperty && value.isComponent())
    {
      BPermissions slotPerm = getPermissionsFor(value.asComponent());
      if (!slotPerm.has(BPermissions.operatorRead))
      {
        isInaccessible = true;
      }
    }
    else if (slot.isAction())
    {
      if ((flags & Flags.OPERATOR) != 0)
      {
        if (!perm.has(BPermissions.operatorInvoke))
          isInaccessible = true;
      }
      else if (!perm.has(BPermissions.adminInvoke))
        isInaccessible = true;
    }
    else
    {
      if ((flags & Flags.OPERATOR) != 0)
      {
        if (!perm.has(BPermissions.operatorRead))
        {
          isInaccessible = true;
        }
        else if (!perm.has(BPermissions.operatorWrite))
        {
          isReadonly = true;
        }
      }
      else if (!perm.has(BPermissions.adminRead))
      {
        isInaccessible = true;
      }
      else if (!perm.has(BPermissions.adminWrite))
      {
        isReadonly = true;
      }
    }

    int result = 0;
    if (isInaccessible) result |= SECURITY_INACCESSIBLE;
    if (isReadonly)     result |= SECURITY_READONLY;
    return result;
  }
  
  ////////////////////////////////////////////////////////////////
  // Writing
  ////////////////////////////////////////////////////////////////
  
  private ValueDocEncoder wname(String n)
          throws IOException
  {
    // Attribute letters in the document: n name, t type, m module, f flags, h handle, c
    // categories, x facets, v value.
    this.plugin.attr("n", n);
    return this;
  }

  private ValueDocEncoder wtype(BObject obj)
          throws IOException
  {
    this.plugin.encodeType(obj.getType());
    return this;
  }

  private ValueDocEncoder wflags(int flags)
          throws IOException
  {
    // Flags are written through the raw attr after Flags.encodeToString.
    this.plugin.attr("f", Flags.encodeToString(flags));
    return this;
  }

  private ValueDocEncoder whandle(Object handle)
          throws IOException
  {
    this.plugin.attr("h", handle.toString());
    return this;
  }

  private ValueDocEncoder wcategories(BCategoryMask mask)
          throws IOException
  {
    this.plugin.attr("c", mask.encodeToString());
    return this;
  }  
  
  /**
   * The hook runs before the string is built, so changes it makes to the facets show up in the x
   * attribute.
   */
  private ValueDocEncoder wfacets(BFacets facets)
    throws IOException
  {
    // before pickling one last chance to customize
    encodingFacets(facets);

    // encode
    this.plugin.attrSafe("x", facets.encodeToString());
    return this;
  }

  private ValueDocEncoder wvalue(BSimple value)
          throws IOException
  {
    // Encoding failures go to the plugin first. Bog rethrows by default, which aborts the
    // document. If the plugin declines, the error is recorded and logged, and an err attribute
    // replaces v.
    try
    {
      String s = encodeSimple(value);
      this.plugin.attrSafe("v", s);
    }
    catch (Exception e)
    {
      if (!this.plugin.processEncodingException(value, e))
      {
        unhandledEncodingExceptions.add(e);
        String n = "?";
        try
        {
          // toString is guarded too, since a value that failed to encode may also fail to print.
          n = value.toString();
        }
        catch (Exception ignore) {}
        log.log(Level.SEVERE, "Encoding " + value.getType() + " \"" + n + "\"", e);
        attr("err", value.getType() + ".encodeToString()");
      }
    }
    return this;
  }

  protected String encodeSimple(BSimple simple)
      throws IOException
  {
    // Context-aware simples get the encoder's context, which encodeDocument may have replaced with
    // the password encoding context.
    return simple instanceof BIContextEncodable ? ((BIContextEncodable) simple).encodeToString(cx) : simple.encodeToString();
  }
  
  /////////////////////////////////////////////////////////////
  // extension point to blacklist types; blacklisted simple
  // values are encoded as the type's default instance
  /////////////////////////////////////////////////////////////
  public boolean isTypeBlackListed(Type type)
  {
    // The base encoder blacklists nothing; subclasses override this to mask values in encodeValue.
    return false;
  }
                
  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  
  private boolean encodeTransients;
  /**
   * Comments are on by default, so dynamic component slots get a path comment unless a caller
   * turns them off.
   */
  private boolean encodeComments         = true;
  /**
   * Can be replaced by BogEncoderPlugin.encodeDocument with its password context when it starts
   * out null.
   */
  private Context cx;
  private HashMap<BComponent, BPermissions> permissionsCache;
  protected final IEncoderPlugin plugin;
  /**
   * Looked up once per class load; a failed lookup is ignored and leaves this field null.
   */
  private static TypeInfo nullProxyExt = null;
  static
  {
    try
    {
      nullProxyExt = Sys.getRegistry().getType("control:NullProxyExt");
    }
    catch (Exception ignored) {}
  }

  public static final class BogEncoderPlugin implements IEncoderPlugin
  {

    /**
     * Current nesting level, applied by indent() and changed only through incrementIndent and
     * decrementIndent.
     */
    protected int indent                  = 0;
    private final XWriter w;
    /**
     * modules maps a module name to the short key already declared in the document; keys records
     * every key in use, so two modules never share one.
     */
    private final HashMap<String, String> modules = new HashMap<>(33);
    private final HashMap<String, String> keys    = new HashMap<>(33);
    /**
     * Starts with no encryption; initPasswordHandling or a setter can replace it before
     * encodeDocument runs.
     */
    private BogPasswordObjectEncoder bogPasswordObjectEncoder = BogPasswordObjectEncoder.makeNone();
    private Optional<BPassword>    passPhrase     = Optional.empty();
    /**
     * True by default, so processEncodingException rethrows and the document fails on the first
     * bad simple value.
     */
    private boolean failOnEncodingExceptions = true;
    protected Version version                = BOG_VERSION_4;

    /**
     * Create an encoding plugin for a file.
     */
    public BogEncoderPlugin(File file) throws IOException
    {
      this(file, null);
    }

    public BogEncoderPlugin(OutputStream out) throws IOException
    {
      this(out, null);
    }

    /**
     * Create an encoding plugin for a file.
     */
    public BogEncoderPlugin(File file, Context cx) throws IOException
    {
      this.w = new XWriter(file);
      initPasswordHandling(cx);
    }
  
    public BogEncoderPlugin(OutputStream out, Context cx) throws IOException
    {
      this.w = new XWriter(out);
      initPasswordHandling(cx);
    }
    
    /**
     * Only a context that carries an encryption key changes the password encoder. The privileged
     * call's IOException is unwrapped, and other causes are wrapped in a new IOException.
     */
    private void initPasswordHandling(Context cx) throws IOException
    {
      if (cx != null)
      {
        try
        {
          PasswordEncodingContext pwContext = PasswordEncodingContext.from(cx);
          if (pwContext.hasEncryptionKey())
          {
            this.bogPasswordObjectEncoder = AccessController.doPrivileged(((PrivilegedExceptionAction<BogPasswordObjectEncoder>)() ->
            {
              return BogPasswordObjectEncoder.make((ISecretBytesSupplier)pwContext.getEncryptionKey().get());
            }));
          }
        }
        catch (PrivilegedActionException e)
        {
          if (e.getCause() instanceof IOException)
          {
            throw (IOException)e.getCause();
          }
          throw new IOException(e.getCause());
        }
      }
    }

    /**
     * Writes the XML declaration, adjusts the password context according to the encoder's key
     * source, writes the password header, encodes the value and closes the bajaObjectGraph root
     * element.
     */
    @Override
    public IEncoderPlugin encodeDocument(final ValueDocEncoder xe, BValue obj) throws IOException
    {
      this.w.w("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      
      // encoders keyed from the keyring are left as they are
      if (!bogPasswordObjectEncoder.getKeySource().equals(EncryptionKeySource.keyring))
      {
        BogEncoderPlugin e = this;
        PasswordEncodingContext pc = PasswordEncodingContext.from(xe.cx);
        if (this.bogPasswordObjectEncoder.getKeySource().equals(EncryptionKeySource.none) && !this.passPhrase.isPresent())
        {               
          // ensure encryption key is set
          try
          {
            AccessController.doPrivileged(((PrivilegedExceptionAction<Void>)() -> {
              // With no encryption and no pass phrase, the context is explicitly marked "none"
              // with no key.
              pc.setEncryptionKey(EncryptionKeySource.none, Optional.empty());
              return null;
            }));
          }
          catch (PrivilegedActionException e1)
          {
            if (e1.getCause() instanceof IOException)
            {
              throw (IOException)e1.getCause();
            }
            throw new IOException(e1.getCause());
          }
        }
        else if (this.bogPasswordObjectEncoder.getKeySource().equals(EncryptionKeySource.shared))
        {
          try
          {
            AccessController.doPrivileged(((PrivilegedExceptionAction<Void>)() -> {
              // A shared key is recorded in the context as an external key derived from
              // passPhraseToKey(null).
              pc.setEncryptionKey(EncryptionKeySource.external, Optional.of(e.bogPasswordObjectEncoder.passPhraseToKey(null)));
              return null;
            }));
          }
          catch (PrivilegedActionException e1)
          {
            if (e1.getCause() instanceof IOException)
            {
              throw (IOException)e1.getCause();
            }
            throw new IOException(e1.getCause());
          }
        }
        else if (this.passPhrase.isPresent())
        {
          try
          {
            // encrypting values using the supplied pass phrase
            AccessController.doPrivileged(((PrivilegedExceptionAction<Void>)() -> {
              // The pass phrase replaces the password encoder with an external one, and its
              // derived key is placed in the context.
              e.bogPasswordObjectEncoder = BogPasswordObjectEncoder.makeExternal(e.passPhrase.get().getSecretChars());
              pc.setEncryptionKey(EncryptionKeySource.external, Optional.of(e.bogPasswordObjectEncoder.getPassPhraseEncodingKey()));
              return null;
            }));
          }
          catch (PrivilegedActionException e1)
          {
            if (e1.getCause() instanceof IOException)
            {
              throw (IOException)e1.getCause();
            }
            throw new IOException(e1.getCause());
          }
        }
        else if (this.bogPasswordObjectEncoder.getKeySource().equals(EncryptionKeySource.external)) 
        {
          // must be set to something
          try
          {
            AccessController.doPrivileged(((PrivilegedExceptionAction<Void>)() -> {
              // An external encoder without a pass-phrase key still sets the key source, using an
              // empty key.
              if (e.bogPasswordObjectEncoder.getPassPhraseEncodingKey() == null)
              {
                pc.setEncryptionKey(EncryptionKeySource.external, Optional.empty());
              }
              else
              {
                pc.setEncryptionKey(EncryptionKeySource.external, Optional.of(e.bogPasswordObjectEncoder.getPassPhraseEncodingKey()));
              }
              return null;
            }));
          }
          catch (PrivilegedActionException e1)
          {
            if (e1.getCause() instanceof IOException)
            {
              throw (IOException)e1.getCause();
            }
            throw new IOException(e1.getCause());
          }
        }
    
        // A null encoder context takes the password context, so later context-aware encoding sees
        // it.
        if (xe.cx == null)
        {
          xe.cx = pc;
        }
      }
        
      // write header to indicate the password encoding handling used
      this.getBogPasswordObjectEncoder().writeBogHeader(this.w, version.toString());
        
      // The body is written by the encoder that called this plugin, so the value passes through
      // all of that encoder's hooks and checks.
      xe.encode(obj);
      this.w.w("</bajaObjectGraph>\n");
      return this;
    }
    
    @Override
    public IEncoderPlugin start(String s) throws IOException
    {
      // Leaves the tag open so attributes can follow; end() or endAttr() must come next.
      this.w.w("<").w(s);
      return this;
    }

    @Override
    public IEncoderPlugin startArray(String s) throws IOException
    {
      // The XML form has no array markers, so startArray, endArray, key and value write nothing.
      return this;
    }

    @Override
    public IEncoderPlugin endArray() throws IOException
    {
      return this;
    }

    @Override
    public IEncoderPlugin end() throws IOException
    {
      // Self-closes the tag that start() left open.
      this.w.w("/>");
      return this;
    }

    @Override
    public IEncoderPlugin end(String s) throws IOException
    {
      this.w.w("</").w(s).w(">");
      return this;
    }

    @Override
    public IEncoderPlugin endAttr() throws IOException
    {
      // Closes the open tag so child elements can follow; the element is later closed with
      // end(name).
      this.w.w(">");
      return this;
    }

    @Override
    public IEncoderPlugin newLine() throws IOException
    {
      this.w.w("\n");
      return this;
    }

    @Override
    public IEncoderPlugin key(String s) throws IOException
    {
      return this;
    }

    
    @Override
    public IEncoderPlugin attr(String name, boolean val) throws IOException
    {
      // Booleans and doubles are turned into text with String.valueOf, so a double 1 appears as
      // "1.0".
      attr(name, String.valueOf(val));
      return this;
    }

    @Override
    public IEncoderPlugin attr(String name, double val) throws IOException
    {
      attr(name, String.valueOf(val));
      return this;
    }

    @Override
    public IEncoderPlugin attr(String k, String v) throws IOException
    {
      // Writes the value without escaping, so the caller must pass text that needs none.
      this.w.w(" ").w(k).w("=\"").w(v).w("\"");
      return this;
    }

    @Override
    public IEncoderPlugin attrSafe(String k, String v) throws IOException
    {
      // XWriter.safe escapes the value, which keeps names and other free text from breaking the
      // attribute.
      this.w.w(" ").w(k).w("=\"").safe(v).w("\"");
      return this;
    }
    
    /**
     * Should encoding exceptions be thrown?
     * Default -> true.
     */
    public boolean failOnEncodingExceptions()
    {
      return this.failOnEncodingExceptions;
    }

    /**
     * Should encoding exceptions be thrown?
     */
    public void setFailOnEncodingExceptions(boolean b)
    {
      this.failOnEncodingExceptions = b;
    }
    
    @Override
    public boolean processEncodingException(BObject problematicObject, Exception enCodingException) throws IOException
    {
      // The IOException is rethrown unchanged and any other exception is wrapped; false tells
      // wvalue to record and log it instead.
      if (failOnEncodingExceptions())
      {
        throw ((enCodingException instanceof IOException) ? (IOException)enCodingException : new IOException(enCodingException));
      }

      return false;
    }
    
    @Override
    public IEncoderPlugin value(String s) throws IOException
    {
      return this;
    }

    @Override
    public IEncoderPlugin comment(String comment) throws IOException
    {
      // The comment text is written without escaping and ends its own line.
      this.w.w("<!-- ").w(comment).w(" -->\n");
      return this;
    }

    @Override
    public IEncoderPlugin incrementIndent() throws IOException
    {
      this.indent++;
      return this;
    }

    @Override
    public IEncoderPlugin decrementIndent() throws IOException
    {
      this.indent--;
      return this;
    }

    @Override
    public IEncoderPlugin indent() throws IOException
    {
      // The XWriter writes indentation for the current nesting level.
      this.w.indent(this.indent);
      return this;
    }

    @Override
    public int getIndent()
    {
      return this.indent;
    }

    @Override
    public IEncoderPlugin encodeType(Type type) throws IOException
    {
      // The first type from a module also writes m="key=module", and later types from it write
      // only t="key:type". Example: module modA with preferred symbol a gives m="a=modA"
      // t="a:Folder", then just t="a:Point".
      BModule mod = type.getModule();
      String ns = modules.get(mod.getModuleName());
      if (ns == null)
      {
        ns = newModuleKey(mod);
        attr("m", ns + "=" + mod.getModuleName());
      }
      attr("t", ns + ":" + type.getTypeName());
      return this;
    }

    @Override
    public void flush() throws IOException
    {
      this.w.flush();
    }

    @Override
    public void close() throws IOException
    {
      // The writer is closed before the password encoder.
      this.w.close();
      this.bogPasswordObjectEncoder.close();
    }

    @Override
    public boolean isZipped()
    {
      return this.w.isZipped();
    }

    @Override
    public void setZipped(boolean b) throws IOException
    {
      this.w.setZipped(b);
    }

    @Override
    public Version version()
    {
      return this.version;
    }

    @Override
    public void setVersion(Version version) throws IOException
    {
      // Stores a copy built from the string form rather than the caller's instance.
      this.version = new Version(version.toString());
    }
    
    /**
     * Uses the preferred symbol unless taken; otherwise tries the first letter followed by 0, 1, 2
     * and so on. Example: if c and c0 are taken, the key becomes c1.
     */
    private String newModuleKey(BModule mod)
    {
      // first try prefered symbol
      String s = mod.getPreferredSymbol();
      int i = 0;
      while (keys.get(s) != null)
      {
        s = "" + s.charAt(0) + (i++);
      }
      keys.put(s, s);
      modules.put(mod.getModuleName(), s);
      return s;
    }
    
    /**
     * Set the ObjectEncoder that manages encrypted values.
     */
    public void setBogPasswordObjectEncoder(BogPasswordObjectEncoder bogPasswordObjectEncoder)
    {
      this.bogPasswordObjectEncoder = bogPasswordObjectEncoder;
    }
    
    /**
     * Get the object encoder that manages encrypted values.
     */
    public BogPasswordObjectEncoder getBogPasswordObjectEncoder()
    {
      return this.bogPasswordObjectEncoder;
    }
    
    /**
     * Set the pass phrase used for encrypting/decrypting encoded passwords. The
     * phrase, if supplied, is used to generate a key used to encrypt/decrypt values.
     */
    public void setPassPhrase(Optional<BPassword> phrase)
    {
      // Read only by encodeDocument, so it must be set before the document is encoded.
      this.passPhrase = phrase;
    }
    
    public static String marshal(BValue v)
      throws IOException
    {
      return marshal(v, PasswordEncodingContext.makeNone());
    }

    public static String marshal(BValue v, Context cx)
            throws IOException
    {
      // The value element is written to memory, and close flushes the writer before the bytes are
      // read; the bytes become a string with the platform default charset.
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ValueDocEncoder encoder = new ValueDocEncoder(new BogEncoderPlugin(out, cx), cx);
      encoder.encode(v);
      encoder.close();
      return new String(out.toByteArray());
    }

    public XWriter getWriter()
    {
      // Exposes the underlying writer so callers can write around the encoded content.
      return w;
    }
  }

  public interface IEncoderPlugin extends AutoCloseable
  {
    /**
     * The implementation writes any framing and must call back xe.encode for the body.
     */
    IEncoderPlugin encodeDocument(final ValueDocEncoder xe, BValue obj) throws IOException;

    IEncoderPlugin start(String s) throws IOException;

    IEncoderPlugin startArray(String s) throws IOException;

    IEncoderPlugin endArray() throws IOException;

    IEncoderPlugin end() throws IOException;

    IEncoderPlugin end(String s) throws IOException;

    IEncoderPlugin endAttr() throws IOException;

    IEncoderPlugin key(String s) throws IOException;

    IEncoderPlugin attr(String k, boolean val) throws IOException;

    IEncoderPlugin attr(String k, double val) throws IOException;

    IEncoderPlugin attr(String k, String v) throws IOException;

    IEncoderPlugin attrSafe(String k, String v) throws IOException;

    /**
     * The default always throws, so plugins that do not override it abort on the first encoding
     * error.
     */
    default boolean processEncodingException(BObject problematicObject, Exception enCodingException) throws IOException
    {
      throw ((enCodingException instanceof IOException) ? (IOException)enCodingException : new IOException(enCodingException));
    }
    
    IEncoderPlugin value(String s) throws IOException;

    IEncoderPlugin comment(String comment) throws IOException;

    IEncoderPlugin incrementIndent() throws IOException;

    IEncoderPlugin decrementIndent() throws IOException;

    IEncoderPlugin indent() throws IOException;

    int getIndent();

    IEncoderPlugin newLine() throws IOException;

    IEncoderPlugin encodeType(Type type) throws IOException;

    void flush() throws IOException;

    void close() throws IOException;

    boolean isZipped();

    void setZipped(boolean b) throws IOException;
    
    /**
     * Plugins without versioning report Version.NULL and reject setVersion with
     * UnsupportedOperationException.
     */
    default Version version() 
    {
      return Version.NULL;
    }
    
    default void setVersion(Version version) throws IOException 
    {
      throw new UnsupportedOperationException();
    }
  }


}
