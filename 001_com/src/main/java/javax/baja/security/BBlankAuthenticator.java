package javax.baja.security;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBlankAuthenticator is a NULL Authenticator.
 */
@NiagaraType
public class BBlankAuthenticator
  extends BAbstractAuthenticator
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /** Returns the Type */
  @Override
  public Type getType() { return TYPE; }  
  
  /** Type for this class. */
  public static final Type TYPE = Sys.loadType(BBlankAuthenticator.class);
 
}
