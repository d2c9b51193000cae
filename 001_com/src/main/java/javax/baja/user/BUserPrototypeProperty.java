package javax.baja.user;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * One property of a {@link BUserPrototype}: the value it gives the user property of the same
 * name, held in the dynamic slot {@code value}, and whether a user may override it.
 */
@NiagaraType
@NiagaraProperty(name = "overridable", type = "boolean", defaultValue = "false")
public class BUserPrototypeProperty
  extends BComponent
{
////////////////////////////////////////////////////////////////
// Property "overridable"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code overridable} property: whether a user keeps its own value for this
   * property once set from the prototype.
   */
  public static final Property overridable = newProperty(0, false, null);

  /**
   * Get the {@code overridable} property.
   */
  public boolean getOverridable() { return getBoolean(overridable); }

  /**
   * Set the {@code overridable} property.
   */
  public void setOverridable(boolean v) { setBoolean(overridable, v, null); }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * The value given to users, or null when none is set.
   */
  BValue getPrototypeValue()
  {
    // The value sits in a dynamic slot rather than a frozen property, so one prototype property
    // can hold a value of any type. The answer is null when no slot of this name is present, and
    // updateUserFromPrototype then leaves that user property alone.
    return get(VALUE);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserPrototypeProperty.class);

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /**
   * Name of the dynamic slot that holds the value.
   */
  static final String VALUE = "value";
}
