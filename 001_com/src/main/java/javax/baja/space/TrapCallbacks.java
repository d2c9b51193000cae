package javax.baja.space;

import javax.baja.category.BCategoryMask;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;

/**
 * TrapCallbacks catch the edits made to the components of a space
 * (typically a proxy of a remote space) before they are applied, so
 * that the space can route them elsewhere.  An edit is trapped only
 * while {@link #isTrapEnabled} is true and its context is not
 * Context.commit.
 */
public abstract class TrapCallbacks
{

////////////////////////////////////////////////////////////////
// Switches
////////////////////////////////////////////////////////////////

  /**
   * Return true if edits are trapped.
   */
  public abstract boolean isTrapEnabled();

  /**
   * Return true if property sets are trapped too.
   */
  public abstract boolean trapSets();

////////////////////////////////////////////////////////////////
// Edits
////////////////////////////////////////////////////////////////

  /**
   * Trap the set of the value at the property path of the component;
   * return true if the value should also be set locally.
   */
  public abstract boolean set(BComponent component, Property[] path, BValue value, Context cx);

  /**
   * Trap the add of a dynamic property; return the property added
   * locally, if any.
   */
  public abstract Property add(BComponent component, String name, BValue value, int flags, BFacets facets, Context cx);

  /**
   * Trap the removal of a property.
   */
  public abstract void remove(BComponent component, Property property, Context cx);

  /**
   * Trap the rename of a property.
   */
  public abstract void rename(BComponent component, Property property, String newName, Context cx);

  /**
   * Trap the reorder of the dynamic properties.
   */
  public abstract void reorder(BComponent component, Property[] order, Context cx);

  /**
   * Trap a change of a slot's flags.
   */
  public abstract void setFlags(BComponent component, Slot slot, int flags, Context cx);

  /**
   * Trap a change of a slot's facets.
   */
  public abstract void setFacets(BComponent component, Slot slot, BFacets facets, Context cx);

  /**
   * Trap a change of the component's category mask.
   */
  public abstract void setCategoryMask(BComponent component, BCategoryMask mask, Context cx);

  /**
   * Trap the invocation of an action; return its result.
   */
  public abstract BValue invoke(BComponent component, Action action, BValue arg, Context cx);
}
