/*
 * Decodes a Baja object graph, stored as XML, into a tree of BValue objects, with each nested slot
 * attached to its parent as it is read. A ValueDocDecoder drives a recursive slot parser over an
 * IDecoderPlugin; the built-in BogDecoderPlugin wraps an XParser and supplies the element cursor,
 * warnings, errors and password handling. decodeDocument has the plugin read and check the
 * bajaObjectGraph header, prepare a password context, and then call decode() for the root value
 * element. Types are created through an ITypeResolver: "m" attributes bind a module symbol to
 * loaded module parts in the plugin's maps, and "t" attributes later name types through those
 * symbols. The decoder's context and the plugin's module maps are shared, changing state that
 * decodeDocument and the resolver update while parsing runs.
 */
package javax.baja.io;

import com.tridium.nre.security.EncryptionKeySource;
import com.tridium.nre.security.ISecretBytesSupplier;
import com.tridium.nre.security.io.BogPasswordObjectEncoder;
import com.tridium.nre.util.IElement;
import com.tridium.sys.Nre;
import com.tridium.sys.module.NModule;
import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.util.SimpleFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Logger;

import javax.baja.category.BCategoryMask;
import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.security.BIPasswordValidator;
import javax.baja.security.BPassword;
import javax.baja.security.PasswordEncodingContext;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.ModuleException;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;
import javax.baja.xml.XParser;

/**
 * Most cursor and diagnostic calls are forwarded unchanged to the plugin, so subclasses and
 * resolvers can work with the stream through the decoder; closing the decoder closes the plugin.
 */
public class ValueDocDecoder
  implements AutoCloseable
{

  /**
   * Turns a type plus its string encoding into a BSimple, always using this decoder's current
   * context; both patched simple values and the "x" facets attribute go through it.
   */
  private final SimpleFactory simpleFactory = new SimpleFactory();

  /**
   * The string must hold a single value element and not a whole document: the plugin's unmarshal
   * skips the header, so a bajaObjectGraph root would reach the unknown-element branch and fail.
   */
  public static BValue unmarshal(String value) throws Exception {
    return BogDecoderPlugin.unmarshal(value);
  }

  public static BValue unmarshal(String value, Context context) throws Exception {
    return BogDecoderPlugin.unmarshal(value, context);
  }

  public static BValue unmarshal(String value, ITypeResolver typeResolver) throws Exception {
    return BogDecoderPlugin.unmarshal(value, typeResolver);
  }



  /**
   * A null resolver falls back to the shared default bog resolver, because
   * BogDecoderPlugin.setTypeResolver maps null to it.
   */
  public static BValue unmarshal(String value, ITypeResolver typeResolver, Context context) throws Exception {
    return BogDecoderPlugin.unmarshal(value, typeResolver, context);
  }

  /**
   * Create with the format specific decoder plugin.
   */
  public ValueDocDecoder(IDecoderPlugin plugin)
    throws Exception
  {
    // With a null context, decodeDocument builds one from the key source named in the document
    // header.
    this(plugin, null);
  }

  /**
   * Create with the format specific decoder plugin.
   */
  public ValueDocDecoder(IDecoderPlugin plugin, Context context)
    throws Exception
  {
    // The plugin is fixed for the decoder's lifetime, while context stays mutable because
    // BogDecoderPlugin.decodeDocument replaces it before the body is parsed.
    this.plugin = plugin;
    this.context = context;
  }

  /**
   * Create with the BOrd to the object graph file
   */
  public ValueDocDecoder(BOrd ord)
    throws Exception
  {
    // The ord is resolved at once and its target cast to BIFile, so an ord to anything that is not
    // a file fails while the decoder is being built.
    this(new BogDecoderPlugin(ord));
  }

  /**
   * Create with the BIFile to object graph file
   */
  public ValueDocDecoder(BIFile file)
    throws Exception
  {
    this(new BogDecoderPlugin(file));
  }

  /**
   * Create with the BIFile to object graph file with a custom Context
   */
  public ValueDocDecoder(BIFile file, Context context)
    throws Exception
  {
    this(new BogDecoderPlugin(file), context);
  }

  /**
   * Create with the File to object graph file.
   */
  public ValueDocDecoder(File file)
    throws Exception
  {
    this(new BogDecoderPlugin(file));
  }

  /**
   * Create with the InputStream to object graph data.
   */
  public ValueDocDecoder(InputStream in)
    throws Exception
  {
    // Delegates with a null context; the stream is handed straight to an XParser with no added
    // buffering.
    this(in, null);
  }

  /**
   * Create with the InputStream to object graph data with a custom Context.
   */
  public ValueDocDecoder(InputStream in, Context context)
    throws Exception
  {
    this(new BogDecoderPlugin(in), context);
  }

  /**
   * This method returns the type resolver for this bog plugin. The type
   * resolver deals with handling the resolution of a module part (flat
   * file) to a module. By default, this is the default bog type
   * resolver {@link BogTypeResolver}. See the option method {@link
   * #setTypeResolver}.
   */
  public final ITypeResolver getTypeResolver() {
    // The resolver is held by the plugin and not by the decoder, so every decoder wrapping the
    // same plugin sees the same resolver.
    return plugin.getTypeResolver();
  }

  /**
   * This method sets the type resolver for this bog plugin. The type
   * resolver deals with handling the resolution of a module part (flat
   * file) to a module. By default, this is the default bog type
   * resolver {@link BogTypeResolver}.
   */
  public final void setTypeResolver(ITypeResolver typeResolver) {
    // For BogDecoderPlugin, passing null restores the shared defaultTypeResolver instead of
    // storing null.
    plugin.setTypeResolver(typeResolver);
  }

  /**
   * Decode the document.
   */
  public BValue decodeDocument()
    throws Exception
  {
    // Closes the plugin once decoding finishes, so a decoder can decode one document only.
    return decodeDocument(true);
  }

  /**
   * Decode the document and optionally close the plugin afterwards.
   */
   public BValue decodeDocument(boolean autoClose)
     throws Exception
   {
     try
     {
       // The plugin reads the header, installs the password context and calls back into decode()
       // for the root; the finally block closes the plugin even when decoding throws.
       return plugin.decodeDocument(this);
     }
     finally
     {
       if (autoClose) plugin.close();
     }
   }

  /**
   * Decode next object from stream. It should be noted that this method
   * does not take a context.
   */
  public BValue decode()
     throws Exception
   {
    // Starts at the current element with no parent, so the element is a root and needs no "n"
    // attribute. expectError true makes a missing module, an unknown element, a primitive or a
    // failed instantiation throw instead of returning null. The caller must already have moved the
    // cursor onto an element start.
    return parseSlot(null, true);
  }

  /**
   * Get decoding plugin.
   */
  public final IDecoderPlugin getPlugin()
  {
    return plugin;
  }

//////////////////////////////////////////////////////////////////////////
// IDecoderPlugin
//////////////////////////////////////////////////////////////////////////

  public final IElement elem() { return plugin.elem(); }
  /**
   * Advances the underlying parser and returns the event code; parseSlots reads 1 as element
   * start, 2 as element end and -1 as end of input.
   */
  public final int next() throws Exception { return plugin.next(); }
  public final void skip() throws Exception { plugin.skip(); }
  public final void skip(int depth) throws Exception { plugin.skip(depth); }
  public final int type() { return plugin.type(); }
  public final int line() { return plugin.line(); }
  public final int column() { return plugin.column(); }
  public final void close() { plugin.close(); }
  public final int depth() { return plugin.depth(); }
  public final String getEncoding() throws IOException { return plugin.getEncoding(); }
  public final Version getVersion() throws IOException { return plugin.getVersion(); }
  public final boolean isZipped() throws IOException { return plugin.isZipped(); }
  public final IElement parse() throws Exception { return plugin.parse(); }
  public IElement parse(boolean child) throws Exception { return plugin.parse(child); }
  public final IElement parseCurrent() throws Exception { return plugin.parseCurrent(); }
  public final IElement parseCurrent(boolean child) throws Exception { return plugin.parseCurrent(child); }
  public final RuntimeException err(String msg, Throwable cause) { return plugin.err(msg, cause); }
  public final RuntimeException err(String msg) { return plugin.err(msg); }
  public final void warningAndSkip(String s) throws RuntimeException { plugin.warningAndSkip(s); }
  public final void warning(String s) { plugin.warning(s); }
  public final Logger getLog() { return plugin.getLog(); }
  public final void setLog(Logger log) { plugin.setLog(log); }
  public final int getWarningCount() { return plugin.getWarningCount(); }

//////////////////////////////////////////////////////////////////////////
// Callbacks
//////////////////////////////////////////////////////////////////////////

  /**
   * Callback during parseSlot() that an unknown element has been
   * encountered inside a BComponent.  This lets subclasses intercept and
   * handle class specific elements.  Default implementation generates a
   * warning and skips.
   */
  protected void decodingComponent(BComponent comp)
    throws Exception
  {
    // Skipping the rest of the unknown element keeps the parser positioned for the next sibling;
    // subclasses that override this must consume the element themselves.
    plugin.warningAndSkip("Unknown element <" + plugin.elem().name() + "> for decodingComponent");
  }

  /**
   * This callback is made after parseSlots() is complete for a slot
   */
  protected void parsingSlots(BComponent comp)
    throws Exception
  {
  }

  /**
   * Reads child elements until the parent's end tag. Any event other than start or end, such as
   * text, is rejected, and input ending early raises EOFException. Children are decoded with
   * expectError false, so a bad child is warned about and skipped rather than aborting the whole
   * parent.
   */
  private void parseSlots(final BObject parent) throws Exception
  {
    int type;
    while(true)
    {
      type = next();

      if (type == -1)
        throw new EOFException();
      else if (type == 2)
        break;
      else if (type != 1)
        throw err("Expected element start");

      // The cast only runs when a child element exists; a simple value with no nested elements
      // leaves the loop on its first end event.
      parseSlot((BComplex)parent, false);
    }
  }

  /**
   * Decodes the element at the cursor and, when parent is non-null, attaches the result to it.
   * Returns the value, or null when the element was skipped, named an existing action or topic, or
   * was a primitive written straight into the parent.
   */
  private BValue parseSlot(final BComplex parent, boolean expectError)
    throws Exception
  {
    if (type() != 1) throw err("Expected element start (" + type() + ")");
    IElement elem = elem();

    String elemName = elem.name().intern();
    // Elements p, a and t stand for property, action and topic slots; every other name goes to the
    // unknown-element branch at the bottom.
    switch (elemName) {
      case "p":
      case "a":
      case "t":
        String name = null, handle = null;
        String moduleName = null, typeSpec = null;
        String value = null;
        String flagsStr = null;
        BFacets facets = BFacets.NULL;
        String categoryStr = null;
        // Stays false unless stub is exactly "true"; false marks a decoded component's broker
        // properties as already loaded.
        boolean cache = false;

        // Unknown attribute keys are ignored, and a repeated key keeps its last value.
        for(int i= 0, sz = elem.attrSize(); i<sz; ++i) {
          String k = elem.attrName(i), v = elem.attrValue(i);
          switch (k) {
            case "n":
              name = v;
              break;
            case "h":
              handle = v;
              break;
            case "v":
              value = v;
              break;
            case "t":
              typeSpec = v;
              break;
            case "m":
              moduleName = v;
              break;
            case "f":
              flagsStr = v;
              break;
            case "x":
              // Facets are decoded as soon as the attribute is read, so invalid facets abort
              // before any slot lookup.
              facets = decodeFacets(v);
              break;
            case "c":
              categoryStr = v;
              break;
            case "stub":
              cache = v.equals("true");
          }
        }

        // An absent "f" attribute yields 0, but flagsStr still records that it was missing so
        // existing flags are left alone below.
        int flags = decodeFlags(flagsStr);

        if (moduleName != null)
        {
          // The "m" value takes the form symbol=part, for example "b=baja"; loading it registers
          // the symbol so later "t" values such as "b:Foo" can resolve.
          BModule m = plugin.getTypeResolver().loadModule(this, parent, name, moduleName, typeSpec);
                // When the resolver returns no module, the modules declared anywhere inside the
                // element are still loaded, so later references to their symbols can resolve.
                if (m == null)
          {
                  try {
                    // load the modules declared by all skipped child elements
                      IElement out = plugin.parseCurrent(false);
                    if (out instanceof BogElement ) {
                      XElem xelem = BogElement.class.cast(out).getXmlElement();
                      LinkedList<XElem> xelems = new LinkedList<>();
                      xelems.add(xelem);
                      while (!xelems.isEmpty()) {
                        XElem element = xelems.removeFirst();
                        String elementName = element.get("n", null);
                        String elementModule = element.get("m", null);
                        String elementT = element.get("t", null);
                        if (elementModule != null) {
                          plugin.getLog().fine("Loading module for skipped child element " + element );
                          plugin.getTypeResolver().loadModule(this, null, elementName, elementModule, elementT);
                        }
                        // Appending the children to the end of the queue makes the walk visit the
                        // tree level by level.
                        Collections.addAll(xelems, element.elems());
                      }
                    }
                  }
                  catch (RuntimeException e)
                  {
                    // Only the part after '=' is reported, so "b=baja" gives "Missing module
                    // baja"; the original runtime exception is then rethrown unchanged.
                    String moduleMsg = "Missing module " +
                      (moduleName.indexOf('=') != -1 ? moduleName.substring(moduleName.indexOf('=') + 1) : moduleName);
                    plugin.warning(moduleMsg);
                    throw e;
                  }
                  catch (Exception e)
                  {
                    // Checked failures become an XException that carries the parser's line and
                    // column.
                    plugin.warning("Missing module " + moduleName);
                    throw plugin.err("Missing module " +
                        (moduleName.indexOf('=') != -1 ? moduleName.substring(moduleName.indexOf('=') + 1) : moduleName));
                  }
                  // For a root decode a missing module is fatal; inside a parent it is logged only
                  // at fine level and decoding continues with the slot lookup.
                  if (expectError)
                  {
                    throw plugin.err
                      ("Missing module " +
                       (moduleName.indexOf('=') != -1 ? moduleName.substring(moduleName.indexOf('=') + 1) : moduleName));
                  }
                  else
                  {
                    plugin.getLog().fine("Missing module: " + moduleName);
                    // move on to next element
                  }
                }
        }

  // lookup property if already declared in instance
        Slot slot = null;
        // Only a child slot needs a name to look up; a root value has no parent and may omit "n".
        if (parent != null)
        {
          if (name == null) throw plugin.err("Missing \"n\" name attribute");
          slot = parent.getSlot(name);
        }

  // if slot already declared in parent/super class then
  // deal with flags, and if we don't need to create the
  // slot then skip past element now
        if (slot != null)
        {
          // Flags are written only when "f" was present, so a missing attribute does not clear the
          // slot's existing flags to 0.
          if (flagsStr != null)
          {
            parent.setFlags(slot, flags, Context.decoding);
          }
          // An action or topic that already exists carries only flags here, so the rest of its
          // element is skipped and null returned.
          if (!slot.isProperty())
          {
            plugin.skip();
            return null;
          }
        }
        else // missing frozen runtime slot
        {
          // Without a declared slot, only a p element can create a new dynamic slot; an unknown
          // action or topic is warned about and skipped.
          if (elemName.equals("a")) // action
          {
            plugin.warningAndSkip("Missing frozen action: " + name);
            return null;
          }
          else if (elemName.equals("t")) // topic
          {
            plugin.warningAndSkip("Missing frozen topic: " + name);
            return null;
          }
        }

        // prop is null for a root value or for a property the parent does not yet have, which
        // later becomes a dynamic slot.
        Property prop = (Property)slot;

  // try to decode boolean, int, long, float, double, or string property
        if (decodePrimitive(parent, prop, value))
        {
          // A primitive is written straight into the parent and has no value object to return,
          // which a root decode cannot accept.
          if (expectError) throw err("Encountered unexpected primitive");
          return null;
        }


  // else decode object value
        BValue child = null;
        // Holds the first resolver error so it can be rethrown if the retry below also fails.
        XException resolverEx = null;
        try
        {
          // The resolver returns the property default when "t" is absent, a new instance of the
          // named type, or null after warning and skipping.
          child = plugin.getTypeResolver().newInstance(this, parent, name, prop, typeSpec);
        }
  // retry with the module name that follows the module symbol
        catch (XException e)
        {
          resolverEx = e;
          try
          {
            if (moduleName != null)
            {
              // Drops the symbol from the type spec; for example m="b=baja" with t="b:Foo" retries
              // as "baja:Foo".
              String truncMod = moduleName.substring(moduleName.indexOf('=') + 1);
              String truncTypeSpec = truncMod + typeSpec.substring(typeSpec.indexOf(':'));
              child = plugin.getTypeResolver().newInstance(this, parent, name, prop, truncTypeSpec);
              if (child != null)
              {
                // When the retry succeeds, the symbol is mapped to the bare module name, for
                // example b to baja, for later elements that carry no "m".
                final String key = moduleName.substring(0, moduleName.indexOf('='));
                moduleKeyMap.put(key, truncMod);
              }
            }
            else
            {
              // Without an "m" attribute, the "t" prefix is looked up among symbols that succeeded
              // on an earlier retry; after b maps to baja, "b:Bar" becomes "baja:Bar".
              String module = moduleKeyMap.get(typeSpec.substring(0, typeSpec.indexOf(':')));
              String truncTypeSpec = module + typeSpec.substring(typeSpec.indexOf(':'));
              // The retry runs only when such a mapping exists; otherwise child stays null.
              if (module != null)
              {
                child = plugin.getTypeResolver().newInstance(this, parent, name, prop, truncTypeSpec);
              }
            }
          }
          catch (Exception ignore)
          {
          }

          // Errors from the retry are discarded; if no instance was made, the original resolver
          // error surfaces instead.
          if (child == null)
          {
            throw resolverEx;
          }
        }


        // no instance could be created
        if (child == null)
        {
          // A root decode reports only the type name after the colon, for example "Unable to
          // instantiate Foo" for "b:Foo".
          if (expectError)
          {
            throw err
              ("Unable to instantiate " +
              (typeSpec.indexOf(':') != -1 ? typeSpec.substring(typeSpec.indexOf(':') + 1) : typeSpec));
          }
          else
          {
            return null;
          }
        }

        // patch simple value
        if (child.isSimple() && value != null) // patching
        {
          // When a subclass lists the type, the "v" text is ignored and replaced by the encoding
          // of the type's default instance; the base check here never lists any type.
          if (isTypeBlackListed(child.getType()))
          {
            final BSimple defaultValue = (BSimple)child.getType().getInstance();
            // replace the existing value with a default instance.
            value = defaultValue.encodeToString();
          }
          // The instance from the resolver only supplies the type; the factory builds a new
          // BSimple from the text, which replaces it.
          child = decodeSimple(child, value);
        }

        // The "h" handle is applied even when absent, and a category mask is set only when "c" is
        // present.
        if (child.isComponent())
        {
          ((ComponentSlotMap)child.fw(1)).setHandle(handle);
          if (!cache) {
            ((ComponentSlotMap)child.fw(1)).setBrokerPropsLoaded(true);
          }
          if (categoryStr != null) {
            ((BComponent)child).setCategoryMask(BCategoryMask.make(categoryStr), Context.decoding);
          }
        }

        // if parent is null then this is a Bog document
        if (parent != null)
        {
          // The value is attached before its own children are parsed, so nested slots populate the
          // same instance the parent holds.
          if (prop != null)
          {
            // An existing property that is not frozen can only be a dynamic slot already on the
            // parent, such as one added by an earlier element with the same name, so it is
            // reported as a duplicate.
            if (!prop.isFrozen())
              throw plugin.err("Duplicate slot " + parent.getType().getTypeName() + "." + name);
            try
            {
              // Context.decoding marks the change as part of decoding rather than a normal edit.
              parent.set(prop, child, Context.decoding);
            }
            // otherwise we have a frozen property with default value
            // of wrong type; to be defensive, suppress such problems
            catch(Exception e)
            {
              // Any failure while setting a frozen property, for example a value of an
              // incompatible type, becomes a warning, and the element is skipped.
              plugin.warningAndSkip("Cannot set property " + parent.getType().getTypeName() + "." + name + ": " + e);
              return null;
            }
          }
          else // dynamic property
          {
            if (parent.isComponent())
            {
              // A new dynamic slot gets the flags and facets decoded from "f" and "x".
              parent.asComponent().add(name, child, flags, facets, Context.decoding);
            }
            else
            {
              // A parent that is not a component cannot take dynamic slots, so the element is
              // warned about and skipped.
              plugin.warningAndSkip("Missing slot " + parent.getType().getTypeName() + "." + name);
              return null;
            }
          }
        }

        //parse slots
        parseSlots(child);

        // callback to let sub-class handle component
        if (child.isComponent()) parsingSlots((BComponent)child);

        // The returned value is already attached to its parent, populated with its children and,
        // for a component, passed to parsingSlots.
        return child;

        // unknown elem
      default:
        // Inside a component, an unknown element goes to the decodingComponent hook so subclasses
        // can handle their own element names; elsewhere it is warned about and skipped.
        if (parent instanceof BComponent) {
          decodingComponent((BComponent)parent);
        } else {
          plugin.warningAndSkip("Unknown element <" + elemName + ">");
        }
        // For a root decode an unknown element is also fatal, after the hook or warning has run.
        if (expectError) throw err("Unknown element <" + elemName + ">");
        return null;
    }
  }

  /**
   * Writes "v" through the parent's typed setter when the slot exists and has a primitive type
   * access. Returns false for a root or new dynamic slot, a missing "v", or type access 7, which
   * leaves object decoding to the caller.
   */
  private boolean decodePrimitive(BComplex parent, Property prop, String value) throws Exception {
    if (prop != null && value != null) // check for primitives
    {
      if (prop.getTypeAccess() == 7) // not a primitive type
        return false;

      // Type access codes map to setters: 0 boolean, 2 int, 3 long, 4 float, 5 double, 6 string;
      // each text is parsed by the matching Baja type's decode.
      switch (prop.getTypeAccess()) {
        case 0:
          parent.setBoolean(prop, BBoolean.decode(value), Context.decoding);
          break;
        case 2:
          parent.setInt(prop, BInteger.decode(value), Context.decoding);
          break;
        case 3:
          parent.setLong(prop, BLong.decode(value), Context.decoding);
          break;
        case 4:
          parent.setFloat(prop, BFloat.decode(value), Context.decoding);
          break;
        case 5:
          parent.setDouble(prop, BDouble.decode(value), Context.decoding);
          break;
        case 6:
          parent.setString(prop, value, Context.decoding);
          break;
        default:
          // Any other code, such as 1, has no setter here and throws with the code as its message.
          throw new IllegalStateException("" + prop.getTypeAccess());
      }

      // end element
      if (next() != 2) {
        // A primitive p element may not have children; the event after the value must be its own
        // end tag.
        throw err("Expecting end of p element for simple property " + prop.getName());
      }

      // true tells parseSlot the element is fully consumed, end tag included.
      return true;
    }
    else
    {
      return false;
    }
  }


  /**
   * Uses the decoder's context at call time, so type decoders see whatever context decodeDocument
   * installed. The method is protected, so subclasses can replace how simple values are built.
   */
  protected BSimple decodeSimple(BObject child, String value)
  {
    try
    {
      return (BSimple)simpleFactory.make(child.getType(), value, context);
    }
    catch (Exception e)
    {
      Type type = child.getType();
      // The error quotes the raw text, for example "Invalid Foo: 'abc'", and keeps the factory's
      // exception as its cause.
      throw plugin.err
        ("Invalid " + type.getTypeName() + ": '" + value + "'", e);
    }
  }

  /**
   * Decode string encoded flags into bitset.
   */
  private int decodeFlags(String x)
  {
    // Null means the attribute was absent and gives no flags.
    if (x == null) return 0;
    return Flags.decodeFromString(x);
  }

  /**
   * Decode string encoded facets into BFacets.
   */
  private BFacets decodeFacets(String x)
  {
    try
    {
      if (x == null) return BFacets.NULL;
      // Facets are made through the same factory and context as simple values.
      return (BFacets)simpleFactory.make(BFacets.TYPE, x, context);
    }
    catch (Exception e)
    {
      // Any factory failure becomes an XException with the parser's position.
      throw plugin.err("Invalid facets " + x, e);
    }
  }

  /**
   * Protected so subclasses and the nested resolver can reach the plugin directly.
   */
  protected final IDecoderPlugin plugin;
  /**
   * Stays null until a constructor sets it or decodeDocument installs a password-aware context.
   */
  private Context context = null;

//////////////////////////////////////////////////////////////////////////
// Security
//////////////////////////////////////////////////////////////////////////

  public boolean isTypeBlackListed(Type type)
  {
    // Returns false for every type; a subclass can override it so the "v" text of listed simple
    // types is replaced with defaults.
    return false;
  }

  /**
   * Check for password encoding information in BOG header and creates {@link BogPasswordObjectEncoder} object
   *
   * @param file being decoded
   * @return {@link BogPasswordObjectEncoder} object
   * @throws Exception
   */
  public static BogPasswordObjectEncoder getBogEncodingInfo(File file) throws Exception
  {
    // Reads only the header of the file; the streams are closed on exit, and the returned encoder
    // is left open for the caller.
    try (InputStream fi = new FileInputStream(file);
         InputStream bi = new BufferedInputStream(fi);
    )
    {
      BogDecoderPlugin decoderPlugin = new BogDecoderPlugin(bi);
      // readHeader requires a bajaObjectGraph root with version 1.0 or 4.0 and builds the encoder
      // from its attributes.
      decoderPlugin.readHeader();
      return decoderPlugin.getPasswordObjectEncoder();
    }
  }

  /// Type Resolver:::

  // module symbols mapped to the module names that resolved on retry
  private Map<String, String> moduleKeyMap = new HashMap<>();

  /**
   * ITypeResolver deals with handling the resolution of a module part
   * (flat file) to a module.
   * */
  public static interface ITypeResolver
  {

   /**
    * Load the module specified by the module attribute.
    *
    * @param parent may be null
    * @return the module instance
    * @throws XException If unable to load module.
    */
   public BModule loadModule(ValueDocDecoder decoder, BComplex parent, String name, String moduleName, String typeSpec);

   /**
    * Return a new instance of the specified class name which is a
    * valid BValue subclass. The implementation may vary depending on
    * whether the {@link Type} is declared on the component or not.
    *
    * @param parent may be null
    * @param name should never be null
    * @param prop may be null
    * @param typeSpec may be null - if parent is frozen and classname is null
    * @return the new component instance
    * @throws XException If unable to create instance.
    */
   public BValue newInstance(ValueDocDecoder decoder, BComplex parent, String name, Property prop, String typeSpec);

   /**
    * Tells the TypeResolver whether legacy encodings are to be skipped.
    *
    * @param skip whether legacy encodings should be skipped
    */
   public default void setSkipLegacyEncodings(boolean skip)
   {
   }

   /**
    * This method gets the flag indicating whether legacy encodings are
    * to be skipped.
    *
    * @return Whether legacy encodings should be skipped during the
    * deserialization.
    */
   public default boolean getSkipLegacyEncodings()
   {
     return false;
   }
  }

  /**
   * Default type resolver for bog documents.
   */
  public static class BogTypeResolver
    implements ITypeResolver
  {
    /**
     * Splits "m" at the first '=' and trims both parts, so " b = baja " gives symbol "b" and part
     * "baja". A value with no '=' makes substring fail, which the last catch reports as an invalid
     * module attribute.
     */
    public BModule loadModule(ValueDocDecoder decoder, BComplex parent, String name, String moduleName, String typeSpec)
    {
      try {
        int idx = moduleName.indexOf('=');
        String mnemonic = moduleName.substring(0,idx).trim();
        String partName = moduleName.substring(idx+1).trim();
        // All parts of the module are loaded; if none come back, the access to the first element
        // fails and is also reported as invalid.
        NModule[] mods = Nre.getModuleManager().loadModuleParts(partName);

        Map<RuntimeProfile, NModule> partMap = new HashMap<>();
        for (NModule mod: mods) {
          // Keyed by runtime profile, so a later part with the same profile overwrites an earlier
          // one.
          partMap.put(mod.getRuntimeProfile(), mod);
        }
        // Registering the symbol in the plugin's maps lets later "t" values use it for the rest of
        // the document.
        getModuleMap(decoder).put(mnemonic, partMap);
        getModuleNameMap(decoder).put(mnemonic, partName);
        return mods[0].bmodule();
      }
      catch(ModuleException me) {
        // Module loading failures keep their cause; every other exception is reported without one.
        throw decoder.plugin.err("Cannot load module '" + moduleName + "'", me);
      }
      catch(Exception e) {
        throw decoder.plugin.err("Invalid module attribute '" + moduleName + "'");
      }
    }

    /**
     * Creates the value for one element, returning null after a warning and skip when a type or
     * frozen property is missing; XException from this method signals a hard failure.
     */
    public BValue newInstance(ValueDocDecoder decoder, BComplex parent, String name, Property prop, String typeSpec)
    {

      // check if property does not have explicitly decoded value
      if (typeSpec == null)
      {
        // With no "t", a known property decodes to its default value, which simple patching or
        // child slots may then change.
        if (prop != null)
        {
          return prop.getDefaultValue();
        }
        else  // can't create missing frozen property with no typespec
        {
          decoder.plugin.warningAndSkip("Missing frozen property: " + name);
          return null;
        }
      }

      // otherwise try to load explicitly declared module and type
      try
      {
        int colon = typeSpec.indexOf(':');
        // The colon must exist and not be first, so "Foo" and ":Foo" are both rejected.
        if (colon <= 0) throw decoder.plugin.err("Invalid typespec '" + typeSpec + "'");
        String moduleSymbol = typeSpec.substring(0, colon);
        String typeName = typeSpec.substring(colon + 1);

        // The symbol must have been declared by an earlier "m" attribute read by this plugin.
        Map<RuntimeProfile, NModule> partMap = getModuleMap(decoder).get(moduleSymbol);
        if (partMap == null) throw decoder.plugin.err("Undeclared module symbol: " + moduleSymbol, new ModuleNotFoundException(moduleSymbol));

        // The first part that declares the type wins; parts are visited in HashMap order.
        for (NModule m : partMap.values()) {
          if (m.hasType(typeName)) {
            return typeResolverNewInstance(m, typeName);
          }
        }

        // take first module you find
        Iterator<NModule> it = getModuleMap(decoder).get(moduleSymbol).values().iterator();
        // When no part declares the type, the name is tried against the swap table under the
        // module name of an arbitrary part.
        if (it.hasNext()) {
          return newSwapInstance(it.next().getModuleName(), typeName);
        }

        throw new TypeNotFoundException(typeSpec);
      }
      catch(XException e)
      {
        // Errors already built by err are rethrown as they are, so the catch-all below does not
        // wrap them again.
        throw e;
      }
      catch (TypeNotFoundException tnfe)
      {
        // A missing type is only a warning; parseSlot then sees null and throws "Unable to
        // instantiate" only for a root decode.
        decoder.plugin.warningAndSkip("Type \"" + tnfe.getMessage() + "\" not found: " + name);
        return null;
      }
      catch(Throwable e)
      {
        throw decoder.plugin.err("Cannot instantiate type '" + typeSpec + "'", e);
      }
    }

  /////:: Add-ins
    public Map<String, Map<RuntimeProfile, NModule>> getModuleMap(ValueDocDecoder d) {
      // The cast ties these helpers to BogDecoderPlugin; a decoder with another plugin gets a
      // ClassCastException here.
      return BogDecoderPlugin.class.cast(d.plugin).modules;
    }

    /**
     * Returns a fresh array of all parts for the symbol, or null when the symbol was never
     * declared.
     */
    public NModule[] getMappedModules(ValueDocDecoder d, String mnemonic) {
      if (getModuleMap(d).containsKey(mnemonic)) {
        ArrayList<NModule> modules = new ArrayList<>();
        getModuleMap(d).get(mnemonic).values().forEach(modules::add);
        return modules.toArray(new NModule[modules.size()]);
      }
      return null;
    }

    /**
     * Returns null both when the symbol is unknown and when no part has that runtime profile.
     */
    public NModule getMappedModule(ValueDocDecoder d, String mnemonic, RuntimeProfile rt) {
      if (getModuleMap(d).containsKey(mnemonic)) {
        return getModuleMap(d).get(mnemonic).get(rt);
      }
      return null;
    }

    /**
     * Keys entries by module name rather than symbol, merging parts into any map already stored
     * under that name.
     */
    public void updateModuleMap(ValueDocDecoder d, NModule[] modules) {
      for (NModule m : modules) {
        Map<RuntimeProfile, NModule> partMap = getModuleMap(d).get(m.getModuleName());
        if (partMap == null) {
          partMap = new HashMap<>();
          getModuleMap(d).put(m.getModuleName(), partMap);
        }
        partMap.put(m.getRuntimeProfile(), m);
      }
    }

    public Map<String, String> getModuleNameMap(ValueDocDecoder d) {
      return BogDecoderPlugin.class.cast(d.plugin).moduleNamesBySymbol;
    }
  }
  /**
   * A type missing from the module falls back to the swap table, which may still produce an
   * instance or throw TypeNotFoundException.
   */
  public static BValue typeResolverNewInstance(NModule module, String typeName) {
    Type type;
    try {
      type = module.getType(typeName);
    } catch (TypeNotFoundException tnf) {
      return newSwapInstance(module.getModuleName(), typeName);
    }
    return (BValue) type.getInstance();
  }
  /**
   * Map of type names to those that would have the type swapped.
   */
  static private final Map<String, String> typeSwapMap = new HashMap<>();
  /**
   * Read once at class load from the system property niagara.decodeTypeSwap; any value other than
   * exactly "true" turns swapping off.
   */
  static private final boolean decodeTypeSwap;
  static  {

    // Maps a type name in module:type form to the type whose instance is created in its place.
    typeSwapMap.put("niagaraDriver:NiagaraVirtualGateway"
        , "niagaraDriver:NiagaraVirtualDeviceExt");

    decodeTypeSwap = AccessController.doPrivileged(
            (PrivilegedAction<String>) () -> System.getProperty("niagara.decodeTypeSwap", "true")
    ).equals("true");
  }
  /**
   * Builds the lookup key as module:type; only keys in the table yield an instance, and every
   * other case throws TypeNotFoundException carrying that key.
   */
  static BValue newSwapInstance(String moduleName, String type) {
    final String key = String.format("%s:%s", moduleName, type);
    if (decodeTypeSwap) {
      String swapTypeName = typeSwapMap.get( key );
      if( null != swapTypeName ) {
        return (BValue)Sys.getType(swapTypeName).getInstance();
      } else {
        throw new TypeNotFoundException(key);
      }
    } else {
      throw new TypeNotFoundException(key);
    }
  }
  /**
   * Format specific decoder plugin.
   */
  public static interface IDecoderPlugin
    extends AutoCloseable
  {

    public BValue decodeDocument(ValueDocDecoder decoder) throws Exception;

    /**
     * Advances the cursor and returns the new event code, which parseSlots reads as 1 start, 2 end
     * and -1 end of input.
     */
    public int next() throws Exception;

    public IElement elem();


    public void skip() throws Exception;

    public void skip(int depth) throws Exception;

    public int type();

    public int line();

    public int column();

    public void close();

    public int depth();

    public String getEncoding() throws IOException;

    public boolean isZipped() throws IOException;

    /**
     * Plugins without version information report Version.NULL.
     */
    public default Version getVersion() throws IOException { return Version.NULL; }

    public IElement parse() throws Exception;

    public IElement parse(boolean options) throws Exception;

    public IElement parseCurrent() throws Exception;

    public IElement parseCurrent(boolean options) throws Exception;

    public ITypeResolver getTypeResolver();

    public void setTypeResolver(ITypeResolver tr);

    /**
     * These build exceptions without throwing them; callers write "throw err(...)".
     */
    public RuntimeException err(String msg, Throwable cause);

    public RuntimeException err(String msg);

    /**
     * Implementations must consume the current element so decoding can resume at the next sibling.
     */
    public void warningAndSkip(String s) throws RuntimeException;

    public void warning(String s);

    public Logger getLog();

    public void setLog(Logger log);

    public int getWarningCount();

    /**
     * BogDecoderPlugin replaces this default with the validator built from its header.
     */
    public default BIPasswordValidator getPassPhraseValidator()
    {
      return BPassword.DEFAULT;
    }
  }
  /**
   * IElement wrapper around an XML element.
   */
  public static final class BogElement
    implements IElement
  {
    private BogElement(XElem elem)
    {
      this.elem = elem;
    }

    public static BogElement make(XElem elem)
    {
      // Maps a null XML element to null, so cursor calls pass "no element" through unchanged.
      return (elem == null) ? null : new BogElement(elem);
    }

    public String name() { return elem.name(); }
    public String get(String key) { return elem.get(key); }
    public String get(String key, String def) { return elem.get(key, def); }
    public int geti(String key) { return elem.geti(key); }
    public int geti(String key, int def) { return elem.geti(key, def); }
    public double getd(String key) { return elem.getd(key); }
    public double getd(String key, double def) { return elem.getd(key, def); }
    public float getf(String key) { return elem.getf(key); }
    public float getf(String key, float def) { return elem.getf(key, def); }
    public long getl(String key) { return elem.getl(key); }
    public long getl(String key, long def) { return elem.getl(key, def); }
    public int attrSize() { return elem.attrSize(); }
    public String attrName(int index) { return elem.attrName(index); }
    public String attrValue(int index) { return elem.attrValue(index); }
    /**
     * Wraps a copy of the XML element in a new BogElement.
     */
    public IElement copy() { return make(elem.copy()); }

    public String toString() { return elem.toString(); }

    /**
     * Exposes the XML tree so parseSlot can walk nested module declarations.
     */
    public XElem getXmlElement() { return elem; }

    private final XElem elem;
  }
  /**
   * Internal plugin for decoding XML.
   */
  public static final class BogDecoderPlugin
    implements IDecoderPlugin
  {
    public BogDecoderPlugin(InputStream in)
      throws Exception
    {
      this(in, null);
    }

    public BogDecoderPlugin(BOrd ord)
      throws Exception
    {
      // The ord must resolve to a BIFile; the file's stream is then buffered.
      this((BIFile)ord.resolve().get());
    }

    public BogDecoderPlugin(BIFile file)
      throws Exception
    {
      this(new BufferedInputStream(file.getInputStream()));
    }

    public BogDecoderPlugin(File file)
      throws Exception
    {
      this(new BufferedInputStream(new FileInputStream(file)));
    }

    public BogDecoderPlugin(InputStream in, Context context)
      throws Exception
    {
      // The parser is created eagerly over the stream; nothing is read until next or readHeader.
      this.parser = XParser.make(in);
      // With a context that holds an encryption key, an encoder is prepared here, although
      // readHeader later replaces it from the header.
      initPasswordHandling(context);
    }

    public BogDecoderPlugin(BOrd ord, Context context)
      throws Exception
    {
      this((BIFile)ord.resolve().get(), context);
    }

    public BogDecoderPlugin(BIFile file, Context context)
      throws Exception
    {
      this(new BufferedInputStream(file.getInputStream()), context);
    }

    public BogDecoderPlugin(File file, Context context)
      throws Exception
    {
      this(new BufferedInputStream(new FileInputStream(file)), context);
    }

    private void initPasswordHandling(Context context)
      throws Exception
    {
      // Without a context the encoder stays the "none" encoder set by the field initializer.
      if( null != context )
      {
        try
        {
          PasswordEncodingContext encContext = PasswordEncodingContext.from(context);
          if( encContext.hasEncryptionKey() )
          {
            // Built in a privileged block from the context's key supplier.
            passwordObjectEncoder = AccessController
              .doPrivileged((PrivilegedExceptionAction<BogPasswordObjectEncoder>)() ->
                              BogPasswordObjectEncoder
                                .make((ISecretBytesSupplier)encContext.getEncryptionKey().get())
              );
          }
        }
        catch(PrivilegedActionException e)
        {
          // An IOException cause is rethrown as it is; any other cause is wrapped in a new
          // IOException.
          if( e.getCause() instanceof IOException )
          {
            throw (IOException)e.getCause();
          }
          throw new IOException(e.getCause());
        }
      }
    }

    /**
     * Moves to the first event and requires a bajaObjectGraph root; it must run before any body
     * element is parsed.
     */
    public Version readHeader() throws Exception{
      next();
      IElement elem = elem();
      if (!elem.name().equals("bajaObjectGraph")) throw err("Root element must be \"bajaObjectGraph\"");

      String verStr = elem.get("version");
      // Only "1.0" and "4.0" are accepted; a missing version attribute is not given a default
      // here.
      if (verStr.equals("1.0") || verStr.equals("4.0"))
      {
        // nothing to do
      }
      else
      {
        throw err("Unsupported version (" + verStr + "): supported versions are 1.0, 4.0");
      }
      version = new Version(verStr);

      //create password Encoder
      passwordObjectEncoder = BogPasswordObjectEncoder.parseBogHeader(elem, reversibleEncodingKeySource);
      // if there's PBEEncodingInfo, create the validator
      passPhraseValidator = BIPasswordValidator.fromPBEValidator(passwordObjectEncoder.getPbeEncodingInfo());

      return version;
    }

    @Override
    public BIPasswordValidator getPassPhraseValidator()
    {
      return passPhraseValidator;
    }

    public BogPasswordObjectEncoder getPasswordObjectEncoder()
    {
      return passwordObjectEncoder;
    }

    public void setPasswordObjectEncoder( BogPasswordObjectEncoder bogObjectEncoder )
    {
      // null is rejected at once, so close can always reach an encoder.
      Objects.requireNonNull(bogObjectEncoder);
      passwordObjectEncoder = bogObjectEncoder;
    }

    public void setReversibleEncodingKeySource(EncryptionKeySource keySource)
    {
      reversibleEncodingKeySource = keySource;
    }

    /**
     * Used only for documents whose key source is external; an empty value means no decryption key
     * is set.
     */
    public void setPassPhrase( Optional<BPassword> passPhrase )
    {
      this.passPhrase = passPhrase;
    }

    /**
     * Reads the header, prepares a password context from the header's key source, decodes the
     * single root value, then checks that the root's end tag follows.
     */
    public BValue decodeDocument(ValueDocDecoder decoder) throws Exception {
      readHeader();
      // Documents whose key source is not the keyring get a new encoding context based on the
      // decoder's context.
      if( !passwordObjectEncoder.getKeySource().equals(EncryptionKeySource.keyring) )
      {
        PasswordEncodingContext ctx
          = PasswordEncodingContext.from(decoder.context);
        try
        {
          AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() -> {
            // For a shared key source, the decryption key comes from passPhraseToKey with a null
            // pass phrase, and encryption is left undefined.
            if( passwordObjectEncoder.getKeySource().equals(EncryptionKeySource.shared) )
            {
              ctx.setDecryptionKey(EncryptionKeySource.external,
                              Optional.of(passwordObjectEncoder.passPhraseToKey(null)));
              ctx.setEncryptionUndefined();
            }
            else if( passwordObjectEncoder.getKeySource().equals(EncryptionKeySource.external) )
            {
              // For an external key source, a supplied pass phrase must pass the header's
              // validator; a mismatch aborts decoding with "Encryption pass phrase does not
              // match".
              ctx.setEncryptionUndefined();
              if( passPhrase.isPresent() )
              {
                if( !getPassPhraseValidator().validate(passPhrase.get().getValue()) )
                {
                  throw new BajaRuntimeException("Encryption pass phrase does not match");
                }
                ctx.setDecryptionKey(EncryptionKeySource.external,
                                Optional.of(passwordObjectEncoder.passPhraseToKey(passPhrase.get().getSecretChars())));
              }
              else // don't bother with decryption
              {
                // Without a pass phrase an empty decryption key is set.
                ctx.setDecryptionKey(EncryptionKeySource.external, Optional.empty());
              }
            }
            return null;
          });
        } catch (PrivilegedActionException e)
        {
          // Runtime causes are rethrown as they are; checked causes are wrapped in
          // BajaRuntimeException.
          if (e.getCause() instanceof RuntimeException)
            throw (RuntimeException)e.getCause();
          throw new BajaRuntimeException(e.getCause());
        }
        // The prepared context is installed unless the caller's own context already holds it.
        if ( null == decoder.context || ctx.getBase() == decoder.context )
        {
          decoder.context = ctx;
        }
      }
      else
      {
        // For keyring documents, a fresh keyring context is made, or the caller's context is
        // adapted for keyring use.
        if ( null == decoder.context )
        {
          decoder.context = PasswordEncodingContext.makeKeyring();
        }
        else
        {
          decoder.context = PasswordEncodingContext.updateForKeyring(decoder.context);
        }
      }
      // Moves past the header element onto the root value element that decode expects.
      next();
      BValue value = decoder.decode();
      // After the root value's end tag, the next event must be the bajaObjectGraph end tag, so a
      // document holds exactly one root value.
      next();
      if (type() != 2 || !elem().name().equals("bajaObjectGraph"))
      {
        throw err("Expected end tag for \"bajaObjectGraph\"");
      }
      return value;
    }

    public int next() throws Exception { return parser.next(); }
    public IElement elem() { return BogElement.make(parser.elem()); }
    public void skip() throws Exception { parser.skip(); }
    public void skip(int depth) throws Exception { parser.skip(depth); }
    public int type() { return parser.type(); }
    public int line() { return parser.line(); }
    public int column() { return parser.column(); }
    /**
     * Closes both the parser and the password encoder; decodeDocument(true) reaches this through
     * its finally block.
     */
    public void close()
    {
      parser.close();
      passwordObjectEncoder.close();
    }
    public int depth() { return parser.depth(); }
    public String getEncoding() throws IOException { return parser.getEncoding(); }
    public boolean isZipped() throws IOException { return parser.isZipped(); }
    public Version getVersion() throws IOException { return version; }
    public IElement parse() throws Exception { return BogElement.make(parser.parse()); }
    public IElement parse(boolean options) throws Exception { return BogElement.make(parser.parse(options)); }
    public IElement parseCurrent() throws Exception { return BogElement.make(parser.parseCurrent()); }
    public IElement parseCurrent(boolean options) throws Exception { return BogElement.make(parser.parseCurrent(options)); }

    public ITypeResolver getTypeResolver()
    {
      return typeResolver;
    }

    public void setTypeResolver(ITypeResolver tr)
    {
      // null restores the shared default resolver.
      if (tr == null)
      {
        typeResolver = defaultTypeResolver;
      }
      else
      {
        typeResolver = tr;
      }
    }

    public RuntimeException err(String msg, Throwable cause)
    {
      // Each error carries the parser's current line and column, which point at where decoding
      // stopped.
      return new XException(msg, parser.line(), parser.column(), cause);
    }

    public RuntimeException err(String msg)
    {
      return new XException(msg, parser.line(), parser.column());
    }

    public void warningAndSkip(String s)
      throws RuntimeException
    {
      warning(s); // always skip so the parser stays in sync
      // XException passes through unchanged; other exceptions from skip are wrapped in it.
      try { skip(); } catch(XException e) {throw e;}  catch(Exception e) {throw new XException(e);}
    }

    public void warning(String s)
      throws RuntimeException
    {
      // Appends the position, for example "Missing slot Foo.bar [12:5]", and counts the warning.
      log.warning(s + " [" + parser.line() + ':' + parser.column() + ']');
      warningCount++;
    }

    public Logger getLog() { return log; }
    public void setLog(Logger log) { this.log = log; }
    public int getWarningCount() { return warningCount; }

    public XParser getXmlParser() { return parser; }

    private final XParser parser;
    /**
     * Maps a module symbol to its loaded parts, keyed by runtime profile; filled by
     * BogTypeResolver.loadModule.
     */
    private final Map<String, Map<RuntimeProfile, NModule>> modules =
      new HashMap<>();

    /**
     * Maps a module symbol to its part name, such as b to baja.
     */
    private final Map<String, String> moduleNamesBySymbol =
      new HashMap<>();

    /**
     * Each plugin starts with its own resolver instance, while setTypeResolver(null) switches to
     * the shared default.
     */
    private ITypeResolver typeResolver = new BogTypeResolver();
    public static final  ITypeResolver defaultTypeResolver = new BogTypeResolver();
    private static final Logger defaultLog = Logger.getLogger("sys.xml");
    private Logger log = defaultLog;
    private int warningCount;

    /**
     * Replaced by readHeader; the default is BPassword.DEFAULT.
     */
    protected BIPasswordValidator passPhraseValidator = BPassword.DEFAULT;
    protected EncryptionKeySource reversibleEncodingKeySource = EncryptionKeySource.undefined;
    /**
     * Starts as the "none" encoder so close and key-source checks always have an encoder.
     */
    protected BogPasswordObjectEncoder passwordObjectEncoder = BogPasswordObjectEncoder.makeNone();
    private Optional<BPassword> passPhrase = Optional.empty();
    /**
     * Null until readHeader runs, so getVersion returns null before the header is read.
     */
    protected Version version;


    public static BValue unmarshal(String value) throws Exception {
      // Uses the default resolver with a "none" password context.
      return unmarshal(value, BogDecoderPlugin.defaultTypeResolver,PasswordEncodingContext.makeNone());
    }

    public static BValue unmarshal(String value, ITypeResolver typeResolver) throws Exception {
      return unmarshal(value, typeResolver, PasswordEncodingContext.makeNone());
    }

    public static BValue unmarshal(String value, Context context) throws Exception {
      return unmarshal(value, BogDecoderPlugin.defaultTypeResolver, context);
    }
    public static BValue unmarshal(String value, ITypeResolver typeResolver, Context context) throws Exception {
      // The string is turned into bytes with the platform default charset before XML parsing.
      BogDecoderPlugin plugin = new BogDecoderPlugin(new ByteArrayInputStream(value.getBytes()), context);
      // The same context goes to both plugin and decoder; no header is read, so decoder.context is
      // never replaced.
      ValueDocDecoder decoder = new ValueDocDecoder(plugin, context);

      decoder.plugin.setTypeResolver(typeResolver);
      // Positions the cursor on the first element, which decode then treats as a root with
      // expectError true.
      decoder.plugin.next();
      BValue decodeValue = decoder.decode();
      return decodeValue;
    }


  }

}
