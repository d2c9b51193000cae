/*
 * Forwards each trapped space mutation (set, add, remove, rename, reorder, flag, facet and
 * category-mask changes) to the SyncBuffer returned by the subclass's getBuffer, passing the same
 * arguments through. Trapping, including sets, is always reported as enabled. Action invocations
 * are not recorded in the buffer: they run directly on the component.
 */
package javax.baja.sync;

import javax.baja.category.BCategoryMask;
import javax.baja.space.TrapCallbacks;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;

/**
 * TrapToSyncBuffer provides a default implementation
 * used to log space mutations to a SyncBuffer.
 */
public abstract class TrapToSyncBuffer
  extends TrapCallbacks
{  
  @Override
  public boolean isTrapEnabled() { return true; }

  @Override
  public boolean trapSets() { return true; }
  
  @Override
  public boolean set(BComponent component, Property[] path,
                     BValue oldValue, Context cx)
  {
    // The old value is handed to the buffer along with the property path, so the buffer sees both
    // the target and what it replaced.
    getBuffer().set(component, path, oldValue, cx);
    return false;
  }

  @Override
  public Property add(BComponent component, String name, BValue value, int flags, BFacets facets, Context cx)
  {
    getBuffer().add(component, name, value, flags, facets, cx);
    return null;
  }

  @Override
  public void remove(BComponent component, Property property, Context cx)
  {
    getBuffer().remove(component, property, cx);
  }

  @Override
  public void rename(BComponent component, Property property, String oldName, Context cx)
  {
    getBuffer().rename(component, property, oldName, cx);
  }

  @Override
  public void reorder(BComponent component, Property[] oldOrder, Context cx)
  {
    getBuffer().reorder(component, oldOrder, cx);
  }

  @Override
  public void setFlags(BComponent component, Slot slot, int oldFlags, Context cx)
  {
    getBuffer().setFlags(component, slot, oldFlags, cx);
  }

  @Override
  public void setFacets(BComponent component, Slot slot, BFacets oldFacets, Context cx)
  {
    getBuffer().setFacets(component, slot, oldFacets, cx);
  }

  @Override
  public void setCategoryMask(BComponent component, BCategoryMask oldCategoryMask, Context cx)
  {
    getBuffer().setCategoryMask(component, oldCategoryMask, cx);
  }

  @Override
  public BValue invoke(BComponent component, Action action, BValue arg, Context cx)
  {
    // The caller's context cx is dropped, and the action runs under Context.commit instead.
    return component.invoke(action, arg, Context.commit);
  }

  /**
   * Called afresh by every recording callback, so a null result makes each of them throw
   * NullPointerException.
   */
  public abstract SyncBuffer getBuffer();
}
