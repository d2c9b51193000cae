package com.tridium.saml.attributes;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The further information that a SAML user property keeps about the attribute it maps, such as
 * {@link BSAMLPrototypeInfo} of the prototype property.
 */
@NiagaraType
public interface BISAMLUserPropertyInfo
  extends BInterface
{
  /**
   * The type information for this interface.
   */
  Type TYPE = Sys.loadType(BISAMLUserPropertyInfo.class);
}
