package com.tridium.saml.attributes;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * How the values of the SAML attribute that names a user's prototype are read: whole, or, with
 * {@code cnOnly}, as the CN parts of distinguished names (a group "CN=operators,OU=groups"
 * names the prototype "operators").
 */
@NiagaraType
@NiagaraSlots(properties = {
  @NiagaraProperty(name = "cnOnly", type = "boolean", defaultValue = "false")
})
public class BSAMLPrototypeInfo
  extends BStruct
  implements BISAMLUserPropertyInfo
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "cnOnly"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code cnOnly} property.
   * Whether only the CN parts of a distinguished name are taken as prototype names.
   * @see #getCnOnly
   * @see #setCnOnly
   */
  public static final Property cnOnly = newProperty(0, false, null);

  /**
   * Get the {@code cnOnly} property.
   * Whether only the CN parts of a distinguished name are taken as prototype names.
   * @see #cnOnly
   */
  public boolean getCnOnly() { return getBoolean(cnOnly); }

  /**
   * Set the {@code cnOnly} property.
   * Whether only the CN parts of a distinguished name are taken as prototype names.
   * @see #cnOnly
   */
  public void setCnOnly(boolean v) { setBoolean(cnOnly, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  // With cnOnly false, a value "CN=operators,OU=groups" names a prototype of that whole text; with
  // true, it names "operators". The plain BSAMLUserProperty refuses this info, so it is kept only
  // by a form that accepts it.
  public static final Type TYPE = Sys.loadType(BSAMLPrototypeInfo.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
