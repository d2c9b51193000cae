package javax.baja.web;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BWebProfileConfig is the web profile of a user: the type of the profile
 * that the desktop tools run in for the user, and its settings as dynamic
 * properties. A user's profile is its dynamic property {@code webProfile}.
 */
@NiagaraType
@NiagaraSlots(properties = {
  @NiagaraProperty(name = "typeSpec", type = "baja:TypeSpec", defaultValue = "BTypeSpec.NULL")
})
public class BWebProfileConfig
  extends BComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "typeSpec"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code typeSpec} property.
   * @see #getTypeSpec
   * @see #setTypeSpec
   */
  public static final Property typeSpec = newProperty(0, BTypeSpec.NULL, null);

  /**
   * Get the {@code typeSpec} property.
   * @see #typeSpec
   */
  public BTypeSpec getTypeSpec() { return (BTypeSpec)get(typeSpec); }

  /**
   * Set the {@code typeSpec} property.
   * @see #typeSpec
   */
  public void setTypeSpec(BTypeSpec v) { set(typeSpec, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  // The code between the BEGIN and END markers is generated from the NiagaraSlots annotation, so
  // slot changes go in the annotation, and hand edits are lost when it is generated again. Until a
  // type is set, getTypeSpec returns BTypeSpec.NULL, not null.
  public static final Type TYPE = Sys.loadType(BWebProfileConfig.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /** The name of the dynamic property of a user that holds its web profile. */
  public static final String USER_PROPERTY = "webProfile";
}
