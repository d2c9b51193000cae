/*
 * Concrete category with an integer index and a union or intersection mode. When the index of a
 * running category changes and its parent is a BCategoryService, it asks that parent to rebuild
 * its lookup so the new index is used. Its text form appends the index in brackets to the display
 * name.
 */
package javax.baja.category;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCategory
 *
 */
@NiagaraType
@NiagaraSlots(
  properties =
  {
    @NiagaraProperty(name = "index", type = "int", defaultValue = "0"),
    @NiagaraProperty(name = "mode", type = "baja:CategoryMode", defaultValue = "BCategoryMode.union")
  }
)
public class BCategory
  extends BAbstractCategory
{
////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  public int getIndex() { return getInt(index); }
  public void setIndex(int v) { setInt(index,v,null); }

  public BCategoryMode getMode() { return (BCategoryMode)get(mode); }
  public void setMode(BCategoryMode v) { set(mode,v,null); }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  // super.changed runs first, then the method returns unless the component is running, so index
  // edits made while stopped trigger no rebuild.
  @Override
  public void changed(Property property, Context context)
  {
    super.changed(property, context);

    if (!isRunning()) return;

    // Only index changes rebuild the lookup; mode changes, and parents of any other type, are
    // ignored.
    if (property == index && getParent() instanceof BCategoryService)
      ((BCategoryService)getParent()).rebuildLookup();

  }

  @Override
  public String toString(Context cx)
  {
    // For example, display name Ops with index 3 gives Ops[3].
    return getDisplayName(cx) + "[" + getIndex() + "]";
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final Property index = newProperty(0, 0, null);
  // Mode defaults to union and index defaults to 0.
  public static final Property mode = newProperty(0, BCategoryMode.union, null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BCategory.class);
}
