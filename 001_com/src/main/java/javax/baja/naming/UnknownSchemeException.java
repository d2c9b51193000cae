package javax.baja.naming;

import javax.baja.sys.BajaRuntimeException;

/**
 * UnknownSchemeException is thrown when trying to resolve an
 * ord which uses an unknown scheme name.
 *
 */
public class UnknownSchemeException 
  extends BajaRuntimeException
{
  public UnknownSchemeException(String msg, Throwable cause) 
  { 
    // This keeps the cause, so the underlying failure stays visible when an ord uses an unknown
    // scheme name.
    super(msg, cause); 
  }
  
  public UnknownSchemeException(String msg) 
  { 
    super(msg); 
  }
  
  public UnknownSchemeException(Throwable cause) 
  { 
    super(cause); 
  }
  
  static final private long serialVersionUID = 5606835780913891800L;
}
