package javax.baja.naming;

import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;

/**
 * OrdTarget is the result of resolving an ord, or a part of it: the
 * object reached, the chain of targets before it (its bases), and
 * the context of the resolve, whose user, language and facets it
 * answers as a Context.
 */
public class OrdTarget
  implements Context
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Make the target of an object reached from the base target.
   */
  public OrdTarget(OrdTarget base, BObject object)
  {
    this(base, null, object, null, null);
  }

  /**
   * Make the target of a slot in a property container, reached
   * from the base target.  The value is the object at the end of
   * the property path (null when the container itself or a
   * non-property slot is the target).
   */
  public OrdTarget(OrdTarget base, BIPropertyContainer container, BObject value, Slot slot, Property[] propertyPath)
  {
    this.base = base;
    this.container = container;
    this.object = value;
    this.slot = slot;
    this.propertyPath = propertyPath;
    this.cx = (base == null) ? null : base.cx;
    this.ord = (base == null) ? BOrd.NULL : base.ord;
  }

  /**
   * Make a copy of a target, for subclasses that extend a target.
   */
  protected OrdTarget(OrdTarget target)
  {
    this.base = target.base;
    this.container = target.container;
    this.object = target.object;
    this.slot = target.slot;
    this.propertyPath = target.propertyPath;
    this.cx = target.cx;
    this.ord = target.ord;
  }

  /**
   * Make the target of an object which is not reached through an ord.
   */
  public static OrdTarget unmounted(BObject object)
  {
    return new OrdTarget(null, object);
  }

  /**
   * Make the start target of a resolve: the base object in the context.
   */
  static OrdTarget makeRoot(BObject object, Context cx)
  {
    OrdTarget t = new OrdTarget(null, object);
    t.cx = cx;
    return t;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the target object: the value at the end of the property
   * path, else the object or container reached.
   */
  public BObject get()
  {
    if (object != null) return object;
    return (BObject)container;
  }

  /**
   * Get the ord resolved to reach this target.
   */
  public BOrd getOrd()
  {
    return ord;
  }

  void setOrd(BOrd ord)
  {
    this.ord = ord;
  }

  /**
   * Get the component that holds the target: the target itself
   * if it is a component, else the closest component above it.
   */
  public BComponent getComponent()
  {
    Object o = (container != null) ? container : object;
    if (o instanceof BComponent) return (BComponent)o;
    if (o instanceof BComplex) return ((BComplex)o).getParentComponent();
    return null;
  }

  /**
   * Get the slot of the component under which the target lies,
   * or null if the target is the component itself.
   */
  public Slot getSlotInComponent()
  {
    if (container instanceof BComponent) return slot;
    if (container == null && object instanceof BComplex && !(object instanceof BComponent))
      return ((BComplex)object).getPropertyInParentComponent();
    return null;
  }

  /**
   * Get the permissions of the context's user on the protected
   * object that holds the target; all permissions when nothing
   * protects it.
   */
  public BPermissions getPermissionsForTarget()
  {
    BIProtected p = getSecurityTarget();
    if (p == null) return BPermissions.all;
    return p.getPermissions(this);
  }

  /**
   * Return true if the context's user may read the target.
   */
  public boolean canRead()
  {
    BIProtected p = getSecurityTarget();
    return (p == null) || p.canRead(this);
  }

  /**
   * Get the object whose permissions guard the target: the
   * component holding it, else the target object if protected,
   * else the security target of the base; null if none.
   */
  public BIProtected getSecurityTarget()
  {
    BComponent c = getComponent();
    if (c != null) return c;
    BObject o = get();
    if (o instanceof BIProtected) return (BIProtected)o;
    return (base == null) ? null : base.getSecurityTarget();
  }

////////////////////////////////////////////////////////////////
// Context
////////////////////////////////////////////////////////////////

  /**
   * Get the target this one was reached from, or null.
   */
  public Context getBase()
  {
    return base;
  }

  /**
   * Get a facet of the resolve's context.
   */
  public BObject getFacet(String name)
  {
    return (cx == null) ? null : cx.getFacet(name);
  }

  /**
   * Get the facets of the target's slot (the last property of its
   * property path) in its parent, else those of the resolve's context.
   */
  public BFacets getFacets()
  {
    if (propertyPath != null && propertyPath.length > 0 && container instanceof BComplex)
    {
      BComplex c = (BComplex)container;
      for (int i = 0; i < propertyPath.length - 1; ++i)
        c = (BComplex)c.get(propertyPath[i]);
      return c.getSlotFacets(propertyPath[propertyPath.length - 1]);
    }
    if (slot != null && container instanceof BComplex)
      return ((BComplex)container).getSlotFacets(slot);
    return (cx == null) ? BFacets.NULL : cx.getFacets();
  }

  /**
   * Get the user of the resolve's context, or null.
   */
  public BUser getUser()
  {
    return (cx == null) ? null : cx.getUser();
  }

  /**
   * Get the language of the resolve's context, else the default one.
   */
  public String getLanguage()
  {
    return (cx == null) ? Sys.getLanguage() : cx.getLanguage();
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  /**
   * Return the ord and the target object.
   */
  public String toString()
  {
    return ord + " -> " + get();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final OrdTarget base;
  private final BIPropertyContainer container;
  private final BObject object;
  private final Slot slot;
  private final Property[] propertyPath;
  private Context cx;
  private BOrd ord;
}
