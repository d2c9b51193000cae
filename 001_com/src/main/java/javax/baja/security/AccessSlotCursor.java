package javax.baja.security;

import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Topic;

/**
 * Wrapper for some other SlotCursor that excludes hidden slots and
 * slots the user does not have permission to access.  If context is
 * null, then all non-hidden slots are iterated.  Child components
 * are filtered to prevent reading components that the user cannot read.  
 * Actions and properties are filtered by the operator or admin
 * permissions of their component.
 *
 */
public final class AccessSlotCursor implements SlotCursor<Slot>
{

  /**
   * Wrap a slot cursor, filtering slots by the context's permissions.
   */
  public static AccessSlotCursor make(SlotCursor<? extends Slot> sc, Context cx)
  {   
    return new AccessSlotCursor(sc, cx);
  }

//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////

  private AccessSlotCursor(SlotCursor<? extends Slot> wrap, Context cx)
  {
    this.c = wrap;
    this.context = cx;
  }

//////////////////////////////////////////////////////////////////////////
// Total cursor
//////////////////////////////////////////////////////////////////////////

  public void close() { c.close(); }

//////////////////////////////////////////////////////////////////////////
// Cursor 
//////////////////////////////////////////////////////////////////////////

  public Context getContext() { return context; } 

  /**
   * Each advance skips every slot that has() rejects, so one call may consume many wrapped slots
   * and the accessors below always describe the last accepted one.
   */
  public boolean next() { while(c.next()) if (has()) return true; return false; }

  public boolean nextObject() { while(c.nextObject()) if (has()) return true; return false; }

  public boolean nextComponent() { while(c.nextComponent()) if (has()) return true; return false; }

  public boolean next(Class<?> cls) { while(c.next(cls)) if (has()) return true; return false; }

  /**
   * Accessors delegate straight to the wrapped cursor and apply no permission check of their own;
   * they are only meaningful after a next call returned true.
   */
  public final BObject target() { return c.target(); }

  public final Slot slot() { return c.slot(); }

  public final Property property() { return c.property(); }

  public final int getTypeAccess() { return c.getTypeAccess(); }

  public BValue get() { return c.get(); }

  public final boolean getBoolean() { return c.getBoolean(); } 

  public final int getInt() { return c.getInt(); } 

  public final long getLong() { return c.getLong(); } 
      
  public final float getFloat() { return c.getFloat(); } 
      
  public final double getDouble() { return c.getDouble(); } 

  public final String getString() { return c.getString(); } 

  public final Action action() { return c.action(); }

  public final Topic topic() { return c.topic(); }          

//////////////////////////////////////////////////////////////////////////
// Utils
//////////////////////////////////////////////////////////////////////////

  private boolean has()
  {
    // pre-condition
    BComplex complex = (BComplex)c.target();
    // The target is cast to BComplex unchecked, so this assumes the wrapped cursor only iterates
    // over complexes and is positioned on a slot.
    Slot slot = c.slot();
    int flags = complex.getFlags(slot);
    
    // hidden we never do
    if ((flags & Flags.HIDDEN) != 0) return false;

    // if no context, then we can read everything
    if (context == null)
      return true;

    // if property holds a component (object type access 7), then use permissions for that component
    if (slot.isProperty())
    {
      // For a component-valued property the child's own read permission decides, instead of the
      // parent's, so an unreadable child stays hidden even where its parent is readable.
      int ta = c.getTypeAccess();
      if (ta == 7 && c.get() instanceof BComponent)
        return permissionsFor(c.get().as(BComponent.class)).has(BPermissions.operatorRead);
    }
    
    // based on target of slot
    BComponent target;
    // Slots of a struct are judged by the permissions of the nearest enclosing component, which
    // may be null, and permissionsFor then grants all.
    if (complex.isComponent())
      target = complex.asComponent();
    else
      target = complex.asComplex().getParentComponent();
    BPermissions acl = permissionsFor(target);
    
    // operator slots need operator permissions, others admin permissions
    boolean operator = (flags & Flags.OPERATOR) != 0;
    // An operator slot needs an operator permission while any other slot needs the matching admin
    // one; an action needs invoke, every other slot needs read.
    if (slot.isAction())
    {
      // invoke permission: operator 4, admin 64
      if (operator) return acl.has(BPermissions.OPERATOR_INVOKE);
      else          return acl.has(BPermissions.ADMIN_INVOKE);
    }
    else
    {
      // read permission: operator 1, admin 16
      if (operator) return acl.has(BPermissions.OPERATOR_READ);
      else          return acl.has(BPermissions.ADMIN_READ);
    }
  }
  
  /**
   * Get the BPermissions for a BComponent. If the <code>component</code>
   * or the context is null, all permissions are returned.
   * 
   * @param component the BComponent for which to get permissions.
   */
  private BPermissions permissionsFor(BComponent component)
  {
    // without a component or context, we have access to everything
    if (component != null && context != null)
      return component.getPermissions(context);
    else
      return BPermissions.all;
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  SlotCursor<? extends Slot> c;
  /**
   * A null context means no permission filtering at all; only hidden slots are skipped.
   */
  Context context;
  
} // end class
