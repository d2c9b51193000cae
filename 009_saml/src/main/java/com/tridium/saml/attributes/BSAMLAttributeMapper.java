package com.tridium.saml.attributes;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The folder of a SAML scheme that holds its {@link BSAMLAttributeMapping}s: which attribute of
 * the identity provider sets which property of the user.
 */
@NiagaraType
public class BSAMLAttributeMapper
  extends BComponent
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  /**
   * No slots are declared, so the mappings it holds are dynamic children.
   */
  public static final Type TYPE = Sys.loadType(BSAMLAttributeMapper.class);
}
