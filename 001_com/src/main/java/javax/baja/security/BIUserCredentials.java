package javax.baja.security;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Credentials of a named user.
 */
@NiagaraType
public interface BIUserCredentials
  extends BICredentials
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * The Type
   */
  Type TYPE = Sys.loadType(BIUserCredentials.class);

////////////////////////////////////////////////////////////////
// BIUserCredentials
////////////////////////////////////////////////////////////////

  /**
   * The name of the user these credentials are for.
   */
  String getUsername();
}
