package javax.baja.sys;

import javax.baja.agent.AgentList;
import javax.baja.data.BIDataValue;
import javax.baja.spy.SpyWriter;
import javax.baja.util.Lexicon;

/**
 * BObject is the root of all Object classes.
 *
 * @see BIObject
 */
public abstract class BObject
  implements BIObject
{
////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BObject.class);
  private static final BIcon icon = BIcon.std("object.png");

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////
  
  protected BObject()
  {
  }

/**
 * Return true if the object is a BValue.
 */
  public final boolean isValue() { return this instanceof BValue; }

/**
 * Return true if the object is a BSimple.
 */
  public final boolean isSimple() { return this instanceof BSimple; }

/**
 * Return true if the object is a BComplex.
 */
  public final boolean isComplex() { return this instanceof BComplex; }

/**
 * Return true if the object is a BStruct.
 */
  public final boolean isStruct() { return this instanceof BStruct; }

/**
 * Return true if the object is a BComponent.
 */
  public final boolean isComponent() { return this instanceof BComponent; }

/**
 * Cast this to the given type (unchecked).
 */
  @Override
  public final <T extends BIObject> T as(Class<T> of)
  {
    // The cast is unchecked: a wrong class is only caught where the result is used, not here.
    return (T) this;
  }
  
/**
 * Cast this as a BObject.
 */
  public final BObject asObject() { return this; }
  
/**
 * Cast this as a BValue.
 */
  public final BValue asValue() { return (BValue)this; }
  
/**
 * Cast this as a BSimple.
 */
  public final BSimple asSimple() { return (BSimple)this; }

/**
 * Cast this as a BComplex.
 */
  public final BComplex asComplex() { return (BComplex)this; }

/**
 * Cast this as a BStruct.
 */
  public final BStruct asStruct() { return (BStruct)this; }

/**
 * Cast this as a BComponent.
 */
  public final BComponent asComponent() { return (BComponent)this; }

////////////////////////////////////////////////////////////////
// Obj
////////////////////////////////////////////////////////////////

/**
 * Equality is just an identity check (one instance 
 * equals itself and only itself).  Override in subclasses.
 *
 * @see #equivalent
 */
  public boolean equals(Object other)
  {
    // Subclasses that override equals should keep equivalent consistent, since equivalent falls
    // back to this.
    return this == other;
  }

/**
 * Return if the specified object is considered equivalent
 * to this object.  By default this is the same as equals().
 */
  public boolean equivalent(Object other)
  {
    return this.equals(other);
  }
  
  public boolean isNull() { return false; }

/**
 * Convert object to a data value.
 */
  public BIDataValue toDataValue() { return BString.make(toString()); }

/**
 * Convert this object to a string using default Context.
 */
  public final String toString() { return toString(null); }

/**
 * Convert this object to a string for the specified viewing context.
 */
  public String toString(Context cx)
  {
    // A null type falls back to the Java class name, so toString never depends on type loading
    // having finished.
    if (getType() != null)
      return getTypeDisplayName(cx);
    else
      return getClass().getName();
  }

/**
 * Convert this object to a debug string.
 */  
  public String toDebugString()
  {
    StringBuilder s = new StringBuilder();
    if (getType() != null)
      s.append(getType().toString());
    else 
      s.append(getClass().getName());
    // The identity hash tells apart distinct instances with the same type. It is written in base
    // 36 to keep it short, e.g. 1295 becomes "zz".
    int id = System.identityHashCode(this);
    s.append(':').append(Integer.toString(id, 36));
    if (isComponent())
    {
      s.append('[');
      BComponent c = as(BComponent.class);
      // A component that is not in a component space has no handle or path yet, so it is shown as
      // "unmounted".
      if (c.getComponentSpace() != null) 
        s.append("h:").append(c.getHandle()).append(" \"").append(c.toPathString()).append('"');
      else
        s.append("unmounted");
      s.append(']');
    }
    return s.toString();
  }

/**
 * Get the bindings for this object.
 */
  public final AgentList getAgents() { return getAgents(null); }

/**
 * Get the bindings for this object.
 */
  public AgentList getAgents(Context cx)
  {
    // Agents are looked up by type info, so every instance of a type gets the same list whatever
    // the context.
    return Sys.getRegistry().getAgents(getType().getTypeInfo());
  }

/**
 * Get the lexicon for resolving internationalized text
 * for this object.  This will return the lexicon for the
 * module defining this object.
 */
  public Lexicon getLexicon()
  {
    // Text resolves against the module that defines the runtime type, so a subclass in another
    // module uses its own lexicon.
    return getType().getModule().getLexicon();
  }

/**
 * Get the display name for the Type of this object.
 */
  public String getTypeDisplayName(Context cx)
  {
    return getType().getDisplayName(cx);
  }

/**
 * Get the icon for this obj.  Default is to return
 *  object.png for this object.
 *
 * @see javax.baja.sys.BIcon
 */
  public BIcon getIcon()
  {
    // One shared icon is returned for every object that does not override this.
    return icon;
  }
  
////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////
  
/**
 * Write the debug properties of this object to the spy writer.
 */
  public void spy(SpyWriter out)
    throws Exception
  {
    out.startProps();
    out.trTitle("Object", 2);
    out.prop("type", getType());
    out.prop("class", getClass().getName());
    // toString and toDebugString both call virtual methods, so subclass overrides show up in the
    // spy output.
    out.prop("toString", toString());
    out.prop("toDebugString", toDebugString());
    out.endProps();
  }

////////////////////////////////////////////////////////////////
// Introspection
////////////////////////////////////////////////////////////////
  
/**
 * The root is of type javax.baja.sys::BObject.
 */
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Fast Words
////////////////////////////////////////////////////////////////

/**
 * Fast word stub
 */
  public final Object fw(int selector)
  {
    // This overload passes null for all four arguments to the full fw method.
    return fw(selector, null, null, null, null);
  }

  public Object fw(int selector, 
                   Object arg0,
                   Object arg1,
                   Object arg2, 
                   Object arg3)
  {
    // The base answers null for every selector; a subclass that handles selectors returns its
    // result instead.
    return null;
  }

}
