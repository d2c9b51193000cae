package javax.baja.user;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The user prototypes of the user service, as component children looked up by name: each a
 * {@link BUserPrototype}, or a {@link BUser} kept as a prototype in the older form.
 */
@NiagaraType
@NiagaraProperty(name = "alternateDefaultPrototype", type = "String", defaultValue = "")
public class BUserPrototypes
  extends BComponent
{
////////////////////////////////////////////////////////////////
// Property "alternateDefaultPrototype"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code alternateDefaultPrototype} property: the name of the prototype given to
   * users for whom no prototype is named.
   */
  public static final Property alternateDefaultPrototype = newProperty(0, "", null);

  /**
   * Get the {@code alternateDefaultPrototype} property.
   */
  public String getAlternateDefaultPrototype() { return getString(alternateDefaultPrototype); }

  /**
   * Set the {@code alternateDefaultPrototype} property.
   */
  public void setAlternateDefaultPrototype(String v) { setString(alternateDefaultPrototype, v, null); }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * All the prototypes, in slot order.
   */
  public BComponent[] getPrototypes()
  {
    // Every component child counts, so both BUserPrototype children and older BUser prototypes are
    // answered. The alternateDefaultPrototype string is not a component, so it is never among
    // them.
    return getChildren(BComponent.class);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserPrototypes.class);
}
