package javax.baja.naming;

import javax.baja.sys.BajaRuntimeException;

/**
 * InvalidRootSchemeException is thrown when trying to resolve an
 * ord against a root which has an invalid scheme.
 *
 */
public class InvalidRootSchemeException 
  extends BajaRuntimeException
{
  public InvalidRootSchemeException(String msg, Throwable cause) 
  { 
    // This keeps the cause, so the underlying failure stays visible when an ord is resolved
    // against a root with an invalid scheme.
    super(msg, cause); 
  }
  
  public InvalidRootSchemeException(String msg) 
  { 
    super(msg); 
  }
  
  public InvalidRootSchemeException() 
  { 
  }
  
  static final private long serialVersionUID = 7252444840813659480L;
}
